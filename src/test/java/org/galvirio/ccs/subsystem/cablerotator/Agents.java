/*
 * Starts the agent as Main does, choosing simulation or normal mode through the runMode system
 * property, and applies test overrides on top of the shipped settings. It then reads back the
 * newest published frame of a key and the latest state of the CABLE_ROTATOR alert.
 */
package org.galvirio.ccs.subsystem.cablerotator;

import java.util.List;
import java.util.Properties;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.motorplatform.bus.ControllerStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendControllerStatus;

/**
 * Starts the agent as Main does, and reads back what it published and raised.
 */
final class Agents {

    private Agents() {
    }

    /**
     * The shipped settings with the given "key", "value" pairs changed.
     */
    static Commands start(final boolean simulation, final String... changes) throws Exception {
        // runMode is a JVM-wide system property, so each start sets or clears it explicitly.
        // Otherwise a value left by an earlier test would choose the driver.
        if (simulation) {
            System.setProperty("runMode", "simulation");
        } else {
            System.clearProperty("runMode");
        }
        Properties settings = Main.settings();
        // The changes are read as key, value pairs. An odd count ends with an
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < changes.length; i += 2) {
            settings.setProperty(changes[i], changes[i + 1]);
        }
        return Main.start(settings);
    }

    static Object lastPublished(final Commands agent, final String key) {
        List<KeyValueData> data = agent.getPublishedData();
        // The published list is oldest first, so the scan runs backwards to find the newest frame.
        // If the key was never published, the result is null.
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).getKey().equals(key)) {
                return data.get(i).getValue();
            }
        }
        return null;
    }

    /**
     * Has the agent publish its controller status, and returns that frame.
     */
    static ControllerStatus controllerStatus(final Commands agent) {
        agent.sendControllerStatus(new SendControllerStatus());
        return (ControllerStatus) lastPublished(agent, "ControllerStatus");
    }

    static AlertState alertState(final Commands agent) {
        RaisedAlertHistory history = agent.getAgentService(AlertService.class).getRaisedAlertSummary()
                .getRaisedAlert("CABLE_ROTATOR");
        // The result is null when the alert has never been raised.
        return history == null ? null : history.getLatestAlertState();
    }
}
