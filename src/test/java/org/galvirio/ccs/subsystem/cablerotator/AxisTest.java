/*
 * Tests the Axis taken from an agent started in simulation, so it carries the shipped settings,
 * including the axis name THETA. Each check passes in an Aerotech over ScriptedAscii, so the
 * status words, fault words and globals the Axis reads come from the replies table. The tests
 * cover bit decoding, the move and homing timeouts, and the completion codes.
 */
package org.galvirio.ccs.subsystem.cablerotator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.galvirio.ccs.subsystem.motorplatform.bus.AxisStatus;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 21: the Axis of the started tree, reading scripted controller words.
 */
class AxisTest {

    private final ScriptedAscii driver = new ScriptedAscii();

    /**
     * The Axis methods take the Aerotech as an argument, so these tests use their own scripted one
     * rather than the agent's controller.
     */
    private final Aerotech aero = new Aerotech(driver, Aerotech.ErrorHandling.THROW_EXCEPTIONS);

    private Commands agent;

    private Axis axis;

    @BeforeEach
    void start() throws Exception {
        agent = Agents.start(true);
        axis = agent.getComponent(Axis.class);
    }

    @AfterEach
    void stop() {
        // Each test starts a new agent, so the one from the previous test is shut down here.
        agent.shutdownAgent();
    }

    @Test
    void statusDecodesTheStatusAndFaultWords() throws Exception {
        // Enabled, homing and the CW_EOT status bit; position error, hard EOT low and bit 13,
        // which has no fault name.
        driver.replies.put("AXISSTATUS(THETA)", "%" + (1 | 1 << 14 | 1 << 22));
        // The fault word is 1 + 8 + 8192 = 8201. Only the named bits 0 and 3 appear in getFaults,
        // yet bit 13 alone still makes hasFaults true.
        driver.replies.put("AXISFAULT(THETA)", "%" + (1 | 1 << 3 | 1 << 13));
        driver.replies.put("PFBKCAL(THETA)", "%12.5");
        AxisStatus status = axis.getStatus(aero);
        assertEquals(List.of(true, true, false, true, false), List.of(status.isEnabled(), status.isMoving(),
                status.isAtHome(), status.isAtLowLimit(), status.isAtHighLimit()));
        assertEquals(List.of("Position error", "Hard EOT low"), status.getFaults());
        assertEquals(12.5, status.getPosition());
        // The status word above has no bit 1, so the axis is not at home. "%2" sets only bit 1 and
        // reads as at home.
        assertFalse(axis.isAtHome(aero));
        assertFalse(axis.hasESTOP(aero));

        driver.replies.put("AXISSTATUS(THETA)", "%2");
        driver.replies.put("AXISFAULT(THETA)", "%" + (1 << 13));
        assertTrue(axis.isAtHome(aero));
        assertTrue(axis.hasFaults(aero));
        driver.replies.put("AXISFAULT(THETA)", "%" + (1 << 11));
        // Bit 11, 2048, is the only fault bit that hasESTOP reports here.
        assertTrue(axis.hasESTOP(aero));
        driver.replies.put("AXISFAULT(THETA)", "%0");
        assertFalse(axis.hasFaults(aero));
    }

    @Test
    void timeoutsFollowTheWorkedExamples() {
        // A relative move states its own duration, so its timeout is 1.2 × 5 s = 6000 ms.
        assertEquals(Duration.ofMillis(6000),
                axis.getRelativeMoveTimeout(new MoveAxisRelative("THETA", 10, Duration.ofSeconds(5))));
        // 70 to travel at speed 2 with a 1 s ramp: 1.2 x (2 + 34) s.
        assertEquals(Duration.ofMillis(43200), axis.getAbsoluteMoveTimeout(new MoveAxisAbsolute("THETA", 30, 2)));
        // With the shipped settings, the homing timeout is five minutes and does not depend on any
        // move.
        assertEquals(Duration.ofMinutes(5), axis.getHomingTimeout());
    }

    @Test
    void completionCodesComeFromDglobalZero() throws Exception {
        driver.replies.put("DGLOBAL(0)", "%2.7");
        // The reply 2.7 gives the code 2: the fraction is dropped, not rounded.
        assertEquals(2, axis.getMoveCompletionCode(aero));
        driver.replies.put("DGLOBAL(0)", "%");
        // The empty reply "%" gives 0 here, not the Integer.MAX_VALUE that asInt returns. Homing
        // reads the same DGLOBAL(0) and also gives 0.
        assertEquals(0, axis.getMoveCompletionCode(aero));
        assertEquals(0, axis.getHomingCompletionCode(aero));
    }
}
