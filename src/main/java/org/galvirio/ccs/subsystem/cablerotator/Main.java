/*
 * Builds the agent tree, with Commands at the root, a Controller under it and an Axis under the
 * Controller. It loads the settings from the classpath, starts the agent with them and then reads
 * console commands from standard input until "exit" or the end of input. start and settings are
 * public, and the test helper Agents calls both to build the same tree with changed settings.
 */
package org.galvirio.ccs.subsystem.cablerotator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Starts the subsystem: builds the agent's tree, applies the settings, runs the life cycle and
 * then the console on standard input. -DrunMode=simulation talks to MockAscii instead of the
 * controller.
 */
public final class Main {

    private static final Logger LOG = Logger.getLogger(Main.class.getName());

    private Main() {
    }

    /**
     * Builds Commands as the agent, with a Controller child and an Axis child of the Controller,
     * starts it with the given settings and hands it back.
     */
    public static Commands start(final Properties settings) throws ReflectiveOperationException {
        Commands agent = new Commands();
        Controller controller = new Controller();
        // The Controller is added before the Axis, so it is already in the tree when the Axis is
        // hung under it. The names "controller" and "axis" are the prefixes of the setting keys,
        // as in axis.axisName.
        agent.addChild(agent, "controller", controller);
        agent.addChild(controller, "axis", new Axis());
        agent.startAgent(settings);
        return agent;
    }

    /**
     * The settings shipped in cablerotator.properties.
     */
    public static Properties settings() throws IOException {
        Properties settings = new Properties();
        // If the resource is not on the classpath, getResourceAsStream gives null and
        // Properties.load then throws a NullPointerException, so a missing file stops start-up
        // here.
        try (InputStream in = Main.class.getResourceAsStream("/cablerotator.properties")) {
            settings.load(in);
        }
        return settings;
    }

    public static void main(final String[] args) throws IOException, ReflectiveOperationException {
        Commands agent = start(settings());
        LOG.info("Cable rotator started. Type a command, or exit.");
        // This call blocks. After "exit" or the end of standard input, clearFaults and any later
        // lines are never run.
        agent.runConsole(new BufferedReader(new InputStreamReader(System.in)), System.out);
    }
}
