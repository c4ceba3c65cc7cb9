package org.galvirio.ccs.subsystem.cablerotator;

import java.time.Duration;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.services.DataProviderDictionaryService;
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
import org.galvirio.ccs.subsystem.motorplatform.bus.SendAxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendConfiguration;
import org.galvirio.ccs.subsystem.motorplatform.bus.SendControllerStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.ShellCommandListener;
import org.galvirio.ccs.subsystem.motorplatform.bus.StopAllMotion;

/**
 * Subsystem commands and other user interface elements. Commands are delegated to the
 * controller, which implements the requested operations.
 * <p>
 * Scripting commands take a command object from the motor platform bus; console
 * commands take plain arguments, build the matching command object and forward it.
 */
public class Commands extends Subsystem implements HasLifecycle, MotorCommandListener,
        ShellCommandListener {

    private static final Logger LOG = Logger.getLogger(Commands.class.getName());

    /**
     * Annotation attributes accept only compile-time constants, so this must stay a static final
     * int; every command below uses it as its timeout in seconds.
     */
    private static final int COMMAND_TIMEOUT = 30; // seconds

    /**
     * Both fields are filled in by the framework's tree lookup; nothing in this class assigns
     * them.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private volatile Subsystem subsys;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private volatile Controller controller;

    /**
     * Registers this agent under the name "commands" as a WORKER.
     */
    public Commands() {
        super("commands", AgentInfo.AgentType.WORKER);
    }

    /**
     * ControllerStatus and AxisStatus are the frame types Controller publishes on the status bus;
     * registering them here lets the dictionary describe those frames.
     */
    @Override
    public void init() {

        // Register the published status data structures with the CCS so it knows about them.
        DataProviderDictionaryService dictionary = subsys.getAgentService(
                DataProviderDictionaryService.class);
        dictionary.registerClass(ControllerStatus.class);
        dictionary.registerClass(AxisStatus.class);

    }

    /**
     * Clients match on this exact key and value, so renaming either changes how the platform type
     * is detected.
     */
    @Override
    public void postInit() {

        // Make the motor-platform agent property known to downstream. This will let
        // clients determine which type of platform is being used.
        AgentPropertiesService props = subsys.getAgentService(AgentPropertiesService.class);
        props.setAgentProperty("motorplatform.type", "CABLE_ROTATOR");

    }

    /**
     * Send an axis to the limit switch and produce the zero offset for future moves.
     * This command is accessible from the CCS-to-CCS bus for scripting.
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Scripting) Start an axis homing.", timeout = COMMAND_TIMEOUT)
    public void homeAxis(final HomeAxis req) {
        // Exceptions from the controller reach the caller unchanged: IllegalArgumentException for
        // a wrong axis name, RuntimeException for a failed Aerotech command.
        controller.homeAxis(req);
    }

    /**
     * Start a move of an axis to an absolute position.
     * This command is accessible from the CCS-to-CCS bus for scripting.
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Scripting) Start a move to an absolute position.", timeout = COMMAND_TIMEOUT)
    public void moveAxisAbsolute(final MoveAxisAbsolute req) {
        controller.moveAxisAbsolute(req);
    }

    /**
     * Start a relative position change of an axis.
     * This command is accessible from the CCS-to-CCS bus for scripting.
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Scripting) Start a position change.", timeout = COMMAND_TIMEOUT)
    public void moveAxisRelative(final MoveAxisRelative req) {
        controller.moveAxisRelative(req);
    }

    /**
     * Clear any faults on all axes. This command is accessible from the CCS-to-CCS bus for scripting.
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Scripting) Clear faults on both axes.", timeout = COMMAND_TIMEOUT)
    public void clearAllFaults(final ClearAllFaults req) {
        controller.clearAllFaults(req);
    }

    /**
     * Enable/disable an axis.
     * This command is accessible from the CCS-to-CCS bus for scripting.
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Scripting) Enable/disable axis.", timeout = COMMAND_TIMEOUT)
    public void changeAxisEnable(final ChangeAxisEnable req) {
        controller.changeAxisEnable(req);
    }

    /**
     * Clear any faults on this axis. This command is accessible from the CCS-to-CCS bus for scripting.
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Scripting) Clear faults for one axis.", timeout = COMMAND_TIMEOUT)
    public void clearAxisFaults(final ClearAxisFaults req) {
        controller.clearAxisFaults(req);
    }

    /**
     * Enable all axes.
     * This command is accessible from the CCS-to-CCS bus for scripting.
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Scripting) Enable all axes.", timeout = COMMAND_TIMEOUT)
    public void enableAllAxes(final EnableAllAxes req) {
        controller.enableAllAxes(req);
    }

    /**
     * Disable all axes.
     * This command is accessible from the CCS-to-CCS bus for scripting.
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Scripting) Disable all axes.", timeout = COMMAND_TIMEOUT)
    public void disableAllAxes(final DisableAllAxes req) {
        controller.disableAllAxes(req);
    }

    /**
     * Halt all motion on all axes.
     * This command is accessible from the CCS-to-CCS bus for scripting.
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Scripting) Emergency stop motion.", timeout = COMMAND_TIMEOUT)
    public void stopAllMotion(final StopAllMotion req) {
        controller.stopAllMotion(req);
    }

    /**
     * Publish the controller status immediately.
     * This command is accessible from the CCS-to-CCS bus for scripting.
     *
     * @param cmd command specification
     */
    @Command(level = 0, type = Command.CommandType.QUERY,
            description = "(Scripting) Publish controller status ASAP.", timeout = COMMAND_TIMEOUT)
    public void sendControllerStatus(SendControllerStatus cmd) {
        // Publishes the cached frame only; no controller I/O happens, so this also works while the
        // controller is offline.
        controller.sendControllerStatus(cmd);
    }

    /**
     * Publish the controller configuration immediately.
     * This command is accessible from the CCS-to-CCS bus for scripting.
     *
     * @param cmd command specification
     */
    @Command(level = 0, type = Command.CommandType.QUERY,
            description = "(Scripting) Publish controller configuration ASAP.", timeout = COMMAND_TIMEOUT)
    public void sendConfiguration(SendConfiguration cmd) {
        controller.sendConfiguration(cmd);
    }

    /**
     * Publish the aggregated motor axis status immediately.
     * This command is accessible from the CCS-to-CCS bus for scripting.
     *
     * @param cmd command specification
     */
    @Command(level = 0, type = Command.CommandType.QUERY,
            description = "(Scripting) Publish axis status ASAP.", timeout = COMMAND_TIMEOUT)
    public void sendAxisStatus(SendAxisStatus cmd) {
        controller.sendAxisStatus(cmd);
    }

    /**
     * Clear faults on all axes.
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Console) Clear faults on all axes.", timeout = COMMAND_TIMEOUT)
    public void clearFaults() {
        // Console commands go through the scripting methods, so both entry points share the same
        // controller path and error handling.
        clearAllFaults(new ClearAllFaults());
    }

    /**
     * Emergency stop for the motion on the platform.
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Console) Emergeny stop motion.", timeout = COMMAND_TIMEOUT)
    public void stopAll() {
        stopAllMotion(new StopAllMotion());
    }
    
    /**
     * Enable the axis.
     *
     * @param axisName name of the axis
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Console) Enable an axis.", timeout = COMMAND_TIMEOUT)
    public void enable(String axisName) {
        // The axis name is checked against the configured axis by the controller, not here.
        changeAxisEnable(new ChangeAxisEnable(axisName, true));
    }

    /**
     * Disable the axis.
     *
     * @param axisName name of the axis
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Console) Disable an axis.", timeout = COMMAND_TIMEOUT)
    public void disable(String axisName) {
        changeAxisEnable(new ChangeAxisEnable(axisName, false));
    }

    /**
     * Send an axis to the limit switch and produce the zero offset for future moves.
     *
     * @param axisName name of the axis
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Console) Start an axis homing.", timeout = COMMAND_TIMEOUT)
    public void home(String axisName) {
        homeAxis(new HomeAxis(axisName));
    }

    /**
     * Moves the axis to a target position (absolute positioning).
     *
     * @param axisName name of the axis
     * @param newPositionMm absolute target position in millimeters
     * @param speedMmSec axis speed in millimeters per second
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Console) Start a move to an absolute position.", timeout = COMMAND_TIMEOUT)
    public void moveTo(String axisName, double newPositionMm, double speedMmSec) {
        // Position and speed are forwarded unchanged in millimeters and millimeters per second.
        moveAxisAbsolute(new MoveAxisAbsolute(axisName, newPositionMm, speedMmSec));
    }

    /**
     * Relative move of an axis.
     *
     * @param axisName name of the axis
     * @param positionChangeMm change in position (can be positive or negative)
     * @param seconds duration of the move in seconds (assumes millisecond
     * resolution)
     */
    @Command(autoAck = false, level = 1, type = Command.CommandType.ACTION,
            description = "(Console) Start a position change.", timeout = COMMAND_TIMEOUT)
    public void moveBy(String axisName, double positionChangeMm, double seconds) {
        // Seconds become whole milliseconds rounded to nearest, with halves going to even: 2.5 s
        // gives 2500 ms, and 1.2345 s gives 1234.5 ms, which becomes 1234 ms. A negative value
        // gives a negative Duration.
        moveAxisRelative(new MoveAxisRelative(axisName, positionChangeMm, 
                Duration.ofMillis((long) Math.rint(seconds * 1000))));
    }

    /**
     * Reports the cached axis frame as text; the format string is built first and filled in with
     * the status values at the end.
     */
    @Command(level = 1, type = Command.CommandType.QUERY,
            description = "(Console) Show status info for an axis.",
            timeout = COMMAND_TIMEOUT)
    public String status(String axisName) {
        StringBuilder buff = new StringBuilder(1024);
        // The placeholder order must match the String.format arguments below: name, five booleans,
        // then position. For example, a position of 12.345 is printed as "  12.3".
        buff.append("Axis %s%n");
        buff.append("Enabled %s, Moving %s,  Is Homed %s, At Low %s, At High %s%n");
        buff.append("Position %6.1f%n");
        // This reads the last polled frame rather than querying the controller.
        AxisStatus axstat = controller.getAxisStatus();
        if (axstat == null) {
            return "Not available at present.";
        }
        // Each fault goes on its own line after the position line; an empty fault list leaves only
        // the three header lines.
        for (String fault : axstat.getFaults()) {
            buff.append(fault);
            buff.append("%n");
        }
        return String.format(
                buff.toString(), axstat.getAxisName(), axstat.isEnabled(), axstat.isMoving(),
                axstat.isAtHome(), axstat.isAtLowLimit(), axstat.isAtHighLimit(),
                axstat.getPosition());
    }

}
