package org.galvirio.ccs.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the framework's agent properties: named values that clients of the agent read.
 */
public class AgentPropertiesService {

    private final Map<String, String> properties = new ConcurrentHashMap<>();

    public void setAgentProperty(final String name, final String value) {
        properties.put(name, value);
    }

    public String getAgentProperty(final String name) {
        return properties.get(name);
    }
}
