package org.galvirio.ccs.drivers.commons;

/**
 * Stand-in for the framework's driver exception: a checked failure of a device link.
 */
public class DriverException extends Exception {

    public DriverException(final String msg) {
        super(msg);
    }

    public DriverException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
