package org.galvirio.ccs.bus.data;

import java.util.Map;

/**
 * Stand-in for the framework's summary of raised alerts, by alert id.
 */
public class RaisedAlertSummary {

    private final Map<String, RaisedAlertHistory> raised;

    public RaisedAlertSummary(final Map<String, RaisedAlertHistory> raised) {
        this.raised = raised;
    }

    /**
     * Returns null for an alert that was never raised.
     */
    public RaisedAlertHistory getRaisedAlert(final String alertId) {
        return raised.get(alertId);
    }
}
