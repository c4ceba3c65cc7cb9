package org.galvirio.ccs.bus.data;

/**
 * Stand-in for the framework's run mode: simulation when the system property runMode is
 * "simulation", else normal.
 */
public final class RunMode {

    private RunMode() {
    }

    public static boolean isSimulation() {
        return "simulation".equals(System.getProperty("runMode"));
    }
}
