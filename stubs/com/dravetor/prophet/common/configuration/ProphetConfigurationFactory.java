/*
 * Stand-in for the platform's configuration factory: one shared ProphetConfiguration.
 */
package com.dravetor.prophet.common.configuration;

public class ProphetConfigurationFactory {
    private static final ProphetConfiguration CONFIG_CLIENT = new ProphetConfiguration();

    public static ProphetConfiguration getConfigClient() {
        return CONFIG_CLIENT;
    }
}
