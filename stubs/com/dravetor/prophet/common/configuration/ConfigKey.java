/*
 * Stand-in for the platform's configuration keys: the ones this SDK reads by constant.
 */
package com.dravetor.prophet.common.configuration;

public enum ConfigKey {
    YarnDefaultQueue("common.yarn.default-queue");

    private final String longKey;

    ConfigKey(String longKey) {
        this.longKey = longKey;
    }

    public String getLongKey() {
        return longKey;
    }
}
