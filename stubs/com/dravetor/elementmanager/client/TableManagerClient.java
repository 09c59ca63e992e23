/*
 * Stand-in for the table manager's client; see ElementStore.
 */
package com.dravetor.elementmanager.client;

import com.dravetor.prophet.core.element.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableManagerClient {
    private static final Logger logger = LoggerFactory.getLogger(TableManagerClient.class);
    private final ElementStore store;

    public TableManagerClient(String host, int port) {
        store = ElementStore.forManager("table", host, port);
    }

    public Table createTable(Table table, boolean overwrite, String charset) {
        logger.info("Create table, overwrite: {}, charset: {}", overwrite, charset);
        return store.create(table);
    }
}
