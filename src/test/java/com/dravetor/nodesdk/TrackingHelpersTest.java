/*
 * Tests progress and log helpers on the shared cluster. SparkProgressHelper reads a stub Spark UI
 * served by an in-process HttpServer whose reply moves one step per request. Meanwhile a real pico
 * app sleeps on YARN, so the app counts as running. Once the app succeeds, progress must be one,
 * and FinalLogDumper must dump its logs without leaving threads behind. PicoProgressHelper reads
 * the latest record appended to a local accumulator file.
 */
package com.dravetor.nodesdk;

import static org.junit.Assert.assertEquals;

import com.dravetor.nodesdk.launcher.PicoYarnLauncher;
import com.dravetor.nodesdk.tracker.logdumper.FinalLogDumper;
import com.dravetor.nodesdk.tracker.progresshelper.PicoProgressHelper;
import com.dravetor.nodesdk.tracker.progresshelper.SparkProgressHelper;
import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.nodesdk.util.YarnUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;

public class TrackingHelpersTest {
    /**
     * The Spark jobs at each request, the last one from then on.
     */
    private static final String[] SPARK_JOBS = {
        "[{\"numTasks\":6,\"numCompletedTasks\":1,\"numFailedTasks\":1,\"stageIds\":[1,2]},"
            + "{\"numTasks\":4,\"numCompletedTasks\":0,\"numFailedTasks\":0,\"stageIds\":[2]}]",
        "[{\"numTasks\":6,\"numCompletedTasks\":5,\"numFailedTasks\":1,\"stageIds\":[1,2]},"
            + "{\"numTasks\":4,\"numCompletedTasks\":3,\"numFailedTasks\":0,\"stageIds\":[2]}]"};

    @BeforeClass
    public static void startCluster() throws Exception {
        TestCluster.get();
    }

    /**
     * Polls the YARN state up to 300 times, 200 ms apart, about a minute, then asserts the state
     * was reached.
     */
    private static void waitFor(ApplicationId appId, JobStatus status) throws Exception {
        for (int i = 0; i < 300 && YarnUtils.getStatus(appId) != status; i++) {
            Thread.sleep(200);
        }
        assertEquals(status, YarnUtils.getStatus(appId));
    }

    @Test
    public void sparkProgressIsStageWeightTimesTaskRatioWhileRunningThenOne() throws Exception {
        HttpServer sparkUi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger requests = new AtomicInteger();
        sparkUi.createContext("/jobs", exchange -> {
            // Request 0 gets the first reply and every later request gets the last, so the order
            // of the getProgress calls matters.
            String jobs = SPARK_JOBS[Math.min(requests.getAndIncrement(), SPARK_JOBS.length - 1)];
            byte[] body = jobs.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        sparkUi.start();
        String url = "http://127.0.0.1:" + sparkUi.getAddress().getPort() + "/jobs";
        try {
            String appId = new PicoYarnLauncher().launch(new YarnJobsTest.PicoNode("spark-progress", "sleep 8")).getId();
            ApplicationId applicationId = ConverterUtils.toApplicationId(appId);
            waitFor(applicationId, JobStatus.RUNNING);

            // stages {1, 2} of 4 give the weight 0.5; 1 of 10 tasks succeeded (the failed one is
            // not among them), then 8
            SparkProgressHelper helper = new SparkProgressHelper(appId, url, 4);
            // First request: 0.5 × 1/10 = 0.05. Second request: 0.5 × (5+3)/10 = 0.4.
            assertEquals(0.05, helper.getProgress(), 1e-9);
            assertEquals(0.4, helper.getProgress(), 1e-9);
            // With a stage count of 1, the two stage ids would give a weight above one; the test
            // expects it held at 0.95, times 8/10.
            assertEquals(0.95 * 0.8, new SparkProgressHelper(appId, url, 1).getProgress(), 1e-9);

            waitFor(applicationId, JobStatus.SUCCEEDED);
            // Once YARN reports success, a helper built without a stage count gives 1.0 whatever
            // the UI shows.
            assertEquals(1.0, new SparkProgressHelper(appId, url).getProgress(), 1e-9);

            CompletableFuture<Boolean> dumped = new CompletableFuture<>();
            // Puts a request id in the MDC, as the host does, before the dumper starts its
            // threads.
            MDC.put("requestId", "dump-" + appId);
            // The dump must end its non-daemon threads within 60 seconds of the call returning and
            // report true to the callback.
            assertEquals(Collections.emptyList(), TestCluster.threadsLeftBy(() -> {
                new FinalLogDumper(applicationId).doDumpAsyncWiithCallback(new FutureCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        dumped.complete(result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        dumped.completeExceptionally(t);
                    }
                });
                return null;
            }, 60));
            assertEquals(Boolean.TRUE, dumped.get(60, TimeUnit.SECONDS));
        } finally {
            sparkUi.stop(0);
        }
    }

    @Test
    public void picoProgressIsCappedAtOneAndZeroWithoutANumber() throws Exception {
        File accumulator = File.createTempFile("accumulator", ".json");
        PicoProgressHelper helper = new PicoProgressHelper(accumulator.toURI().toString());
        // Appended in turn: 1.3 is capped to 1.0, and a missing progress and a non-number both
        // give 0.0.
        String[] records = {"{\"landmark\":{\"accumulator\":{\"progress\":\"1.3\"}}}",
                "{\"landmark\":{\"accumulator\":{}}}", "{\"landmark\":{\"accumulator\":{\"progress\":\"n/a\"}}}"};
        double[] expected = {1.0, 0.0, 0.0};
        for (int i = 0; i < records.length; i++) {
            // APPEND keeps the earlier records, so the helper must read the last line, not the
            // first.
            Files.write(accumulator.toPath(), (records[i] + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);
            assertEquals(expected[i], helper.getProgress(), 1e-9);
        }
    }
}
