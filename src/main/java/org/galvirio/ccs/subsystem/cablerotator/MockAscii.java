/*
 * Simulates a motion controller over an ASCII link. read(String) matches each command's text and
 * answers from in-memory axis, task, plane and global-variable state, while the open,
 * configuration and byte-level methods do nothing or throw. Move and home commands record a future
 * stop instant, and each command read first checks it, so a simulated motion ends once that time
 * has passed. Replies start with "%", followed by any queried value, or are "!" for axis queries
 * that do not name THETA. Move reads its axis, target and duration from double globals that
 * earlier DGLOBAL writes set.
 */
package org.galvirio.ccs.subsystem.cablerotator;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.drivers.ascii.Ascii;
import org.galvirio.ccs.drivers.commons.DriverConstants;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Simulated ASCII connection that answers controller commands from an in-memory state.
 */
public class MockAscii extends Ascii {

    /**
     * Values reported by PLANESTATUS, AXISSTATUS, AXISFAULT and TASKSTATE; stop, abort and the end
     * of a timed motion restore the starting values set here.
     */
    private int planeStatus = 0;
    private int thetaStatus = 3;
    private int thetaFault = 0;
    /**
     * Reported by PFBK(THETA); a move on axis 0 sets it straight to the target instead of stepping
     * toward it.
     */
    private double thetaPos = 0.0d;
    private int taskStatus = 0;
    /**
     * Instant at which the pending simulated motion ends, or null when no motion is pending.
     */
    private Instant stopTime = null;
    /**
     * Double globals by index: a move reads index 0 as its axis, index 1 as its target and index 4
     * to scale its duration. Indices never written read as 0.
     */
    private final Map<Integer, Double> dglobal = new HashMap<>();
    /**
     * Integer globals by index; a home reads index 33 as its axis.
     */
    private final Map<Integer, Integer> iglobal = new HashMap<>();
    private static final Logger LOG = Logger.getLogger(MockAscii.class.getName());

    @Override
    public synchronized void setTimeout(int time) throws DriverException {

    }

    @Override
    public void setTimeout(double time) throws DriverException {
    }

    public void setTerminator(Terminator term) {
    }

    public void setCommandTerm(Terminator term) {
    }

    public void setResponseTerm(Terminator term) {
    }

    public synchronized void flush() throws DriverException {
    }

    /**
     * The byte-level read and write methods are not simulated; only the string-based read(String)
     * answers commands.
     */
    public int readBytes(byte[] buff, int offset, int leng) throws DriverException {
        throw new UnsupportedOperationException("Not implemented");
    }

    public int readBytes(byte[] buff, int offset) throws DriverException {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void writeBytes(byte[] command, int offset, int leng) throws DriverException {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void writeBytes(byte[] command) throws DriverException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public synchronized String read(String command) throws DriverException {
        // Applied before matching, so a motion whose stop time has passed already reads as
        // finished in this reply.
        updateStatus();
        if (command.startsWith("DGLOBAL")) {
            return doDglobal(command);
        }
        if (command.startsWith("IGLOBAL")) {
            return doIglobal(command);
        }
        if (command.startsWith("AXISSTATUS")) {
            return doAxisStatus(command);
        }
        if (command.startsWith("AXISFAULT")) {
            return doAxisFault(command);
        }
        if (command.startsWith("TASKSTATE")) {
            return doTaskStatus(command);
        }
        // These two are found anywhere in the command text rather than as a prefix. Checks run in
        // order, so the first match wins.
        if (command.contains("Move.bcx")) {
            return doMove(command);
        }
        if (command.contains("HomeAsync.bcx")) {
            return doHome(command);
        }
        if (command.startsWith("PROGRAM STOP")) {
            return doStop(command);
        }
        if (command.startsWith("ABORT")) {
            return doAbort(command);
        }
        if (command.startsWith("PLANESTATUS")) {
            return doPlaneStatus(command);
        }
        if (command.startsWith("PFBK")) {
            return doPositionQuery(command);
        }
        // Any unrecognised command is logged and answered with "%0".
        LOG.info(command);
        return "%0";
    }

    public synchronized String read() throws DriverException {
        LOG.info("Read()");
        return "%0";
    }

    public synchronized void write(String command) throws DriverException {
        LOG.info("Write(): " + command);
    }

    @Override
    public boolean closeSilent() {
        return true;
    }

    public synchronized void close() throws DriverException {
    }

    public void openFtdi(String serialNo, int baudRate) throws DriverException {
    }

    public void openFtdi(String serialNo, int baudRate, int dataChar) throws DriverException {
    }

    public void openSerial(String devcName, int baudRate) throws DriverException {
    }

    public void openSerial(String devcName, int baudRate, int dataChar) throws DriverException {
    }

    @Override
    public void openNet(String host, int port) throws DriverException {
    }

    public void open(DriverConstants.ConnType type, String ident, int parm) throws DriverException {
    }

    public synchronized void open(DriverConstants.ConnType type, String ident, int parm1, int parm2) throws DriverException {
    }

    private static class ParsedGlobal {

        public final int index;
        public final String value;

        /**
         * For "DGLOBAL(4)=2.5", index is 4 and value is "2.5"; for "DGLOBAL(4)", value stays null,
         * which marks a read. A command without parentheses makes substring throw, and a
         * non-numeric index makes Integer.valueOf throw.
         */
        ParsedGlobal(final String command) {
            LOG.info(command);
            int eqpos = command.indexOf("=");
            int lpos = command.indexOf("(");
            int rpos = command.indexOf(")");
            index = Integer.valueOf(command.substring(lpos + 1, rpos));
            if (eqpos > 0) {
                value = command.substring(eqpos + 1);
            } else {
                value = null;
            }
        }

    }

    private void updateStatus() {
        // Once the stop time passes, this resets the task, plane and theta status, clears the stop
        // time and sets global 0 back to 0.
        if (stopTime != null && Instant.now().isAfter(stopTime)) {
            stopTime = null;
            taskStatus = 0;
            planeStatus = 0;
            thetaStatus = 3;
            dglobal.put(0, 0d);
        }
    }

    /**
     * A write stores the parsed number and replies "%" alone; a read replies "%" plus the stored
     * value, or "%0.0" if the index was never set.
     */
    private String doDglobal(final String command) {
        ParsedGlobal pg = new ParsedGlobal(command);
        if (pg.value != null) {
            dglobal.put(pg.index, Double.valueOf(pg.value));
            return "%";
        }
        return "%" + getDglobal(pg.index);
    }

    private Double getDglobal(final int index) {
        Double result = dglobal.get(index);
        if (result == null) {
            result = 0d;
        }
        return result;
    }

    private String doIglobal(final String command) {
        ParsedGlobal pg = new ParsedGlobal(command);
        if (pg.value != null) {
            iglobal.put(pg.index, Integer.valueOf(pg.value));
            return "%";
        }
        return "%" + getIglobal(pg.index);
    }

    private Integer getIglobal(final int index) {
        Integer result = iglobal.get(index);
        if (result == null) {
            result = 0;
        }
        return result;
    }

    private String doAxisStatus(final String command) {
        LOG.info(command);
        if (command.contains("(THETA)")) {
            return "%" + thetaStatus;
        } else {
            return "!";
        }
    }

    private String doAxisFault(final String command) {
        LOG.info(command);
        if (command.contains("(THETA)")) {
            return "%" + thetaFault;
        } else {
            return "!";
        }
    }

    private String doPlaneStatus(final String command) {
        LOG.info(command);
        return "%" + planeStatus;
    }

    private String doTaskStatus(final String command) {
        LOG.info(command);
        return "%" + taskStatus;
    }

    /**
     * Stop and abort apply the same reset as a finished motion, but at once, and cancel any
     * pending stop time.
     */
    private String doStop(final String command) {
        LOG.info(command);
        stopTime = null;
        thetaStatus = 3;
        planeStatus = 0;
        taskStatus = 0;
        dglobal.put(0, 0d);
        return "%";
    }

    private String doAbort(final String command) {
        LOG.info(command);
        stopTime = null;
        thetaStatus = 3;
        planeStatus = 0;
        taskStatus = 0;
        dglobal.put(0, 0d);
        return "%";
    }

    private String doMove(final String command) {
        LOG.info(command);
        int axisNum = getDglobal(0).intValue();
        // Duration is 800 ms per unit of global 4, capped at 10 s: a value of 5 gives 4000 ms, and
        // a value of 20 gives 16000, which is capped to 10000. The cast drops any fraction of a
        // millisecond.
        long moveMillis = (long) Math.min(10000.0d, 800.0d * getDglobal(4));
        double newPos = getDglobal(1);
        // Only axis 0 is simulated; a move naming any other axis replies "%" and changes nothing.
        if (axisNum == 0) {
            stopTime = Instant.now().plusMillis(moveMillis);
            taskStatus = 3;
            // Sets bit 0x0008 on top of the current status; it stays set until updateStatus, stop
            // or abort resets thetaStatus to 3.
            thetaStatus |= 0x0008;
            thetaPos = newPos;
        }
        return "%";
    }

    private String doHome(final String command) {
        LOG.info(command);
        // taskStatus becomes 3 for any axis, but only axis 0 gets a stop time, so for other axes
        // it stays 3 until a stop or abort.
        int axisNum = getIglobal(33);
        taskStatus = 3;
        if (axisNum == 0) {
            thetaStatus |= 0x0008;
            stopTime = Instant.now().plusSeconds(10);
        }
        return "%";
    }

    private String doPositionQuery(final String command) {
        LOG.info(command);
        if (command.contains("(THETA)")) {
            // Replies with the last move target for axis 0, formatted by Java's double-to-string
            // conversion, e.g. "%12.5".
            return "%" + thetaPos;
        }
        return "!";
    }

}
