package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Stand-in for the motor platform's SendAxisStatus command, for one named axis.
 */
public class SendAxisStatus implements Serializable {

    private final String axisName;

    public SendAxisStatus(final String axisName) {
        this.axisName = axisName;
    }
}
