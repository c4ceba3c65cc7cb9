package org.galvirio.ccs.bus.data;

import java.io.Serializable;

/**
 * Stand-in for the framework's alert: an id and what it is about.
 */
public class Alert implements Serializable {

    private final String alertId;

    private final String description;

    public Alert(final String alertId, final String description) {
        this.alertId = alertId;
        this.description = description;
    }

    public String getAlertId() {
        return alertId;
    }
}
