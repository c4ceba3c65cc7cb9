/*
 * Drives the agent that Main builds, in simulation mode over MockAscii. A log Handler on
 * MockAscii's logger copies each logged message into sent, so the tests can compare the exact
 * controller traffic. The tests cover each console and scripting command, the frames published
 * from cache, the registrations made at start-up, the alarm on a failing command and the console's
 * word parsing and error output.
 */
package org.galvirio.ccs.subsystem.cablerotator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.motorplatform.bus.AxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ControllerStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.DisableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.EnableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.HomeAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.galvirio.ccs.subsystem.motorplatform.bus.PlatformConfig;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendAxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendConfiguration;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendControllerStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.StopAllMotion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1 to 13, 15 and 17: the agent as Main builds it, in simulation mode. MockAscii logs each
 * command it is sent, which is how these tests see what reached the controller.
 */
class SimulationTest {

    /**
     * Logger.getLogger gives the same logger for the same name, so this is the logger MockAscii
     * logs through. The static reference keeps it from being garbage-collected together with the
     * handler added to it.
     */
    private static final Logger MOCK_LOG = Logger.getLogger(MockAscii.class.getName());

    /**
     * This is a CopyOnWriteArrayList so that a handler can append to it while a test iterates over
     * it or clears it.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();

    private final Handler recorder = new Handler() {
        @Override
        public void publish(final LogRecord record) {
            // Only the raw message is kept, and the assertions compare it with the exact command
            // text.
            sent.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private Commands agent;

    private Controller controller;

    private void start(final String... changes) throws Exception {
        agent = Agents.start(true, changes);
        controller = agent.getComponent(Controller.class);
        // The handler is attached after start, so commands sent during start-up are not recorded
        // and sent begins empty in each test.
        MOCK_LOG.addHandler(recorder);
    }

    @AfterEach
    void stop() {
        // The logger outlives each test instance, so a handler left attached would keep recording
        // messages from later tests.
        MOCK_LOG.removeHandler(recorder);
        agent.shutdownAgent();
    }

    @Test
    void statusShowsTheLastPolledFrame() throws Exception {
        start();
        // Before the first poll, the status shows the axis as unknown, the position as -9999.0 and
        // an extra line saying the controller is not yet contacted. The double space before "Is
        // Homed" is part of the expected text.
        assertEquals(String.format("Axis unknown%nEnabled false, Moving false,  Is Homed false, At Low false,"
                + " At High false%nPosition -9999.0%nController not yet contacted%n"), agent.status("THETA"));
        controller.updateStatus();
        assertEquals(String.format("Axis THETA%nEnabled true, Moving false,  Is Homed true, At Low false,"
                + " At High false%nPosition    0.0%n"), agent.status("THETA"));
    }

    @Test
    void enableAndDisableReachTheControllerAndAWrongNameSendsNothing() throws Exception {
        start();
        agent.enable("THETA");
        agent.disable("THETA");
        // The name check throws before anything is sent, so sent holds only the enable and disable
        // commands.
        IllegalArgumentException exc = assertThrows(IllegalArgumentException.class, () -> agent.enable("PHI"));
        assertEquals("Axis name 'PHI' should be 'THETA'.", exc.getMessage());
        assertEquals(List.of("ENABLE THETA", "DISABLE THETA"), sent);
    }

    @Test
    void homingReadsMovingUntilStopped() throws Exception {
        start();
        agent.home("THETA");
        // Homing writes IGLOBAL(32) and IGLOBAL(33) first and only then runs HomeAsync.bcx.
        assertEquals(List.of("IGLOBAL(32)=1", "IGLOBAL(33)=0", "PROGRAM RUN 1,\"HomeAsync.bcx\""), sent);
        controller.updateStatus();
        // The simulator reports motion after homing until stopAll ends it.
        assertTrue(controller.getAxisStatus().isMoving());
        agent.stopAll();
        controller.updateStatus();
        assertFalse(controller.getAxisStatus().isMoving());
    }

    @Test
    void moveToWritesTheMoveBlockWithTheSpeedCapped() throws Exception {
        start();
        agent.moveTo("THETA", 30, 50);
        // The requested speed of 50 is capped, so 10.0000 is written to DGLOBAL(2) and DGLOBAL(3).
        // DGLOBAL(0), which getMoveCompletionCode reads, is zeroed before the other globals.
        assertEquals(List.of("DGLOBAL(0)=0.00000", "DGLOBAL(1)=30.0000", "DGLOBAL(2)=10.0000", "DGLOBAL(3)=10.0000",
                "DGLOBAL(4)=9.60000", "DGLOBAL(5)=1.00000", "PROGRAM RUN 1,\"Move.bcx\""), sent);
        controller.updateStatus();
        assertEquals(30.0, controller.getAxisStatus().getPosition());
        assertTrue(controller.getAxisStatus().isMoving());
    }

    @Test
    void moveByWritesARelativeMove() throws Exception {
        start();
        agent.moveBy("THETA", 10, 5);
        // Unlike moveTo, DGLOBAL(5) here is 0.00000 rather than 1.00000.
        assertEquals(List.of("DGLOBAL(0)=0.00000", "DGLOBAL(1)=10.0000", "DGLOBAL(2)=2.50000", "DGLOBAL(3)=2.50000",
                "DGLOBAL(4)=6.00000", "DGLOBAL(5)=0.00000", "PROGRAM RUN 1,\"Move.bcx\""), sent);
    }

    @Test
    void clearFaultsAcknowledgesAll() throws Exception {
        start();
        agent.clearFaults();
        assertEquals(List.of("ACKNOWLEDGEALL"), sent);
    }

    @Test
    void stopAllEndsMotionAtOnce() throws Exception {
        start();
        agent.moveTo("THETA", 30, 5);
        // Clearing sent leaves only the stop sequence to compare: the program is stopped first and
        // the axis is aborted after it.
        sent.clear();
        agent.stopAll();
        assertEquals(List.of("PROGRAM STOP 1", "ABORT THETA"), sent);
        controller.updateStatus();
        assertFalse(controller.getAxisStatus().isMoving());
    }

    @Test
    void scriptingCommandsTakeTheSamePaths() throws Exception {
        start();
        agent.homeAxis(new HomeAxis("THETA"));
        agent.moveAxisAbsolute(new MoveAxisAbsolute("THETA", 30, 5));
        agent.moveAxisRelative(new MoveAxisRelative("THETA", 10, Duration.ofSeconds(5)));
        agent.changeAxisEnable(new ChangeAxisEnable("THETA", false));
        agent.clearAllFaults(new ClearAllFaults());
        agent.stopAllMotion(new StopAllMotion());
        // The filter drops every DGLOBAL and IGLOBAL write, because "GLOBAL" matches both, and
        // leaves only the program runs and axis commands.
        assertEquals(List.of("PROGRAM RUN 1,\"HomeAsync.bcx\"", "PROGRAM RUN 1,\"Move.bcx\"", "PROGRAM RUN 1,\"Move.bcx\"",
                "DISABLE THETA", "ACKNOWLEDGEALL", "PROGRAM STOP 1", "ABORT THETA"),
                sent.stream().filter(cmd -> !cmd.contains("GLOBAL")).toList());
    }

    @Test
    void clearAxisFaultsAcknowledgesTheAxisOnly() throws Exception {
        start();
        agent.clearAxisFaults(new ClearAxisFaults("THETA"));
        // The wrong axis name throws before anything is sent, so FAULTACK appears once.
        assertThrows(IllegalArgumentException.class, () -> agent.clearAxisFaults(new ClearAxisFaults("PHI")));
        assertEquals(List.of("FAULTACK THETA"), sent);
    }

    @Test
    void allAxesCommandsActOnTheConfiguredAxis() throws Exception {
        start();
        agent.enableAllAxes(new EnableAllAxes());
        agent.disableAllAxes(new DisableAllAxes());
        // With one configured axis, the all-axes commands send one command each, for THETA.
        assertEquals(List.of("ENABLE THETA", "DISABLE THETA"), sent);
    }

    @Test
    void sendCommandsPublishTheCachedFramesWithoutIo() throws Exception {
        start();
        agent.sendAxisStatus(new SendAxisStatus("THETA"));
        agent.sendControllerStatus(new SendControllerStatus());
        agent.sendConfiguration(new SendConfiguration());
        // The send commands publish cached frames and never reach the controller. Before any poll,
        // the axis name is "unknown" and the controller is DOWN.
        assertEquals(List.of(), sent);
        assertEquals("unknown", ((AxisStatus) Agents.lastPublished(agent, "AxisStatus")).getAxisName());
        assertEquals("DOWN", ((ControllerStatus) Agents.lastPublished(agent, "ControllerStatus")).getStatus());
        PlatformConfig config = (PlatformConfig) Agents.lastPublished(agent, "PlatformConfig");
        assertEquals(List.of("THETA"), config.getAxisNames());
        // The axis names, units and configuration name all come from the shipped settings.
        assertEquals(List.of("mm"), config.getUnits());
        assertEquals("cablerotator", config.getConfigurationName());
    }

    @Test
    void initAndPostInitRegisterTheFramesAndThePlatformType() throws Exception {
        start();
        DataProviderDictionaryService dictionary = agent.getAgentService(DataProviderDictionaryService.class);
        assertTrue(dictionary.isRegistered(ControllerStatus.class));
        assertTrue(dictionary.isRegistered(AxisStatus.class));
        assertEquals("CABLE_ROTATOR",
                agent.getAgentService(AgentPropertiesService.class).getAgentProperty("motorplatform.type"));
    }

    @Test
    void thePollPublishesAxisAndControllerStatus() throws Exception {
        start();
        assertTrue(agent.getAgentService(AgentPeriodicTaskService.class).isScheduled("readerTask"));
        controller.updateStatus();
        // One poll reads AXISFAULT(THETA) twice: once right after AXISSTATUS and once more after
        // the position.
        assertEquals(List.of("AXISSTATUS(THETA)", "AXISFAULT(THETA)", "PFBKCAL(THETA)", "AXISFAULT(THETA)"), sent);
        assertEquals("THETA", ((AxisStatus) Agents.lastPublished(agent, "AxisStatus")).getAxisName());
        ControllerStatus status = (ControllerStatus) Agents.lastPublished(agent, "ControllerStatus");
        assertEquals("UP", status.getStatus());
        // Motion reads as enabled because the simulator starts with the axis enabled, as the
        // status text earlier shows.
        assertTrue(status.isMotionEnabled());
    }

    @Test
    void aFailingCommandRaisesTheAlarmUntilAGoodOne() throws Exception {
        // The simulator answers "!" for any axis but THETA.
        start("axis.axisName", "PHI");
        RuntimeException exc = assertThrows(RuntimeException.class, () -> controller.updateStatus());
        assertTrue(exc.getMessage().contains("Invalid command"));
        // The poll fails before it publishes anything, so the list stays empty.
        assertEquals(List.of(), agent.getPublishedData());
        assertEquals(AlertState.ALARM, Agents.alertState(agent));
        assertTrue(agent.getAgentService(AlertService.class).getRaisedAlertSummary().getRaisedAlert("CABLE_ROTATOR")
                .getLatestCause().contains("Invalid command"));
        assertEquals("FAILED", Agents.controllerStatus(agent).getLastCommandStatus());
        agent.enable("PHI");
        // One successful command sets the last command status back to OK.
        assertEquals("OK", Agents.controllerStatus(agent).getLastCommandStatus());
    }

    @Test
    void theSimulatorKeepsItsStateBetweenCommands() throws Exception {
        start();
        agent.moveTo("THETA", 30, 5);
        agent.enable("THETA");
        agent.clearFaults();
        controller.updateStatus();
        // The position of 30 set by the move survives the later enable and clearFaults, so the
        // simulator does not reset its state per command.
        assertEquals(30.0, controller.getAxisStatus().getPosition());
    }

    @Test
    void theConsoleConvertsWordsAndReportsErrors() throws Exception {
        start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The lines are a valid move, a wrong axis name, a number that does not parse, an unknown
        // command, a blank line, a status and then exit. clearFaults comes after exit and is never
        // run. The blank line prints nothing.
        agent.runConsole(new BufferedReader(new StringReader(
                "moveTo THETA 30 5\nenable PHI\nmoveTo THETA x 5\nnope\n\nstatus THETA\nexit\nclearFaults\n")),
                new PrintStream(out, true));
        assertTrue(sent.contains("DGLOBAL(1)=30.0000"));
        assertFalse(sent.contains("ACKNOWLEDGEALL"));
        // Double.valueOf("x") throws a NumberFormatException whose message is 'For input string:
        // "x"'. The output is cut at "Enabled", so only the errors and the first status line are
        // compared. That line reads "Axis unknown" because no poll has run.
        assertEquals(String.format("Error: Axis name 'PHI' should be 'THETA'.%nError: For input string: \"x\"%n"
                + "Error: no command nope with 0 arguments.%nAxis unknown%n"), out.toString().split("Enabled")[0]);
    }
}
