package org.galvirio.ccs.drivers.commons;

/**
 * Stand-in for the framework's driver constants: the kinds of link that an open() call names.
 */
public class DriverConstants {

    public enum ConnType {
        NET, SERIAL, FTDI
    }
}
