package org.galvirio.ccs.subsystem.cablerotator;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.data.RunMode;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.ascii.Ascii;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.AgentPeriodicTask;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.motorplatform.bus.AxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ControllerStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.DisableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.EnableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.HomeAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.MotorCommandListener;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.galvirio.ccs.subsystem.motorplatform.bus.PlatformConfig;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendAxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendConfiguration;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendControllerStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.StopAllMotion;

/**
 * Interface the cable wrapping rotator to the universe.
 */
public class Controller implements HasLifecycle, MotorCommandListener {

    private static final Logger LOG = Logger.getLogger(Controller.class.getName());

    // The TCP socket number that the Aerotech controller communicates through.
    static final int AEROTECH_TCP_PORT = 8000;

    // The Aerotech task that Axis runs the move and home programs on; an emergency stop stops it.
    static final int AEROTECH_MOTION_TASK_NUMBER = 1;

    /**
     * Both are injected by the framework's tree lookup; alertService must be present before init()
     * registers the alert.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private Subsystem subsys;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alertService;

    @ConfigurationParameter(description = "The name of the configuration used.", isFinal = true)
    private volatile String configurationName = "<none>";

    /**
     * This is applied as the socket timeout in contactController, converted to milliseconds: the
     * default of 10 s gives 10000 ms.
     */
    @ConfigurationParameter(description = "How long to wait for the Aerotech controller to "
            + "responds to a command.", isFinal = true)
    private volatile Duration commandTimeout = Duration.ofSeconds(10);

    @ConfigurationParameter(description = "The IP address of the motor controller.", isFinal = true)
    private volatile String IPv4Address = "192.168.10.40";

    // The link used to talk to the platform's motor controller (Aerotech).
    private volatile Aerotech aeroLink;

    /**
     * There is a single child Axis. getAxis checks every named request against its name, and the
     * all-axes commands act on it directly.
     */
    @LookupField(strategy = LookupField.Strategy.CHILDREN)
    private volatile Axis axisComponent;

    // Status frames written out to the status bus.
    private volatile ControllerStatus controllerStat;
    /**
     * Both frames are replaced whole, never modified in place, so readers on other threads always
     * see a complete snapshot.
     */
    private volatile AxisStatus axisStat;

    // Packages the axis configuration data for publication.
    private volatile PlatformConfig motorConfig
            = new PlatformConfig(
                    Arrays.asList("unknown"),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    "unknown",
                    Arrays.asList("unknown"));

    // The link is initially "offline" and opened when the controller is first contacted.
    private volatile ConnectionStatus connectionStat = ConnectionStatus.OFFLINE;

    // Connection status to the Aerotech controller.
    private enum ConnectionStatus {
        ONLINE, OFFLINE
    };

    /**
     * Ctor initializes the status blocks that gets published out to downstream.
     */
    public Controller() {
        // These frames are published until the first successful poll: DOWN, motion disabled, a
        // -9999.0 position and a "not contacted" fault that status() displays.
        controllerStat = new ControllerStatus("DOWN", false, "unknown");
        axisStat = new AxisStatus(
                "unknown", false, false, false, false, false,
                Arrays.asList("Controller not yet contacted"),
                -9999.0);
    }

    @Override
    public void build() {

        // Create and schedule the task that reads the controller's status periodically.
        AgentPeriodicTaskService tasksrv
                = subsys.getAgentService(AgentPeriodicTaskService.class);
        tasksrv.createScheduler("statusReader", 1);
        // With a fixed delay, the next poll starts only after the previous one returns, so a slow
        // controller does not stack up poll runs.
        AgentPeriodicTask task = new AgentPeriodicTask("readerTask", this::updateStatus)
                .withIsFixedRate(false);
        tasksrv.scheduleAgentPeriodicTask(task, "statusReader");

    }

    /**
     * Register the cable rotator alert.
     */
    @Override
    public void init() {
        // The alert is registered in init() so it exists before start() or any command can raise
        // it.
        alertService.registerAlert(ROTATOR_ALERT);
    }

    /**
     * Do any startup tasks involved with beginning operation.
     */
    @Override
    public void start() {

        // Fill in the published configuration with the axis name, units and configuration name.
        motorConfig = new PlatformConfig(
                Arrays.asList(axisComponent.getName()),
                motorConfig.getCapture(),
                motorConfig.getDigitalInputNames(),
                motorConfig.getDigitalOutputNames(),
                motorConfig.getAnalogInputDescriptions(),
                configurationName,
                Arrays.asList(axisComponent.getUnits()));

        // Attempt to make contact with the platform's motor controller.
        try {
            // A failure here does not abort startup. The alert is raised and the link stays
            // OFFLINE, so the next command or status poll tries to connect again.
            contactController();
        } catch (DriverException exc) {
            handleDriverException(exc, "Can't contact the Aerotech controller.");
        }

    }

    /**
     * Emergency stop ASAP.
     */
    public void stopAllMotion(StopAllMotion cmd) {
        // Both calls run under the same lock, so no status poll or other command can run on the
        // link between them.
        runAerotechCommands(() -> {
            aeroLink.stopProgram(AEROTECH_MOTION_TASK_NUMBER);
            aeroLink.abortAxes(axisComponent.getName());
        });
    }

    /**
     * Publish the controller status ASAP. If this command fails, an exception
     * will be thrown at the caller's location.
     *
     * @param cmd command specification
     */
    public void sendControllerStatus(SendControllerStatus cmd) {
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("ControllerStatus", controllerStat));
    }

    /**
     * Publish the controller configuration immediately.
     *
     * @param cmd command specification
     */
    public void sendConfiguration(SendConfiguration cmd) {
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("PlatformConfig", motorConfig));
    }

    /**
     * Immediately publish the current aggregated status of the axis.
     *
     * @param cmd command specification
     */
    public void sendAxisStatus(SendAxisStatus cmd) {
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData("AxisStatus", axisStat));
    }

    /**
     * Start homing the named axis.
     *
     * @param cmd command specification
     */
    public void homeAxis(HomeAxis cmd) {
        // The name is checked before the lock is taken, so a wrong name throws without touching
        // the link, the alert or the last command status.
        Axis axis = getAxis(cmd.getAxisName());
        runAerotechCommands(() -> axis.home(aeroLink));
    }

    /**
     * Move to an absolute position.
     *
     * @param cmd command specification
     */
    public void moveAxisAbsolute(MoveAxisAbsolute cmd) {
        Axis axis = getAxis(cmd.getAxisName());
        runAerotechCommands(() -> axis.moveAbsolute(aeroLink, cmd));
    }

    /**
     * Move to a relative position offset.
     *
     * @param cmd command specification
     */
    public void moveAxisRelative(MoveAxisRelative cmd) {
        Axis axis = getAxis(cmd.getAxisName());
        runAerotechCommands(() -> axis.moveRelative(aeroLink, cmd));
    }

    /**
     * Disable all axes.
     *
     * @param cmd command specification
     */
    public void disableAllAxes(DisableAllAxes cmd) {
        runAerotechCommands(() -> axisComponent.disable(aeroLink));
    }

    /**
     * Enable all axes.
     *
     * @param cmd command specification
     */
    public void enableAllAxes(EnableAllAxes cmd) {
        runAerotechCommands(() -> axisComponent.enable(aeroLink));
    }

    /**
     * Clear any faults that occurred on an axis but don't execute any
     * homing.
     *
     * @param cmd command specification
     */
    public void clearAxisFaults(ClearAxisFaults cmd) {
        Axis axis = getAxis(cmd.getAxisName());
        runAerotechCommands(() -> axis.clearFaults(aeroLink));
    }

    /**
     * Clear faults that occurred on all of the axes but don't execute any
     * homing.
     *
     * @param cmd command specification
     */
    public void clearAllFaults(ClearAllFaults cmd) {
        // Faults are cleared on the controller as a whole, not through the Axis.
        runAerotechCommands(() -> aeroLink.clearAllFaults());
    }

    /**
     * Enable or disable the axis after checking that the axis name is the
     * configured one.
     *
     * @param cmd command specification
     */
    public void changeAxisEnable(ChangeAxisEnable cmd) {
        Axis axis = getAxis(cmd.getAxisName());
        runAerotechCommands(() -> {
            if (cmd.isEnabled()) {
                axis.enable(aeroLink);
            } else {
                axis.disable(aeroLink);
            }
        });
    }

    /**
     * Return the status for the subsystem's axis.
     *
     * @return the most recently read axis status
     */
    AxisStatus getAxisStatus() {
        return axisStat;
    }

    private static final Alert ROTATOR_ALERT
            = new Alert("CABLE_ROTATOR", "Trouble with the cable rotator.");

    // Runs a set of Aerotech commands after ensuring that the connection is open.
    // Failures raise the alert, mark the last command as FAILED and are rethrown;
    // a link found closed afterwards sets the connection status to OFFLINE.
    private synchronized void runAerotechCommands(final DriverCallable cmds) {
        // Being synchronized serializes every command and the periodic poll on the single Aerotech
        // link.
        try {
            // Connecting happens inside the try, so connection failures take the same
            // DriverException path as command failures.
            contactController();
            cmds.call();

            // Record the success of the last command.
            controllerStat = new ControllerStatus("UP",
                    controllerStat.isMotionEnabled(),
                    "OK");

        } catch (Aerotech.CommandFailureException exc) {
            LOG.log(Level.SEVERE, "Aerotech command failed.", exc);
            alertService.raiseAlert(ROTATOR_ALERT, AlertState.ALARM, exc.getMessage());
            // The frame reports UP or DOWN according to the connection state at the moment of
            // failure.
            controllerStat = new ControllerStatus(
                    connectionStat == ConnectionStatus.ONLINE ? "UP" : "DOWN",
                    controllerStat.isMotionEnabled(),
                    "FAILED");
            LOG.severe(String.format("The failing command: %s", exc.reply.command));
            LOG.severe(String.format("The class of failure: %s", exc.reply.status));
            // The rethrow reaches command callers. In updateStatus it also ends the poll before
            // anything is published.
            throw new RuntimeException(exc);
        } catch (DriverException exc) {
            handleDriverException(exc, "ASCII driver exception.");
            throw new RuntimeException(exc);
        } finally {
            // If the link is found closed after any outcome, marking it OFFLINE makes the next
            // call reopen it.
            if (aeroLink != null && !aeroLink.isOpen()) {
                aeroLink.close();  // Idempotent.
                connectionStat = ConnectionStatus.OFFLINE;
            }
        }
    }

    // Ensures that lookup was successful and that the requested axis is the configured one.
    private Axis getAxis(final String axisName) {
        // Asserts run only with -ea enabled; without it, a null name fails with a
        // NullPointerException at equals.
        assert axisComponent != null;
        assert axisName != null;
        // The comparison is exact and case-sensitive.
        if (!axisName.equals(axisComponent.getName())) {
            throw new IllegalArgumentException(String.format(
                    "Axis name '%s' should be '%s'.", axisName, axisComponent.getName()));
        }
        return axisComponent;
    }

    /**
     * Read the axis status and the emergency stop state from the controller,
     * then publish the axis and controller status frames.
     * <p>
     * This runs in a periodic task scheduled at fixed delays so it doesn't
     * interfere with regular command execution or client-status update requests.
     */
    public void updateStatus() {
        runAerotechCommands(() -> {
            // Status and ESTOP are read under one lock, so they describe the same moment. Motion
            // counts as enabled exactly when no ESTOP is reported.
            AxisStatus axstat = axisComponent.getStatus(aeroLink);
            boolean estop = axisComponent.hasESTOP(aeroLink);

            // Snapshot the status from the platform.
            axisStat = axstat;
            controllerStat = new ControllerStatus("UP",
                    !estop,
                    controllerStat.getLastCommandStatus());

        });

        // Publish the status frames to the clients.
        sendAxisStatus(new SendAxisStatus(axisComponent.getName()));
        sendControllerStatus(new SendControllerStatus());

    }

    // Mechanism for safely reporting errors involving IO with the low-level
    // driver for Aerotech.
    @FunctionalInterface
    private interface DriverCallable {

        public abstract void call() throws DriverException;
    }

    // Confirms that the connection is open; if not, it's opened before returning.
    private void contactController() throws DriverException {
        // The link is only rebuilt while OFFLINE. Any previous link is closed first so its socket
        // is not left open.
        if (connectionStat == ConnectionStatus.OFFLINE) {
            if (aeroLink != null) {
                aeroLink.close();
            }

            // Set up the TCP communications.
            Ascii link = RunMode.isSimulation()
                    ? new MockAscii()
                    : new Ascii();
            // Commands sent over this link use this socket timeout.
            link.setTimeout(commandTimeout.toMillis());
            link.openNet(IPv4Address, AEROTECH_TCP_PORT);
            aeroLink = new Aerotech(link, Aerotech.ErrorHandling.THROW_EXCEPTIONS);
            aeroLink.setWaitMode(Aerotech.WaitMode.NOWAIT);
            // ONLINE is set only after the socket opens and the link is built; a failed open
            // leaves OFFLINE, so the next call retries.
            connectionStat = ConnectionStatus.ONLINE;

            // Return the alert to NOMINAL if it was raised.
            LOG.info("Connected to the Aerotech controller.");
            // history is null if the alert was never raised. NOMINAL is sent only when the latest
            // state is something else, so reconnecting does not send a redundant alert.
            RaisedAlertHistory history = alertService.getRaisedAlertSummary()
                    .getRaisedAlert(ROTATOR_ALERT.getAlertId());
            if (history != null && history.getLatestAlertState() != AlertState.NOMINAL) {
                alertService.raiseAlert(ROTATOR_ALERT,
                        AlertState.NOMINAL,
                        "Connected to the Aerotech controller.");
            }

        }
    }

    // Handle catastrophic failures, e.g., internal driver issues.
    private void handleDriverException(DriverException exc, String msg) {
        // This method does not rethrow: start() continues after it, while runAerotechCommands
        // rethrows on its own.
        LOG.log(Level.SEVERE, msg, exc);
        alertService.raiseAlert(ROTATOR_ALERT,
                AlertState.ALARM,
                msg + "\n" + exc.getMessage());
        controllerStat = new ControllerStatus(
                connectionStat == ConnectionStatus.ONLINE ? "UP" : "DOWN",
                controllerStat.isMotionEnabled(),
                "FAILED");
    }

}
