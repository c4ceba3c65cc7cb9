/*
 * Describes one controller axis from its configuration parameters and turns its operations into
 * Aerotech calls. Status and fault words are read as integers and tested bit by bit with the
 * Status and Fault masks to build an AxisStatus. Moves and homing write their parameters into
 * numbered DGLOBAL or IGLOBAL slots and then start a controller program on
 * Controller.AEROTECH_MOTION_TASK_NUMBER, so the writes must come before the program start.
 * Methods that talk to the controller take the Aerotech link as an argument; Axis keeps no
 * connection of its own.
 */
package org.galvirio.ccs.subsystem.cablerotator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystem.motorplatform.bus.AxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;

public class Axis {

    @ConfigurationParameter(description = "The axis name in the Aerotech controller.", isFinal = true)
    private volatile String axisName;

    @ConfigurationParameter(description = "The axis index in the Aerotech controller.", isFinal = true)
    private volatile int index;

    @ConfigurationParameter(description = "The axis position units.", isFinal = true)
    private volatile String units;

    @ConfigurationParameter(description = "The speed limit in axis units/sec.", isFinal = true)
    private volatile double maxSpeed;

    @ConfigurationParameter(description = "The furthest the axis can travel, end to end, in axis units.", isFinal = true)
    private volatile double maxTravel;

    /**
     * Used for both the ramp-up and the ramp-down, so the move timeouts count it twice; move
     * acceleration is speed divided by this time.
     */
    @ConfigurationParameter(description = "How long to take to ramp up/down speed at start/end of motion.", units = "s")
    private volatile Duration rampTime;

    /**
     * Bits of the AXISSTATUS word; each constant stores a one-bit mask built from its bit
     * position, e.g. HOMING at bit 14 gives mask 16384.
     */
    private static enum Status {
        ENABLED(0), HOMED(1), MOVING(3), BRAKED(8), HOMING(14), CW_EOT(22), CCW_EOT(23), ESTOP(31);

        private final long mask;

        private Status(int bitPos) {
            this.mask = 1L << bitPos;
        }

        public boolean isSetIn(final long statusMask) {
            return 0 != (statusMask & this.mask);
        }
    }

    /**
     * Bits of the AXISFAULT word with display text; some bit positions have no constant, so such
     * bits are never listed by getFaultList.
     */
    private static enum Fault {
        POSITION_ERROR(0, "Position error"),
        OVER_CURRENT(1, "Too much current"),
        HARD_EOT_HIGH(2, "Hard EOT high"),
        HARD_EOT_LOW(3, "Hard EOT low"),
        SOFT_EOT_HIGH(4, "Soft EOT high"),
        SOFT_EOT_LOW(5, "Soft EOT low"),
        AMPLIFIER(6, "Amplifier"),
        POSITION_FEEDBACK(7, "Position feedback"),
        VELOCITY_FEEDBACK(8, "Velocity feedback"),
        HALL(9, "Hall sensor"),
        MAX_VELOCITY(10, "Maximum velocity"),
        ESTOP(11, "ESTOP"),
        VELOCITY_ERROR(12, "Velocity error"),
        EXTERNAL(15, "External"),
        MOTOR_TEMP(17, "Motor temperature"),
        AMP_TEMP(18, "Amplifier temperature"),
        ENCODER(19, "Encoder"),
        COMM_LOST(20, "Lost comm"),
        FEEDBACK_SCALING(23, "Feedback scaling"),
        MARK_SEARCH(24, "Mark search"),
        VOLTAGE_CLAMP(27, "Voltage clamp"),
        POWER_SUPPLY(28, "Power supply");

        private final long mask;
        private final String text;

        private Fault(int bitPos, String text) {
            this.mask = 1L << bitPos;
            this.text = text;
        }

        public boolean isSetIn(final long faultMask) {
            return 0 != (faultMask & this.mask);
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    public String getName() {
        return axisName;
    }

    public int getIndex() {
        return index;
    }

    public String getUnits() {
        return units;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getMaxTravel() {
        return maxTravel;
    }

    public boolean isAtHome(final Aerotech aero) throws DriverException {
        return Status.HOMED.isSetIn(getStatusMask(aero));
    }

    /**
     * Sends three commands in turn: status word, fault word, then calibrated position. A homing
     * axis is reported as moving. The end-of-travel flags come from the hard EOT fault bits, not
     * from the CW_EOT and CCW_EOT status bits.
     */
    public AxisStatus getStatus(final Aerotech aero) throws DriverException {
        long statusMask = getStatusMask(aero);
        long faultMask = getFaultMask(aero);
        boolean enabled = Status.ENABLED.isSetIn(statusMask);
        boolean moving = Status.MOVING.isSetIn(statusMask) || Status.HOMING.isSetIn(statusMask);
        boolean atLow = Fault.HARD_EOT_LOW.isSetIn(faultMask);
        boolean atHigh = Fault.HARD_EOT_HIGH.isSetIn(faultMask);
        boolean homed = Status.HOMED.isSetIn(statusMask);
        double position = getPosition(aero);
        List<String> faults = getFaultList(statusMask, faultMask);
        return new AxisStatus(axisName, enabled, moving, homed, atLow, atHigh, faults, position);
    }

    private double getPosition(final Aerotech aero) throws DriverException {
        Aerotech.Reply reply = aero.readCalibratedPosition(getName());
        return reply.asDouble();
    }

    /**
     * Returns the text of each Fault whose bit is set, in declaration order; e.g. a fault word of
     * 5 (bits 0 and 2) gives "Position error" and "Hard EOT high".
     */
    private List<String> getFaultList(final long statusMask, final long faultMask) {
        List<String> faults = new ArrayList<>();
        faults.addAll(Arrays.stream(Fault.values()).filter(f -> f.isSetIn(faultMask)).map(Fault::toString).collect(
            Collectors.toList()));
        return faults;
    }

    private long getStatusMask(final Aerotech aero) throws DriverException {
        Aerotech.Reply reply = aero.readAxisStatus(getName());
        // The int reply is widened to long for the mask tests.
        return reply.asInt();
    }

    private long getFaultMask(final Aerotech aero) throws DriverException {
        Aerotech.Reply reply = aero.readAxisFaults(getName());
        return reply.asInt();
    }

    /**
     * Speed is chosen so the move fits the requested time t with ramp time r: v = |d|/(t - r),
     * capped at maxSpeed, and a = v/r. Example: d = 10, t = 5 s, r = 1 s gives v = 2.5 and a = 2.5
     * if maxSpeed is at least 2.5. DGLOBAL 0 to 5 then carry index, distance, speed, acceleration,
     * timeout in seconds and positioning mode to Move.bcx.
     */
    public void moveRelative(final Aerotech aero, final MoveAxisRelative cmd) throws DriverException {
        double d = cmd.getDistance();
        double t = cmd.getTime().toMillis()/1000.0; // seconds

        double r = rampTime.toMillis()/1000.0; // ramp time, seconds
        double v = Math.abs(d)/(t-r); // speed, position units/sec
        v = Math.min(v, maxSpeed);
        double a = v/r; // acceleration, position units/sec/sec
        aero.writeDglobal(0, index);
        aero.writeDglobal(1, d);
        aero.writeDglobal(2, v);
        aero.writeDglobal(3, a);
        aero.writeDglobal(4, getRelativeMoveTimeout(cmd).toMillis()/1000.0);
        // INC has ordinal 0 and ABS ordinal 1; reordering PositioningMode would change what
        // Move.bcx receives.
        aero.writeDglobal(5, Aerotech.PositioningMode.INC.ordinal());
        aero.startProgram(Controller.AEROTECH_MOTION_TASK_NUMBER, "Move.bcx");
    }

    public Duration getRelativeMoveTimeout(final MoveAxisRelative cmd) {
        double d = Math.abs(cmd.getDistance());
        double t = cmd.getTime().toMillis()/1000.0; // seconds

        double r = rampTime.toMillis()/1000.0; // ramp time, seconds
        double v = d/(t-r); // speed, position units/sec
        v = Math.min(v, maxSpeed);

        // Two ramp times plus the remaining travel at speed, scaled by 1.2 and given in
        // milliseconds: with d = 10, t = 5 s, r = 1 s and v = 2.5 this is 1200 × (2 + (10 −
        // 2.5)/2.5) = 6000 ms.
        return Duration.ofMillis(Math.round(1200.0*(2.0*r + (d - v*r)/v)));
    }

    /**
     * Sends the target position in the distance slot with ABS mode; the timeout slot holds
     * getAbsoluteMoveTimeout in seconds.
     */
    public void moveAbsolute(final Aerotech aero, final MoveAxisAbsolute cmd) throws DriverException {
        double d = cmd.getPosition();
        double v = Math.min(cmd.getSpeed(), maxSpeed);
        double r = rampTime.toMillis()/1000.0; // ramp time, seconds
        double a = v/r; // acceleration, position units/sec/sec
        double t = getAbsoluteMoveTimeout(cmd).toMillis()/1000.0;

        aero.writeDglobal(0, index);
        aero.writeDglobal(1, d);
        aero.writeDglobal(2, v);
        aero.writeDglobal(3, a);
        aero.writeDglobal(4, t);
        aero.writeDglobal(5, Aerotech.PositioningMode.ABS.ordinal());
        aero.startProgram(Controller.AEROTECH_MOTION_TASK_NUMBER, "Move.bcx");
    }

    public Duration getAbsoluteMoveTimeout(final MoveAxisAbsolute cmd) {
        // The start position isn't read, so the distance is the longer run to the target from
        // either end of travel: with maxTravel 100 and target 30 it is 70, and with v = 10 and r =
        // 1 s the timeout is 1200 × (2 + (70 − 10)/10) = 9600 ms.
        double d = Math.abs(Math.max(cmd.getPosition() - 0.0, maxTravel - cmd.getPosition()));
        double v = Math.min(cmd.getSpeed(), maxSpeed);
        double r = rampTime.toMillis()/1000.0; // ramp time, seconds

        return Duration.ofMillis(Math.round(1200.0*(2.0*r + (d - v*r)/v)));
    }

    public int getMoveCompletionCode(final Aerotech aero) throws DriverException {
        // Reads DGLOBAL 0, the slot that carried the axis index into the move; the double is
        // truncated to int, and a NaN reply becomes 0.
        return (int)aero.readDglobal(0).asDouble();
    }

    public void clearFaults(final Aerotech aero) throws DriverException {
        aero.clearAxisFaults(getName());
    }

    public boolean hasFaults(final Aerotech aero) throws DriverException {
        // Any set fault bit counts, including bits with no Fault constant.
        return 0 != getFaultMask(aero);
    }

    public Duration getHomingTimeout() {
        // Fixed five minutes, not derived from the axis configuration.
        return Duration.ofMinutes(5);
    }

    public int getHomingCompletionCode(final Aerotech aero) { 
        return 0;
    }

    public void home(final Aerotech aero) throws DriverException {
        // HomeAsync.bcx takes its parameters from IGLOBAL 32 and 33. They are set before the
        // program runs on the motion task, the same task Move.bcx uses.
        aero.writeIglobal(32, 1);
        aero.writeIglobal(33, getIndex());
        aero.startProgram(Controller.AEROTECH_MOTION_TASK_NUMBER, "HomeAsync.bcx");
    }

    public void enable(final Aerotech aero) throws DriverException {
        aero.enableAxes(getName());
    }

    public void disable(final Aerotech aero) throws DriverException {
        aero.disableAxes(getName());
    }

    public boolean hasESTOP(final Aerotech aero) throws DriverException {
        // Tests the ESTOP fault bit (11), not the ESTOP status bit (31).
        return Fault.ESTOP.isSetIn(getFaultMask(aero));
    }
}
