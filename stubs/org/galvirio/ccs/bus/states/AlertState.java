package org.galvirio.ccs.bus.states;

/**
 * Stand-in for the framework's alert states.
 */
public enum AlertState {
    NOMINAL, ALARM
}
