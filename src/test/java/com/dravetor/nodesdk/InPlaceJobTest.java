/*
 * Runs SquaresNode end to end through the in-place launcher, tracker and reporter on the shared
 * cluster. It then checks the job metric and node result held by the node master, and the output
 * table registered in the element manager.
 */
package com.dravetor.nodesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dravetor.elementmanager.client.ElementStore;
import com.dravetor.nodesdk.job.Platform;
import com.dravetor.nodesdk.launcher.InPlaceLauncher;
import com.dravetor.nodesdk.playground.SquaresNode;
import com.dravetor.nodesdk.tracker.trackingsettings.TrackingSettings;
import com.dravetor.nodesdk.tracker.trackingstrategy.InPlaceTrackingStrategy;
import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.prophet.common.contract.JobMetric;
import com.dravetor.prophet.core.dag.NodeStatus;
import com.dravetor.prophet.core.dag.SlotObjectStatus;
import com.dravetor.prophet.core.element.Table;

import java.util.Collections;

import org.junit.Test;

public class InPlaceJobTest {

    @Test
    public void inPlaceNodeIsLaunchedTrackedAndReported() throws Exception {
        SquaresNode node = new SquaresNode();
        node.setLauncher(new InPlaceLauncher());
        TrackingSettings settings = new TrackingSettings();
        // Local-only settings go on an InPlaceTrackingStrategy, which SquaresNode casts to and
        // fills in itself.
        settings.setLocalOnly(true);
        InPlaceTrackingStrategy strategy = new InPlaceTrackingStrategy();
        strategy.setTrackingSettings(settings);

        // Fails if launching, tracking or reporting leaves a non-daemon thread alive five seconds
        // after they return.
        assertEquals(Collections.emptyList(), TestCluster.threadsLeftBy(() -> {
            TestCluster.launchTrackReport(node, strategy);
            return null;
        }, 5));

        JobMetric metric = TestCluster.jobMetric(node);
        assertEquals(Integer.valueOf(Platform.LOCAL.getValue()), metric.getPlatform());
        // SquaresNode sets progress 1.0, and the metric holds it as 100.
        assertEquals(Double.valueOf(100), metric.getProgress());
        assertEquals(Integer.valueOf(JobStatus.SUCCEEDED.getValue()), metric.getStatus());
        assertEquals("playground-squares", metric.getName());
        assertEquals(NodeStatus.SUCCEEDED, TestCluster.lastNodeStatus(node));

        assertEquals(SlotObjectStatus.READY, node.getOutputSlotObjects().get(0).getStatus());
        // After reporting, the slot's table has no URL; the full table is read from the element
        // manager by its id. It carries the node id and both schema terms.
        Table light = (Table) node.getOutputSlotObjects().get(0).getValues().get(0);
        assertNull(light.getUrl());
        Table registered = (Table) ElementStore.forManager("table", "localhost", 8999).get(light.getId());
        assertEquals(node.getNodeId(), registered.getNodeId());
        assertEquals(2, registered.getSchema().size());
    }
}
