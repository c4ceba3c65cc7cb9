package org.galvirio.ccs.framework;

/**
 * Stand-in for the framework's life cycle: the steps it calls on each component, in this order.
 */
public interface HasLifecycle {

    default void build() {
    }

    default void init() {
    }

    default void postInit() {
    }

    default void start() {
    }
}
