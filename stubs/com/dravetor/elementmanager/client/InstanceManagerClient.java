/*
 * Stand-in for the instance manager's client; see ElementStore.
 */
package com.dravetor.elementmanager.client;

import com.dravetor.prophet.core.element.Instance;

public class InstanceManagerClient {
    private final ElementStore store;

    public InstanceManagerClient(String host, int port) {
        store = ElementStore.forManager("instance", host, port);
    }

    public Instance createInstance(Instance instance) {
        return store.create(instance);
    }
}
