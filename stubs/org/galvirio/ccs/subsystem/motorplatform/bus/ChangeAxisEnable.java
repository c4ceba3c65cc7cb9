package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Stand-in for the motor platform's ChangeAxisEnable command.
 */
public class ChangeAxisEnable implements Serializable {

    private final String axisName;

    private final boolean enabled;

    public ChangeAxisEnable(final String axisName, final boolean enabled) {
        this.axisName = axisName;
        this.enabled = enabled;
    }

    public String getAxisName() {
        return axisName;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
