/*
 * Keeps configuration values by string key in a thread-safe map that callers share through the
 * configuration interface.
 */
package com.vmware.o11n.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationContext implements IConfigurationContext {
    /**
     * A null key or value makes get and set throw NullPointerException.
     */
    private Map<String, Object> context = new ConcurrentHashMap<>();

    @Override
    public Object get(String configKey) {
        return context.get(configKey);
    }

    @Override
    public void set(String configKey, Object configValue) {
        context.put(configKey, configValue);
    }

    @Override
    public List<String> getKeys() {
        // Returns a snapshot copy of the keys, so editing the list leaves the map unchanged.
        List<String> keysList = new ArrayList<>();
        keysList.addAll(context.keySet());
        return keysList;
    }
}
