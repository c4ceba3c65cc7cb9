package org.galvirio.ccs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.services.alert.AlertService;

/**
 * Stand-in for the framework's agent: its services and its status bus.
 */
public class Subsystem {

    private final String name;

    private final List<Object> services = List.of(new AgentPropertiesService(),
            new DataProviderDictionaryService(), new AgentPeriodicTaskService(), new AlertService());

    private final List<KeyValueData> published = new CopyOnWriteArrayList<>();

    public Subsystem(final String name, final AgentInfo.AgentType type) {
        this.name = name;
    }

    public <T> T getAgentService(final Class<T> type) {
        return services.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    public void publishSubsystemDataOnStatusBus(final KeyValueData data) {
        published.add(data);
    }

    /**
     * What was published, oldest first.
     */
    public List<KeyValueData> getPublishedData() {
        return published;
    }
}
