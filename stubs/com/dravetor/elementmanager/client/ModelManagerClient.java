/*
 * Stand-in for the model manager's client; see ElementStore.
 */
package com.dravetor.elementmanager.client;

import com.dravetor.prophet.core.element.Model;

public class ModelManagerClient {
    private final ElementStore store;

    public ModelManagerClient(String host, int port) {
        store = ElementStore.forManager("model", host, port);
    }

    /**
     * Null when no model has that id.
     */
    public Model getModel(Integer id) {
        return (Model) store.get(id);
    }

    public Model createModel(Model model) {
        return store.create(model);
    }

    public void updateModel(Model model) {
        store.update(model);
    }
}
