package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the framework's mark of a field that it fills with a component or service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LookupField {

    enum Strategy {
        /** Anywhere in the component tree, or among the agent's services. */
        TREE,
        /** Among the component's own children. */
        CHILDREN
    }

    Strategy strategy();
}
