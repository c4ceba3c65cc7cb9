/*
 * Runs the agent in normal mode against an AerotechStandIn listening on
 * Controller.AEROTECH_TCP_PORT. The tests check that a move reaches it, and that start-up goes on
 * with no listener, leaving the ALARM alert, a DOWN status and a FAILED last command. They also
 * check that closing and reopening the listener moves the alert between ALARM and NOMINAL on the
 * next poll.
 */
package org.galvirio.ccs.subsystem.cablerotator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.motorplatform.bus.ControllerStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 14, 16 and 18: normal mode, over TCP to the controller stand-in on port 8000.
 */
class NormalModeTest {

    private AerotechStandIn standIn;

    private Commands agent;

    @AfterEach
    void stop() throws IOException {
        agent.shutdownAgent();
        // standIn stays null if a test fails before it opens one, as can happen in the start-up
        // test.
        if (standIn != null) {
            standIn.close();
        }
    }

    @Test
    void aMoveOverTcpReachesTheController() throws Exception {
        standIn = new AerotechStandIn(Controller.AEROTECH_TCP_PORT);
        agent = Agents.start(false);
        Controller controller = agent.getComponent(Controller.class);
        agent.moveTo("THETA", 30, 5);
        // The test calls the poll directly rather than waiting for the periodic task, so the
        // cached axis status is current when it is asserted.
        controller.updateStatus();
        assertEquals(30.0, controller.getAxisStatus().getPosition());
        assertTrue(controller.getAxisStatus().isMoving());
    }

    @Test
    void startUpGoesOnWithoutTheControllerAndAPollConnectsLater() throws Exception {
        // No listener is open yet, so the agent must start without reaching the controller.
        agent = Agents.start(false);
        assertTrue(agent.getAgentService(AlertService.class).isRegistered("CABLE_ROTATOR"));
        assertEquals(AlertState.ALARM, Agents.alertState(agent));
        ControllerStatus status = Agents.controllerStatus(agent);
        assertEquals("DOWN", status.getStatus());
        assertEquals("FAILED", status.getLastCommandStatus());

        // The listener opens only after start. The next poll connects without restarting the
        // agent.
        standIn = new AerotechStandIn(Controller.AEROTECH_TCP_PORT);
        agent.getComponent(Controller.class).updateStatus();
        assertEquals("UP", Agents.controllerStatus(agent).getStatus());
        assertEquals(AlertState.NOMINAL, Agents.alertState(agent));
    }

    @Test
    void aLostLinkRaisesTheAlarmAndTheNextPollReconnects() throws Exception {
        standIn = new AerotechStandIn(Controller.AEROTECH_TCP_PORT);
        agent = Agents.start(false);
        Controller controller = agent.getComponent(Controller.class);
        controller.updateStatus();
        standIn.close();
        // A poll over the closed link both throws and leaves the alert in ALARM.
        assertThrows(RuntimeException.class, controller::updateStatus);
        assertEquals(AlertState.ALARM, Agents.alertState(agent));

        // A new AerotechStandIn on the same port is enough; the next poll reconnects and the alert
        // returns to NOMINAL.
        standIn = new AerotechStandIn(Controller.AEROTECH_TCP_PORT);
        controller.updateStatus();
        assertEquals("UP", Agents.controllerStatus(agent).getStatus());
        assertEquals(AlertState.NOMINAL, Agents.alertState(agent));
    }
}
