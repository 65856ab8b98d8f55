/*
 * Contract for deciding whether a configuration context holds acceptable settings.
 */
package com.vmware.o11n.config;

public interface IConfigurationValidation {
    boolean isConfigurationValid(IConfigurationContext context);
}
