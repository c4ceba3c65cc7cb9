package org.galvirio.ccs.services;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the framework's data dictionary: the classes of the frames the agent publishes.
 */
public class DataProviderDictionaryService {

    private final Set<Class<?>> registered = new CopyOnWriteArraySet<>();

    public void registerClass(final Class<?> type) {
        registered.add(type);
    }

    public boolean isRegistered(final Class<?> type) {
        return registered.contains(type);
    }
}
