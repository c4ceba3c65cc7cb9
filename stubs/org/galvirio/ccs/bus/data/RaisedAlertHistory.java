package org.galvirio.ccs.bus.data;

import org.galvirio.ccs.bus.states.AlertState;

/**
 * Stand-in for the framework's record of a raised alert: its latest state and cause.
 */
public class RaisedAlertHistory {

    private final AlertState latestAlertState;

    private final String latestCause;

    public RaisedAlertHistory(final AlertState latestAlertState, final String latestCause) {
        this.latestAlertState = latestAlertState;
        this.latestCause = latestCause;
    }

    public AlertState getLatestAlertState() {
        return latestAlertState;
    }

    public String getLatestCause() {
        return latestCause;
    }
}
