package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Stand-in for the motor platform's MoveAxisAbsolute command.
 */
public class MoveAxisAbsolute implements Serializable {

    private final String axisName;

    private final double position;

    private final double speed;

    public MoveAxisAbsolute(final String axisName, final double position, final double speed) {
        this.axisName = axisName;
        this.position = position;
        this.speed = speed;
    }

    public String getAxisName() {
        return axisName;
    }

    public double getPosition() {
        return position;
    }

    public double getSpeed() {
        return speed;
    }
}
