package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Stand-in for the motor platform's SendControllerStatus command; it carries no arguments.
 */
public class SendControllerStatus implements Serializable {
}
