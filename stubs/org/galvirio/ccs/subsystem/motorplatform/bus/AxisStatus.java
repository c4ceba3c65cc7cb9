package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the motor platform's axis status frame.
 */
public class AxisStatus implements Serializable {

    private final String axisName;

    private final boolean enabled;

    private final boolean moving;

    private final boolean atHome;

    private final boolean atLowLimit;

    private final boolean atHighLimit;

    private final List<String> faults;

    private final double position;

    public AxisStatus(final String axisName, final boolean enabled, final boolean moving, final boolean atHome,
            final boolean atLowLimit, final boolean atHighLimit, final List<String> faults, final double position) {
        this.axisName = axisName;
        this.enabled = enabled;
        this.moving = moving;
        this.atHome = atHome;
        this.atLowLimit = atLowLimit;
        this.atHighLimit = atHighLimit;
        this.faults = faults;
        this.position = position;
    }

    public String getAxisName() {
        return axisName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean isAtHome() {
        return atHome;
    }

    public boolean isAtLowLimit() {
        return atLowLimit;
    }

    public boolean isAtHighLimit() {
        return atHighLimit;
    }

    public List<String> getFaults() {
        return faults;
    }

    public double getPosition() {
        return position;
    }
}
