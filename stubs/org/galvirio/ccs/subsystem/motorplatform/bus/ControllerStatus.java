package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Stand-in for the motor platform's controller status frame.
 */
public class ControllerStatus implements Serializable {

    private final String status;

    private final boolean motionEnabled;

    private final String lastCommandStatus;

    public ControllerStatus(final String status, final boolean motionEnabled, final String lastCommandStatus) {
        this.status = status;
        this.motionEnabled = motionEnabled;
        this.lastCommandStatus = lastCommandStatus;
    }

    public String getStatus() {
        return status;
    }

    public boolean isMotionEnabled() {
        return motionEnabled;
    }

    public String getLastCommandStatus() {
        return lastCommandStatus;
    }
}
