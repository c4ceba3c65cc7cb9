package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;
import java.time.Duration;

/**
 * Stand-in for the motor platform's MoveAxisRelative command: a change of position and the time
 * it should take.
 */
public class MoveAxisRelative implements Serializable {

    private final String axisName;

    private final double distance;

    private final Duration time;

    public MoveAxisRelative(final String axisName, final double distance, final Duration time) {
        this.axisName = axisName;
        this.distance = distance;
        this.time = time;
    }

    public String getAxisName() {
        return axisName;
    }

    public double getDistance() {
        return distance;
    }

    public Duration getTime() {
        return time;
    }
}
