package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * Stand-in for the motor platform's DisableAllAxes command; it carries no arguments.
 */
public class DisableAllAxes implements Serializable {
}
