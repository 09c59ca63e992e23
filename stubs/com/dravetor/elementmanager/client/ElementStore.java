/*
 * Stand-in for the element managers' storage. The element managers are the platform's servers and
 * are not rebuilt: this keeps, per manager and host:port, the elements it was sent by id, hands
 * out the ids and logs each call.
 */
package com.dravetor.elementmanager.client;

import com.dravetor.prophet.core.element.Element;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElementStore {
    private static final Logger logger = LoggerFactory.getLogger(ElementStore.class);
    private static final Map<String, ElementStore> STORES = new ConcurrentHashMap<>();

    private final String name;
    private final Map<Integer, Element> elements = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    private ElementStore(String name) {
        this.name = name;
    }

    public static ElementStore forManager(String manager, String host, int port) {
        return STORES.computeIfAbsent(String.format("%s manager %s:%d", manager, host, port), ElementStore::new);
    }

    public <T extends Element> T create(T element) {
        element.setId(nextId.getAndIncrement());
        elements.put(element.getId(), element);
        logger.info("[{}] created {}: {}", name, element.getId(), new Gson().toJson(element));
        return element;
    }

    public void update(Element element) {
        elements.put(element.getId(), element);
        logger.info("[{}] updated {}: {}", name, element.getId(), new Gson().toJson(element));
    }

    public Element get(Integer id) {
        return elements.get(id);
    }
}
