package org.galvirio.ccs.bus.data;

import java.io.Serializable;

/**
 * Stand-in for the framework's status-bus item: a key and the frame published under it.
 */
public class KeyValueData implements Serializable {

    private final String key;

    private final Object value;

    public KeyValueData(final String key, final Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
