/*
 * Checks how Aerotech turns driver replies into Reply objects and what text its command methods
 * send. MockAscii answers as the simulated controller. ScriptedAscii returns fixed replies and
 * records every command, so the tests can force each reply prefix and compare the exact strings
 * sent. Both error-handling modes are covered, as are the number conversions that fall back when a
 * reply is missing or not numeric.
 */
package org.galvirio.ccs.subsystem.cablerotator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.junit.jupiter.api.Test;

/**
 * Jobs 19 and 20: Aerotech's replies and the text of its commands.
 */
class AerotechTest {

    @Test
    void sendCommandReadsTheSimulatorsReplies() throws DriverException {
        // In THROW_EXCEPTIONS mode, a reply that is not a success ends sendCommand with a
        // CommandFailureException that carries the whole Reply.
        Aerotech aero = new Aerotech(new MockAscii(), Aerotech.ErrorHandling.THROW_EXCEPTIONS);
        Aerotech.Reply reply = aero.sendCommand("AXISSTATUS(THETA)");
        assertEquals(Aerotech.Status.SUCCESS, reply.status);
        // The reply "%3" loses its "%" prefix, so the text is "3" and asInt gives 3.
        // sendCommandRaw keeps the prefix.
        assertEquals(3, reply.asInt());
        assertEquals("%3", aero.sendCommandRaw("AXISSTATUS(THETA)"));

        // MockAscii knows only the THETA axis, so a PHI query comes back as an invalid command.
        // The exception's reply still holds the command text that was sent.
        Aerotech.CommandFailureException exc = assertThrows(Aerotech.CommandFailureException.class,
                () -> aero.sendCommand("AXISSTATUS(PHI)"));
        assertEquals(Aerotech.Status.INVALID_COMMAND, exc.reply.status);
        assertEquals("AXISSTATUS(PHI)", exc.reply.command);

        // LOG_ERRORS mode gives the same failing reply back instead of throwing.
        Aerotech logging = new Aerotech(new MockAscii(), Aerotech.ErrorHandling.LOG_ERRORS);
        assertEquals(Aerotech.Status.INVALID_COMMAND, logging.sendCommand("AXISSTATUS(PHI)").status);
    }

    @Test
    void eachReplyPrefixGivesItsStatus() throws DriverException {
        ScriptedAscii driver = new ScriptedAscii();
        Aerotech aero = new Aerotech(driver, Aerotech.ErrorHandling.LOG_ERRORS);
        // Each reply is paired with the status at the same index. "%" gives SUCCESS, "!" gives
        // INVALID_COMMAND, "#" gives COMMAND_FAULTED and "$" gives COMMAND_TIMEOUT. An empty
        // string or an unknown first character gives INVALID_PREFIX, and null gives
        // MISSING_REPOSNSE.
        String[] replies = {"%1.5", "!", "#7", "$", "", null, "?x"};
        Aerotech.Status[] expected = {Aerotech.Status.SUCCESS, Aerotech.Status.INVALID_COMMAND,
            Aerotech.Status.COMMAND_FAULTED, Aerotech.Status.COMMAND_TIMEOUT, Aerotech.Status.INVALID_PREFIX,
            Aerotech.Status.MISSING_REPOSNSE, Aerotech.Status.INVALID_PREFIX};
        for (int i = 0; i < replies.length; i++) {
            // No command is in the replies table, so otherwise is what every sendCommand gets
            // back, and it is reset before each call.
            driver.otherwise = replies[i];
            assertEquals(expected[i], aero.sendCommand("TASKSTATE(1)").status, "reply " + replies[i]);
        }
        // A known prefix is stripped, an unknown one stays in the text.
        driver.otherwise = "#7";
        assertEquals("7", aero.sendCommand("TASKSTATE(1)").text);
        driver.otherwise = "?x";
        assertEquals("?x", aero.sendCommand("TASKSTATE(1)").text);
    }

    @Test
    void repliesThatAreNotNumbersGiveNaNAndMaxValue() throws DriverException {
        // In LOG_ERRORS mode a missing reply comes back with no text at all.
        ScriptedAscii driver = new ScriptedAscii();
        driver.otherwise = null;
        Aerotech.Reply missing = new Aerotech(driver, Aerotech.ErrorHandling.LOG_ERRORS).sendCommand("PFBK(THETA)");
        // JUnit's double assertEquals treats NaN as equal to NaN, so this check can pass.
        assertEquals(Double.NaN, missing.asDouble());
        assertEquals(Integer.MAX_VALUE, missing.asInt());
        // Empty text and text that is not a number give the same fallbacks as a missing reply.
        for (String text : new String[] {"", "abc"}) {
            Aerotech.Reply reply = new Aerotech.Reply(Aerotech.Status.SUCCESS, text, "PFBK(THETA)");
            assertEquals(Double.NaN, reply.asDouble());
            assertEquals(Integer.MAX_VALUE, reply.asInt());
        }
        assertEquals(-2.5, new Aerotech.Reply(Aerotech.Status.SUCCESS, "-2.5", "PFBK(THETA)").asDouble());
    }

    @Test
    void commandCallsSendTheirText() throws DriverException {
        ScriptedAscii driver = new ScriptedAscii();
        // ScriptedAscii's default reply "%" is a success with empty text, so no call below throws
        // even in THROW_EXCEPTIONS mode, and the values read are ignored.
        Aerotech aero = new Aerotech(driver, Aerotech.ErrorHandling.THROW_EXCEPTIONS);
        aero.readAnalogInput("X", 2);
        aero.readDigitalInput("X", 0, 1);
        aero.writeDigitalOutput("X", 0, 1, true);
        aero.readCalibratedPosition("X");
        aero.readProgramPosition("X");
        aero.readRawPosition("X");
        aero.readAxisStatus("X");
        aero.readAxisFaults("X");
        aero.writeDglobal(1, 1234567.0);
        aero.readDglobal(1);
        aero.writeIglobal(32, 1);
        aero.readIglobal(33);
        aero.startProgram(1, "Move.bcx");
        aero.stopProgram(1);
        aero.readTaskState(1);
        aero.clearAxisFaults("X", "Y");
        aero.homeAxes("X");
        aero.enableAxes("X", "Y");
        aero.disableAxes("X");
        aero.abortAxes("X");
        aero.clearAllFaults();
        aero.readPlaneStatus(0);
        aero.setPlane(1);
        aero.setWaitMode(Aerotech.WaitMode.NOWAIT);
        aero.setRampMode(Aerotech.RampMode.TIME);
        aero.setRampRate(2);
        aero.setRampDist(1);
        aero.setRampTime(0.5);
        aero.setPositioningMode(Aerotech.PositioningMode.INC);
        aero.moveLinear(2, new Aerotech.Target("X", 10), new Aerotech.Target("Y", 5));
        // The list must match the calls above in order. Doubles are written with six significant
        // digits: 1234567.0 becomes "1.23457e+06", 0.5 becomes "0.500000" and 2 becomes "2.00000".
        // Integers are written plainly. AIN has a space after its comma but DIN does not.
        // moveLinear lists each target and then its speed after F.
        assertEquals(List.of("AIN(X, 2)", "DIN(X,0,1)", "DOUT X,0,1:1", "PFBKCAL(X)", "PFBKPROG(X)", "PFBK(X)",
                "AXISSTATUS(X)", "AXISFAULT(X)", "DGLOBAL(1)=1.23457e+06", "DGLOBAL(1)", "IGLOBAL(32)=1",
                "IGLOBAL(33)", "PROGRAM RUN 1,\"Move.bcx\"", "PROGRAM STOP 1", "TASKSTATE(1)", "FAULTACK X Y",
                "HOME X", "ENABLE X Y", "DISABLE X", "ABORT X", "ACKNOWLEDGEALL", "PLANESTATUS(0)", "PLANE 1",
                "WAIT MODE NOWAIT", "RAMP MODE TIME", "RAMP RATE 2.00000", "RAMP DIST 1.00000",
                "RAMP TIME 0.500000", "INC", "LINEAR X 10.0000 Y 5.00000 F 2.00000"), driver.sent);
    }
}
