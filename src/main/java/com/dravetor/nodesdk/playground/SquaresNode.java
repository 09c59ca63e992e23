/*
 * Runs as an in-place job. It marks the tracking strategy as running, writes a five-row CSV to a
 * temp file, and describes that file as a table with two int columns. It then hands the table out
 * as the single output slot object and marks the job done. Progress, times and status all come
 * from this method, so the order of the strategy calls is the job's whole lifecycle.
 */
package com.dravetor.nodesdk.playground;

import com.dravetor.nodesdk.annotation.NodeService;
import com.dravetor.nodesdk.executable.InPlaceExecutable;
import com.dravetor.nodesdk.job.Job;
import com.dravetor.nodesdk.tracker.trackingstrategy.InPlaceTrackingStrategy;
import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.prophet.core.dag.SlotObject;
import com.dravetor.prophet.core.element.Element;
import com.dravetor.prophet.core.element.Table;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An in-place node: writes the squares of 1 to 5 as a CSV table and outputs that table.
 */
@NodeService(key = "playground-squares")
public class SquaresNode extends Job implements InPlaceExecutable {

    @Override
    public void executeInPlace() throws Exception {
        // The cast holds only when the tracker was built with an InPlaceTrackingStrategy, as
        // InPlaceJobTest does; any other strategy throws ClassCastException here.
        InPlaceTrackingStrategy strategy = (InPlaceTrackingStrategy) getTracker().getTrackingStrategy();
        strategy.setApplicationName("playground-squares");
        strategy.setStartTime(System.currentTimeMillis());
        strategy.setStatus(JobStatus.RUNNING);

        // The rows run from 1,1 to 5,25 under the header n,square.
        File csv = File.createTempFile("squares", ".csv");
        try (PrintWriter writer = new PrintWriter(csv, "utf-8")) {
            writer.println("n,square");
            for (int n = 1; n <= 5; n++) {
                writer.println(n + "," + n * n);
            }
        }
        // There are two terms, both typed int, in the same order as the CSV columns.
        List<Table.SchemaTerm> schema = new ArrayList<>();
        for (String column : new String[]{"n", "square"}) {
            Table.SchemaTerm term = new Table.SchemaTerm();
            term.setName(column);
            term.setType("int");
            schema.add(term);
        }
        Table table = new Table();
        table.setSchema(schema);
        // The table points at the CSV by its file: URI rather than a bare path.
        table.setUrl(csv.toURI().toString());
        SlotObject output = new SlotObject();
        output.setValues(Collections.<Element>singletonList(table));
        setOutputSlotObjects(Collections.singletonList(output));

        // Progress 1.0 is set before the finish time and SUCCEEDED; InPlaceJobTest reads it back
        // from the metric as 100.
        strategy.setProgress(1.0);
        strategy.setFinishTime(System.currentTimeMillis());
        strategy.setStatus(JobStatus.SUCCEEDED);
    }
}
