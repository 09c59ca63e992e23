package com.dravetor.nodesdk;

import com.dravetor.nodesdk.job.Job;
import com.dravetor.nodesdk.reporter.ReporterImpl;
import com.dravetor.nodesdk.tracker.TrackerImpl;
import com.dravetor.nodesdk.tracker.trackingstrategy.TrackingStrategy;
import com.dravetor.prophet.common.client.NodeMasterClient;
import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.contract.JobMetric;
import com.dravetor.prophet.core.dag.NodeResult;
import com.dravetor.prophet.core.dag.NodeStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import localcluster.LocalCluster;
import org.slf4j.MDC;

/**
 * One LocalCluster for all the tests of a run, and the host's part of running a node on it.
 */
public final class TestCluster {
    private static final AtomicInteger nextNodeId = new AtomicInteger(100);
    private static LocalCluster cluster;

    public static synchronized LocalCluster get() throws Exception {
        if (cluster == null) {
            cluster = new LocalCluster(new File("target/test-cluster"));
            cluster.start();
            System.setProperty(ProphetConfiguration.PATH_PROPERTY, cluster.getPropertiesFile().getPath());
            Runtime.getRuntime().addShutdownHook(new Thread(cluster::stop));
        }
        return cluster;
    }

    public static NodeMasterClient nodeMaster() {
        return NodeMasterClient.getNodeMaster("localhost", 8999);
    }

    /**
     * Launches, tracks and reports the job as the host does, under a fresh node id.
     */
    public static void launchTrackReport(Job job, TrackingStrategy strategy) throws Exception {
        job.setDagId(1);
        job.setNodeId(nextNodeId.incrementAndGet());
        job.setUserId(1);
        // The host names each request in the MDC; the SDK carries it onto its own threads.
        MDC.put("requestId", "request-" + job.getNodeId());
        job.setTracker(new TrackerImpl(strategy));
        job.setReporter(new ReporterImpl());
        job.launch();
        job.track();
        job.report();
    }

    public static JobMetric jobMetric(Job job) {
        for (JobMetric metric : nodeMaster().getJobMetrics().values()) {
            if (job.getId().toString().equals(metric.getJobId())) {
                return metric;
            }
        }
        return null;
    }

    public static List<NodeResult> nodeResults(Job job) {
        List<NodeResult> results = new ArrayList<>();
        for (NodeResult result : nodeMaster().getNodeResults()) {
            if (job.getNodeId().equals(result.getNodeId())) {
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Runs the task on a thread group of its own, then gives the threads, daemons aside, that the
     * task started there and that are still alive after waiting up to the given seconds.
     */
    public static List<Thread> threadsLeftBy(Callable<?> task, int seconds) throws Exception {
        ThreadGroup group = new ThreadGroup("task");
        FutureTask<?> run = new FutureTask<>(task);
        Thread runner = new Thread(group, run);
        runner.start();
        run.get();
        runner.join();
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        Thread[] threads = new Thread[group.activeCount() + 16];
        List<Thread> left = new ArrayList<>();
        for (int i = 0, n = group.enumerate(threads); i < n; i++) {
            if (!threads[i].isDaemon()) {
                threads[i].join(Math.max(1, deadline - System.currentTimeMillis()));
                if (threads[i].isAlive()) {
                    left.add(threads[i]);
                }
            }
        }
        return left;
    }

    public static NodeStatus lastNodeStatus(Job job) {
        List<NodeResult> results = nodeResults(job);
        return results.get(results.size() - 1).getStatus();
    }
}
