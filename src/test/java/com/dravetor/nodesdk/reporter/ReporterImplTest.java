/*
 * Tests ReporterImpl against the records that TestCluster and the model store expose. One test
 * checks which node status each final JobStatus reports, and the others check how
 * updateSlotObjectValue creates or updates Model elements in a slot and rejects a plain Element.
 */
package com.dravetor.nodesdk.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.dravetor.elementmanager.client.ModelManagerClient;
import com.dravetor.nodesdk.TestCluster;
import com.dravetor.nodesdk.job.Job;
import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.prophet.core.dag.NodeResult;
import com.dravetor.prophet.core.dag.NodeStatus;
import com.dravetor.prophet.core.dag.SlotObject;
import com.dravetor.prophet.core.element.Element;
import com.dravetor.prophet.core.element.Model;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReporterImplTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh reporter.
     */
    private final ReporterImpl reporter = new ReporterImpl();

    private static class PlainJob extends Job {
    }

    /**
     * Uses a new job with dag 7 and a distinct node id for each call, so only this call's results
     * are read. Returns the status of the last result recorded, or null when none was.
     */
    private static NodeStatus reportedStatus(JobStatus jobStatus, int nodeId) throws Exception {
        Job job = new PlainJob();
        job.setDagId(7);
        job.setNodeId(nodeId);
        new ReporterImpl().reportNodeStatus(job, jobStatus);
        List<NodeResult> results = TestCluster.nodeResults(job);
        return results.isEmpty() ? null : results.get(results.size() - 1).getStatus();
    }

    @Test
    public void finishedStatusesMapToNodeStatuses() throws Exception {
        assertEquals(NodeStatus.TERMINATED, reportedStatus(JobStatus.KILLED, 701));
        assertEquals(NodeStatus.FAILED, reportedStatus(JobStatus.FAILED, 702));
        assertEquals(NodeStatus.SUCCEEDED, reportedStatus(JobStatus.SUCCEEDED, 703));
        // A job still RUNNING is expected to report no node status at all.
        assertEquals(null, reportedStatus(JobStatus.RUNNING, 704));
    }

    /**
     * Expects the known model to be updated in place and the unknown one, whose id the store never
     * handed out, to be created anew.
     */
    @Test
    public void knownModelIsUpdatedAndUnknownOneCreated() throws Exception {
        ModelManagerClient models = new ModelManagerClient("localhost", 8999);
        Model known = models.createModel(new Model());
        Model unknown = new Model();
        unknown.setId(99999);
        SlotObject slot = new SlotObject();
        slot.setValues(Arrays.<Element>asList(known, unknown));

        // 705 is the node id that the known model's stored copy must carry afterwards.
        reporter.updateSlotObjectValue(slot, 7, 705, 1);

        assertEquals(known.getId(), slot.getValues().get(0).getId());
        assertEquals(Integer.valueOf(705), models.getModel(known.getId()).getNodeId());
        Integer createdId = slot.getValues().get(1).getId();
        assertNotEquals(Integer.valueOf(99999), createdId);
        // The created model is stored as the very object that sits in the slot, now with its new
        // id.
        assertSame(unknown, models.getModel(createdId));
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so it escapes the handler and
     * fails the test if no exception comes.
     */
    @Test
    public void unsupportedElementTypeFailsTheReport() throws Exception {
        SlotObject slot = new SlotObject();
        slot.setValues(Arrays.asList(new Element()));
        try {
            reporter.updateSlotObjectValue(slot, 7, 706, 1);
            fail("a plain element is not supported");
        } catch (Exception e) {
            assertNotNull(e.getMessage());
        }
    }
}
