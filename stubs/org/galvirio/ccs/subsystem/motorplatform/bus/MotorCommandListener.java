package org.galvirio.ccs.subsystem.motorplatform.bus;

/**
 * Stand-in for the motor platform's MotorCommandListener mark; nothing calls through it.
 */
public interface MotorCommandListener {
}
