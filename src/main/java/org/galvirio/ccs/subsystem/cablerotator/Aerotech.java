/*
 * Wraps an ASCII line driver to talk to an Aerotech motion controller. Each command method builds
 * one command string and hands it to sendCommand, which sends it, reads one reply line, decodes
 * and strips the one-character status prefix, and wraps the rest in a Reply. A non-success reply
 * is either logged or thrown as CommandFailureException, depending on the ErrorHandling mode fixed
 * in the constructor. Callers take values out of a Reply with asDouble or asInt.
 */
package org.galvirio.ccs.subsystem.cablerotator;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.galvirio.ccs.drivers.ascii.Ascii;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.utilities.logging.Logger;

public class Aerotech {

    private static final Logger LOG = Logger.getLogger(Aerotech.class.getName());

    /**
     * Reply prefix characters, each at the index of the Status constant it stands for: '%' is
     * SUCCESS, '!' INVALID_COMMAND, '#' COMMAND_FAULTED and '$' COMMAND_TIMEOUT; the last two
     * constants have no prefix and are only set from the shape of the reply.
     */
    private static final String STATUS_PREFIXES = "%!#$";

    private final Ascii driver;

    /**
     * Any value other than LOG_ERRORS makes sendCommand throw on a non-success reply.
     */
    private final ErrorHandling errorMode;

    /**
     * Thrown by sendCommand in THROW_EXCEPTIONS mode; the reply field keeps the decoded status,
     * text and command so a catcher can see what failed.
     */
    public static class CommandFailureException extends DriverException {

        public final Reply reply;

        CommandFailureException(final String msg, final Reply reply) {
            super(msg);
            this.reply = reply;
        }
    }

    /**
     * The order of the first four constants must match STATUS_PREFIXES, since sendCommand picks a
     * constant by the prefix's index.
     */
    public static enum Status {
        SUCCESS("Success"),
        INVALID_COMMAND("Invalid command"),
        COMMAND_FAULTED("Command caused a fault"),
        COMMAND_TIMEOUT("Command reception timeout"),
        MISSING_REPOSNSE("Missing reply string"),
        INVALID_PREFIX("Reply prefix character is missing or invalid");

        public final String message;

        private Status(final String message) {
            this.message = message;
        }

    }

    public static enum ErrorHandling {
        LOG_ERRORS, THROW_EXCEPTIONS
    }

    public static class Reply {

        /**
         * Not final, unlike the other fields, so it can be changed after the reply is built.
         */
        public Status status;

        /**
         * Reply body after a recognised prefix is removed; with an unrecognised prefix the whole
         * reply is kept, and it is null when no reply came back.
         */
        public final String text;

        public final String command;

        /**
         * Returns NaN when the text is missing, empty or cannot be parsed. A parse failure is also
         * logged.
         */
        public double asDouble() {
            double result = Double.NaN;
            try {
                if (text != null && !text.equals("")) {
                    result = Double.parseDouble(text);
                }
            }
            catch (NumberFormatException exc) {
                LOG.warning(String.format("Aerotech error. Can't convert the reply text '%s' to double.", text));
            }
            return result;
        }

        /**
         * Returns Integer.MAX_VALUE when the text is missing, empty or cannot be parsed, so callers
         * cannot tell that value apart from a real reply of 2147483647.
         */
        public int asInt() {
            int result = Integer.MAX_VALUE;
            try {
                if (text != null && !text.equals("")) {
                    result = Integer.parseInt(text);
                }
            }
            catch (NumberFormatException exc) {
                LOG.warning(String.format("Aerotech error. Can't convert the reply text '%s' to int.", text));
            }
            return result;
        }

        Reply(final Status status, final String text, final String command) {
            this.status = status;
            this.text = text;
            this.command = command;
        }
    }

    public Aerotech(final Ascii driver, final ErrorHandling errorMode) {
        this.driver = driver;
        this.errorMode = errorMode;
    }

    public void close() {
        driver.closeSilent();
    }

    public boolean isOpen() {
        return driver.isOpen();
    }

    /**
     * Returns the reply line as read, with no prefix decoding, no status check and no logging.
     */
    public String sendCommandRaw(final String cmd) throws DriverException {
        return driver.read(cmd);
    }

    public void setReplyTimeout(int millis) throws DriverException {
        driver.setTimeout(millis);
    }

    /**
     * Example: a reply "%12.5" gives SUCCESS with text "12.5", while "?12.5" gives INVALID_PREFIX
     * and keeps "?12.5" as the text. In LOG_ERRORS mode the Reply is returned even on failure, so
     * callers must check its status or rely on the asDouble and asInt fallbacks.
     */
    public Reply sendCommand(final String cmd) throws DriverException {
        LOG.fine(cmd);
        String text = driver.read(cmd);
        Status stat = Status.SUCCESS;
        if (text == null) {
            stat = Status.MISSING_REPOSNSE;
        }
        else if (text.length() < 1) {
            // An empty reply has no prefix to decode, so it counts as INVALID_PREFIX with empty
            // text.
            stat = Status.INVALID_PREFIX;
        }
        else {
            // The first reply character encodes the status, in the order of the Status constants.
            String prefix = text.substring(0, 1);
            int pos = STATUS_PREFIXES.indexOf(prefix);
            if (pos < 0) {
                stat = Status.INVALID_PREFIX;
            }
            else {
                stat = Status.values()[pos];
                // Only a recognised prefix is stripped, leaving just the value for asDouble or
                // asInt.
                text = text.substring(1);
            }
        }
        Reply result = new Reply(stat, text, cmd);
        if (stat != Status.SUCCESS) {
            String msg = String.format("Aerotech error: %s. Reply text = '%s'.", stat.message, text);
            if (errorMode != ErrorHandling.LOG_ERRORS) {
                throw new CommandFailureException(msg, result);
            }
            else {
                LOG.error(msg);
            }
        }
        return result;
    }

    public Reply readAnalogInput(final String axisName, int channel) throws DriverException {
        return sendCommand(String.format("AIN(%s, %d)", axisName, channel));
    }

    public Reply readDigitalInput(final String axisName, int port, int bit) throws DriverException {
        return sendCommand(String.format("DIN(%s,%d,%d)", axisName, port, bit));
    }

    public Reply writeDigitalOutput(final String axisName, int port, int bit, boolean state) throws DriverException {
        return sendCommand(String.format("DOUT %s,%d,%d:%d", axisName, port, bit, (state ? 1 : 0)));
    }

    public Reply readCalibratedPosition(String axisName) throws DriverException {
        return sendCommand("PFBKCAL(" + axisName + ")");
    }

    public Reply readProgramPosition(String axisName) throws DriverException {
        return sendCommand("PFBKPROG(" + axisName + ")");
    }

    public Reply readRawPosition(String axisName) throws DriverException {
        return sendCommand("PFBK(" + axisName + ")");
    }

    public Reply readAxisStatus(String axisName) throws DriverException {
        return sendCommand("AXISSTATUS(" + axisName + ")");
    }

    public Reply readAxisFaults(String axisName) throws DriverException {
        return sendCommand("AXISFAULT(" + axisName + ")");
    }

    public Reply writeDglobal(int index, double value) throws DriverException {
        // %g keeps six significant digits, so writeDglobal(4, 12345678) sends
        // "DGLOBAL(4)=1.23457e+07" and writeDglobal(1, 2.5) sends "DGLOBAL(1)=2.50000".
        return sendCommand(String.format("DGLOBAL(%d)=%g", index, value));
    }

    public Reply readDglobal(int index) throws DriverException {
        return sendCommand(String.format("DGLOBAL(%d)", index));
    }

    public Reply writeIglobal(int index, int value) throws DriverException {
        return sendCommand(String.format("IGLOBAL(%d)=%d", index, value));
    }

    public Reply readIglobal(int index) throws DriverException {
        return sendCommand(String.format("IGLOBAL(%d)", index));
    }

    public Reply startProgram(final int taskNum, String progName) throws DriverException {
        // The program name goes in double quotes: startProgram(1, "Move.bcx") sends PROGRAM RUN
        // 1,"Move.bcx".
        return sendCommand(String.format("PROGRAM RUN %d,\"%s\"", taskNum, progName));
    }

    public Reply stopProgram(final int taskNum) throws DriverException {
        return sendCommand(String.format("PROGRAM STOP %d", taskNum));
    }

    public Reply readTaskState(final int taskNum) throws DriverException {
        return sendCommand(String.format("TASKSTATE(%d)", taskNum));
    }

    public Reply clearAxisFaults(final String... axisNames) throws DriverException {
        // Joins the names after the keyword with single spaces: clearAxisFaults("X", "Y") sends
        // "FAULTACK X Y", and with no names the command is "FAULTACK " with a trailing space. The
        // next four methods build their commands the same way.
        return sendCommand(Arrays.stream(axisNames).collect(Collectors.joining(" ", "FAULTACK ", "")));
    }

    public Reply homeAxes(final String... axisNames) throws DriverException {
        return sendCommand(Arrays.stream(axisNames).collect(Collectors.joining(" ", "HOME ", "")));
    }

    public Reply enableAxes(final String... axisNames) throws DriverException {
        return sendCommand(Arrays.stream(axisNames).collect(Collectors.joining(" ", "ENABLE ", "")));
    }

    public Reply disableAxes(final String... axisNames) throws DriverException {
        return sendCommand(Arrays.stream(axisNames).collect(Collectors.joining(" ", "DISABLE ", "")));
    }

    public Reply abortAxes(final String... axisNames) throws DriverException {
        return sendCommand(Arrays.stream(axisNames).collect(Collectors.joining(" ", "ABORT ", "")));
    }

    public Reply clearAllFaults() throws DriverException {
        return sendCommand("ACKNOWLEDGEALL");
    }

    public Reply readPlaneStatus(final int planeNum) throws DriverException {
        return sendCommand(String.format("PLANESTATUS(%d)", planeNum));
    }

    public Reply setPlane(final int planeNum) throws DriverException {
        return sendCommand(String.format("PLANE %d", planeNum));
    }

    public static enum WaitMode {
        NOWAIT, MOVEDONE, INPOS
    }

    public Reply setWaitMode(final WaitMode mode) throws DriverException {
        // The enum constant name is sent as is, e.g. WAIT MODE INPOS.
        return sendCommand(String.format("WAIT MODE %s", mode));
    }

    public static enum RampMode {
        RATE, DIST, TIME
    }

    public Reply setRampMode(final RampMode mode) throws DriverException {
        return sendCommand(String.format("RAMP MODE %s", mode));
    }

    public Reply setRampRate(final double accel) throws DriverException {
        return sendCommand(String.format("RAMP RATE %g", accel));
    }

    public Reply setRampDist(final double dist) throws DriverException {
        return sendCommand(String.format("RAMP DIST %g", dist));
    }

    public Reply setRampTime(final double time) throws DriverException {
        return sendCommand(String.format("RAMP TIME %g", time));
    }

    public static enum PositioningMode {
        INC, ABS
    }

    public Reply setPositioningMode(final PositioningMode mode) throws DriverException {
        // Sends only the mode name, INC or ABS, as the whole command.
        return sendCommand(String.format("%s", mode));
    }

    /**
     * One axis and its target position for moveLinear; toString gives the "axis position" pair
     * placed in the command.
     */
    public static class Target {

        public final String axisName;
        public final double position;

        public Target(String axisName, double position) {
            this.axisName = axisName;
            this.position = position;
        }

        @Override
        public String toString() {
            return String.format("%s %g", axisName, position);
        }
    }

    /**
     * Lists each target, then the speed: moveLinear(10, new Target("X", 1.5), new Target("Y", 2))
     * sends "LINEAR X 1.50000 Y 2.00000 F 10.0000".
     */
    public Reply moveLinear(final double targetSpeed, final Target... targets) throws DriverException {
        String cmd = Arrays.stream(targets).map(Target::toString).collect(
            Collectors.joining(" ", "LINEAR ", String.format(" F %g", targetSpeed)));
        return sendCommand(cmd);
    }

}
