package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Stand-in for the motor platform's ClearAxisFaults command, for one named axis.
 */
public class ClearAxisFaults implements Serializable {

    private final String axisName;

    public ClearAxisFaults(final String axisName) {
        this.axisName = axisName;
    }

    public String getAxisName() {
        return axisName;
    }
}
