/*
 * Tests TrackerImpl with in-place strategies whose answers are scripted per poll. A shared helper
 * wires a local job and tracker together and waits for doTrackAsync to finish. The tests check how
 * strategy progress is mapped into the tracker's min–max range and never lowered, how long the
 * tracker waits after a failed poll, and which final status it ends with.
 */
package com.dravetor.nodesdk.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravetor.nodesdk.TestCluster;
import com.dravetor.nodesdk.executable.InPlaceExecutable;
import com.dravetor.nodesdk.job.Job;
import com.dravetor.nodesdk.job.JobId;
import com.dravetor.nodesdk.job.JobResource;
import com.dravetor.nodesdk.job.Platform;
import com.dravetor.nodesdk.tracker.trackingsettings.TrackingSettings;
import com.dravetor.nodesdk.tracker.trackingstrategy.InPlaceTrackingStrategy;
import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.prophet.core.dag.NodeResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.junit.Test;

public class TrackerImplTest {

    /**
     * executeInPlace does nothing; the scripted strategy alone decides the statuses the tracker
     * sees.
     */
    private static class LocalJob extends Job implements InPlaceExecutable {
        @Override
        public void executeInPlace() {
        }
    }

    /**
     * Reports the given statuses and progresses, one pair a poll.
     */
    private static class ScriptedStrategy extends InPlaceTrackingStrategy {
        /**
         * Consumed one per poll, with the last entry kept for every later poll.
         */
        private final Deque<JobStatus> statuses;
        private final Deque<Double> progresses;

        /**
         * Tracking is set local-only and given an empty JobResource, unlike the plain strategy in
         * the last test.
         */
        ScriptedStrategy(List<JobStatus> statuses, List<Double> progresses) {
            this.statuses = new ArrayDeque<>(statuses);
            this.progresses = new ArrayDeque<>(progresses);
            setTrackingSettings(new TrackingSettings());
            getTrackingSettings().setLocalOnly(true);
            setJobResource(new JobResource());
        }

        /**
         * Hands out statuses until one remains, then repeats it. For example, RUNNING, RUNNING,
         * SUCCEEDED gives RUNNING, RUNNING, then SUCCEEDED on every further poll.
         */
        @Override
        public JobStatus getStatus() {
            return statuses.size() > 1 ? statuses.poll() : statuses.peek();
        }

        /**
         * Once the list is empty, poll gives null and unboxing it throws a NullPointerException,
         * which makes that poll fail.
         */
        @Override
        public double getProgress() {
            return progresses.poll();
        }
    }

    /**
     * Sets dag 8 and a LOCAL JobId named after the node id, and links tracker and job both ways
     * before tracking. Waits on doTrackAsync().get() under threadsLeftBy, with 5 as its second
     * argument, which must give an empty list.
     */
    private static TrackerImpl track(InPlaceTrackingStrategy strategy, double min, double max, Job job) throws Exception {
        job.setDagId(8);
        job.setId(new JobId(Platform.LOCAL, "tracker-test-" + job.getNodeId()));
        TrackerImpl tracker = new TrackerImpl(strategy, min, max);
        job.setTracker(tracker);
        tracker.setJob(job);
        assertEquals(Collections.emptyList(), TestCluster.threadsLeftBy(() -> tracker.doTrackAsync().get(), 5));
        return tracker;
    }

    /**
     * With range 0.2–0.6, progress 0.5 maps to 0.2 + 0.5 × 0.4 = 0.4, reported as 40. The next
     * progress, 0.25, maps to 0.3, but the reported value stays at 40. SUCCEEDED then reports the
     * maximum, 60. The final status stays RUNNING because 0.6 is below 1.
     */
    @Test
    public void progressIsMappedIntoItsRangeNeverGoesDownAndSuccessBelowMaxStaysRunning() throws Exception {
        Job job = new LocalJob();
        job.setNodeId(801);
        ScriptedStrategy strategy = new ScriptedStrategy(
                Arrays.asList(JobStatus.RUNNING, JobStatus.RUNNING, JobStatus.SUCCEEDED), Arrays.asList(0.5, 0.25));

        TrackerImpl tracker = track(strategy, 0.2, 0.6, job);

        List<Integer> progresses = new ArrayList<>();
        for (NodeResult result : TestCluster.nodeResults(job)) {
            progresses.add(result.getProgress());
        }
        assertEquals(Arrays.asList(40, 40, 60), progresses);
        assertEquals(Double.valueOf(60), TestCluster.jobMetric(job).getProgress());
        assertEquals(JobStatus.RUNNING, tracker.getFinalStatus());
    }

    /**
     * The first poll fails, and the tracker must wait at least 2000 ms before the next poll, which
     * sees SUCCEEDED.
     */
    @Test
    public void failedPollWaitsTheIntervalBeforeTheNext() throws Exception {
        Job job = new LocalJob();
        job.setNodeId(803);
        // no progress to give: the poll while running fails
        ScriptedStrategy strategy = new ScriptedStrategy(
                Arrays.asList(JobStatus.RUNNING, JobStatus.SUCCEEDED), Collections.<Double>emptyList());
        long start = System.currentTimeMillis();

        TrackerImpl tracker = track(strategy, 0.0, 1.0, job);

        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals(JobStatus.SUCCEEDED, tracker.getFinalStatus());
    }

    /**
     * A plain strategy with only settings, no JobResource and no scripted answers, is expected to
     * make tracking end FAILED.
     */
    @Test
    public void failureWhileTrackingEndsFailed() throws Exception {
        Job job = new LocalJob();
        job.setNodeId(802);
        InPlaceTrackingStrategy strategy = new InPlaceTrackingStrategy();
        strategy.setTrackingSettings(new TrackingSettings());

        assertEquals(JobStatus.FAILED, track(strategy, 0.0, 1.0, job).getFinalStatus());
    }
}
