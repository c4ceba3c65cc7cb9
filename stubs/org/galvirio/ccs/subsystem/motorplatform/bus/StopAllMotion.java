package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Stand-in for the motor platform's StopAllMotion command; it carries no arguments.
 */
public class StopAllMotion implements Serializable {
}
