package org.galvirio.ccs.services.alert;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.states.AlertState;

/**
 * Stand-in for the framework's alert service: it keeps the registered alerts and the latest state
 * of each raised one, and prints each raise on one line.
 */
public class AlertService {

    private final Map<String, Alert> registered = new ConcurrentHashMap<>();

    private final Map<String, RaisedAlertHistory> raised = new ConcurrentHashMap<>();

    public void registerAlert(final Alert alert) {
        registered.put(alert.getAlertId(), alert);
    }

    public boolean isRegistered(final String alertId) {
        return registered.containsKey(alertId);
    }

    public void raiseAlert(final Alert alert, final AlertState state, final String cause) {
        raised.put(alert.getAlertId(), new RaisedAlertHistory(state, cause));
        System.out.println(String.format("Alert %s %s: %s", alert.getAlertId(), state, cause.replace('\n', ' ')));
    }

    public RaisedAlertSummary getRaisedAlertSummary() {
        return new RaisedAlertSummary(raised);
    }
}
