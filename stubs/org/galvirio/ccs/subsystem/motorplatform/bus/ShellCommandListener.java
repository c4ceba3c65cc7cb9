package org.galvirio.ccs.subsystem.motorplatform.bus;

/**
 * Stand-in for the motor platform's ShellCommandListener mark; nothing calls through it.
 */
public interface ShellCommandListener {
}
