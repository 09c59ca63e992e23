/*
 * Static factories that build bare Table, Instance, Model and Report elements. Each sets only the
 * id and, for instances and reports, the label flag or report type; every other field keeps
 * whatever the no-argument constructor leaves.
 */
package com.dravetor.nodesdk.util;

import com.dravetor.prophet.core.element.Instance;
import com.dravetor.prophet.core.element.Model;
import com.dravetor.prophet.core.element.Report;
import com.dravetor.prophet.core.element.ReportType;
import com.dravetor.prophet.core.element.Table;

public class ElementUtils {
    public static Table createSimpleTable(int tableId) {
        Table table = new Table();
        table.setId(tableId);
        return table;
    }

    public static Instance createSimpleInstance(int instanceId, boolean hasLabel) {
        Instance instance = new Instance();
        instance.setId(instanceId);
        instance.setHasLabel(hasLabel);
        return instance;
    }

    public static Model createSimpleModel(int modelId) {
        Model model = new Model();
        model.setId(modelId);
        return model;
    }

    public static Report createSimpleReport(int reportId, ReportType reportType) {
        Report report = new Report();
        report.setId(reportId);
        report.setType(reportType);
        return report;
    }
}
