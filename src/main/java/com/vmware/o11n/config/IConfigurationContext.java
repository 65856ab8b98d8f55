/*
 * Contract for a configuration store that holds arbitrary objects by string key.
 */
package com.vmware.o11n.config;

import java.util.List;

public interface IConfigurationContext {
    Object get(String configKey);

    void set(String configKey, Object configValue);

    List<String> getKeys();
}
