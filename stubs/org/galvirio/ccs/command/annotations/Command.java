package org.galvirio.ccs.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the framework's mark of an agent method that the console and scripts may call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    enum CommandType {
        ACTION, QUERY
    }

    boolean autoAck() default true;

    int level();

    CommandType type();

    String description();

    /** In seconds. */
    int timeout();
}
