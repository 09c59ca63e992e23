/*
 * Exercises timeline service logging against the shared cluster. TimelineServiceLogger posts
 * events, and TimelineServiceClient reads them back as JSON under the app id unknown-app. A
 * per-test UUID in each message keeps tests and runs apart. Other tests cover the async post path
 * and its queue, multi-byte text, the vital log download, and the error codes for an oversized
 * body and a closed port. startCluster must run first, because the service address comes from the
 * cluster's configuration.
 */
package com.dravetor.nodesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravetor.nodesdk.logging.TimelineServiceConf;
import com.dravetor.nodesdk.logging.TimelineServiceLogger;
import com.dravetor.nodesdk.timelineservice.TimelineServiceClient;
import com.dravetor.nodesdk.util.LogUtils;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;
import com.dravetor.prophet.common.exception.ProphetErrorCode;
import com.dravetor.prophet.common.exception.ProphetException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.BeforeClass;
import org.junit.Test;

public class TimelineLoggingTest {
    private static TimelineServiceConf conf;

    @BeforeClass
    public static void startCluster() throws Exception {
        TestCluster.get();
        // The address key is read through the config client, which finds the cluster's properties
        // file through the system property that TestCluster.get sets.
        conf = new TimelineServiceConf(ProphetConfigurationFactory.getConfigClient()
                .get("common.yarn.timeline-service.webapp.address"));
    }

    /**
     * The events posted outside a container, whose message holds the token, in the server's order.
     */
    private static List<JsonObject> events(String token) throws Exception {
        List<JsonObject> events = new ArrayList<>();
        JsonArray all = new JsonParser().parse(new TimelineServiceClient(conf).getTimelineEventsAsJson("unknown-app"))
                .getAsJsonArray();
        for (JsonElement event : all) {
            // Every event is expected to carry a message string; an event without one would throw
            // here.
            if (event.getAsJsonObject().get("message").getAsString().contains(token)) {
                events.add(event.getAsJsonObject());
            }
        }
        return events;
    }

    private static ProphetErrorCode errorCodeOf(TimelineServiceClient client) throws Exception {
        try {
            client.getTimelineEventsAsJson("unknown-app");
            // fail throws an AssertionError, which is not a ProphetException and so is not caught
            // below; the return is never reached.
            fail("the read should fail");
            return null;
        } catch (ProphetException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void loggedEventsAreReadBackWithLevelMessageAndCaller() throws Exception {
        String token = UUID.randomUUID().toString();
        TimelineServiceLogger logger = new TimelineServiceLogger(TimelineLoggingTest.class, true, conf);

        // The {} placeholder is filled with 42, so the stored message ends in 42.
        logger.info("info " + token + " {}", 42);
        logger.warn("warn " + token);
        // The first argument is an error code, so the stored message is prefixed with
        // ERRORCODE(E01):.
        logger.error("E01", "error " + token);

        List<JsonObject> events = events(token);
        assertEquals(3, events.size());
        List<String> messages = new ArrayList<>();
        for (JsonObject event : events) {
            messages.add(event.get("level").getAsString() + ": " + event.get("message").getAsString());
            // The caller fields must name this class and this test method, with a positive line
            // number.
            assertEquals(TimelineLoggingTest.class.getName(), event.get("className").getAsString());
            assertEquals("loggedEventsAreReadBackWithLevelMessageAndCaller", event.get("methodName").getAsString());
            assertTrue(event.get("lineNumber").getAsInt() > 0);
            assertTrue(event.get("timestamp").getAsLong() > 0);
        }
        List<String> logged = new ArrayList<>();
        logged.add("INFO: info " + token + " 42");
        logged.add("WARN: warn " + token);
        logged.add("ERROR: ERRORCODE(E01): error " + token);
        // The server returns the events newest first, so the expected list is the logging order
        // reversed.
        Collections.reverse(logged);
        assertEquals(logged, messages);

        // The vital log is saved as unknown-app.vital.log in the given dir and holds the logged
        // text. After it is overwritten with kept, a second download into the same dir leaves that
        // text alone, so an existing file is not fetched again.
        File vitalLog = LogUtils.downloadVitalLog(Files.createTempDirectory("vital").toString(), "unknown-app");
        assertEquals("unknown-app.vital.log", vitalLog.getName());
        assertTrue(new String(Files.readAllBytes(vitalLog.toPath()), StandardCharsets.UTF_8).contains(token));
        Files.write(vitalLog.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        File again = LogUtils.downloadVitalLog(vitalLog.getParent(), "unknown-app");
        assertEquals("kept", new String(Files.readAllBytes(again.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void asyncPostArrives() throws Exception {
        String token = UUID.randomUUID().toString();
        new TimelineServiceClient(conf).postTimelineEventsAsync(
                Collections.<String, Object>singletonMap("message", "async " + token));
        // Polls up to 100 times, 100 ms apart, about ten seconds, for the async post to appear;
        // then exactly one must be there.
        for (int i = 0; i < 100 && events(token).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, events(token).size());
    }

    /**
     * The five-minute timeout fails the test if a post blocks or the failures stop arriving.
     */
    @Test(timeout = 300000)
    public void moreAsyncPostsThanTheQueueHoldsAreTaken() throws Exception {
        // No address: each post fails at once and logs one error, which is counted here, not shown.
        TimelineServiceClient client = new TimelineServiceClient(new TimelineServiceConf(null));
        AtomicInteger failed = new AtomicInteger();
        // Counts ERROR events on TimelineServiceClient's log4j logger; each failed post logs one.
        AppenderSkeleton counter = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                if (event.getLevel() == Level.ERROR) {
                    failed.incrementAndGet();
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(TimelineServiceClient.class);
        log.addAppender(counter);
        // Turning additivity off keeps the 10001 errors out of the root appenders, and the finally
        // restores both settings.
        log.setAdditivity(false);
        try {
            // as many as the queue holds, then one more once all are done
            for (int i = 0; i <= 10000; i++) {
                // Before post i, waits until at least i − 100 posts have failed: post 500 waits
                // for 400. Fewer than about 100 are pending at any time, and the final post, i =
                // 10000, waits for all 10000.
                while (failed.get() < i - (i < 10000 ? 100 : 0)) {
                    Thread.sleep(10);
                }
                client.postTimelineEventsAsync(Collections.<String, Object>singletonMap("message", "post " + i));
            }
        } finally {
            log.removeAppender(counter);
            log.setAdditivity(true);
        }
    }

    @Test
    public void multiByteCharactersAreReadBackWhole() throws Exception {
        String token = UUID.randomUUID().toString();
        StringBuilder message = new StringBuilder("text " + token + " ");
        // 5000 pairs of a two-byte and a three-byte UTF-8 character add 25,000 bytes after the
        // token. The message must come back equal, neither cut nor mangled.
        for (int i = 0; i < 5000; i++) {
            message.append("é€");
        }

        new TimelineServiceLogger(TimelineLoggingTest.class, true, conf).info(message.toString());

        assertTrue("read back whole", message.toString().equals(events(token).get(0).get("message").getAsString()));
    }

    @Test
    public void oversizedBodyAndUnreachableServerFail() throws Exception {
        // Logs one event so the read has a non-empty body that goes past the 10-byte limit.
        new TimelineServiceLogger(TimelineLoggingTest.class, true, conf).info("some event");
        TimelineServiceClient small = new TimelineServiceClient(conf);
        small.setLogSizeLimit(10L);
        assertEquals(ProphetErrorCode.LOG_SIZE_EXCEED_LIMIT, errorCodeOf(small));

        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(ProphetErrorCode.FAILED_TO_CONNECT_TO_TIMELINE_SERVER,
                errorCodeOf(new TimelineServiceClient(new TimelineServiceConf("localhost:" + closedPort))));
    }
}
