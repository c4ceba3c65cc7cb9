package org.galvirio.ccs.bus.data;

/**
 * Stand-in for the framework's agent description; only the agent type is used.
 */
public class AgentInfo {

    public enum AgentType {
        WORKER
    }
}
