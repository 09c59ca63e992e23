/*
 * Stand-in for the report manager's client; see ElementStore.
 */
package com.dravetor.elementmanager.client;

import com.dravetor.prophet.core.element.Report;

public class ReportManagerClient {
    private final ElementStore store;

    public ReportManagerClient(String host, int port) {
        store = ElementStore.forManager("report", host, port);
    }

    public Report createReport(Report report) {
        return store.create(report);
    }
}
