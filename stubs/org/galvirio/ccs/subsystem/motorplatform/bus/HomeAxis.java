package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Stand-in for the motor platform's HomeAxis command, for one named axis.
 */
public class HomeAxis implements Serializable {

    private final String axisName;

    public HomeAxis(final String axisName) {
        this.axisName = axisName;
    }

    public String getAxisName() {
        return axisName;
    }
}
