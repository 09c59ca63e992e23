/*
 * Sends event maps to a YARN timeline server as events of one entity, and reads them back as a
 * JSON list. A post may run on a shared cached thread pool, and each pending post's future waits
 * in a static bounded queue. A JVM shutdown hook drains that queue, waiting on each future so that
 * in-flight posts can finish before exit. Every post builds, starts and stops its own
 * TimelineClient, putting a domain and then one entity that holds one event. Reading fetches the
 * entity over the timeline REST path, capped at logSizeLimit bytes, and flattens each event's info
 * together with its timestamp.
 */
package com.dravetor.nodesdk.timelineservice;

import com.dravetor.nodesdk.logging.TimelineServiceConf;
import com.dravetor.prophet.common.exception.ProphetErrorCode;
import com.dravetor.prophet.common.exception.ProphetException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.timeline.TimelineDomain;
import org.apache.hadoop.yarn.api.records.timeline.TimelineEntity;
import org.apache.hadoop.yarn.api.records.timeline.TimelineEvent;
import org.apache.hadoop.yarn.api.records.timeline.TimelinePutResponse;
import org.apache.hadoop.yarn.client.api.TimelineClient;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.http.client.fluent.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineServiceClient {
    /**
     * Defaults used by the one-argument post. The entity type also builds the read path in
     * getTimelineEventsAsJson, so posts and reads meet on the same entity type.
     */
    private static String DEFAULT_ENTITY_TYPE = "prophet-log";
    private static String DEFAULT_EVENT_TYPE = "prophet-log-entry";
    private static String DEFAULT_ENTITY_ID = "unknown-app";
    private static String DEFAULT_DOMAIN = "prophet";
    private static Logger logger = LoggerFactory.getLogger(TimelineServiceClient.class);
    /**
     * Holds at most 10000 pending posts; once full, the add in postTimelineEventsAsync throws
     * IllegalStateException instead of blocking.
     */
    private static ArrayBlockingQueue<Future> eventSyncQueue = new ArrayBlockingQueue<>(10000);
    /**
     * Shared by all instances and by the shutdown hook, which submits its drain task here as well.
     */
    private static ExecutorService pool = Executors.newCachedThreadPool();

    static {
        // The hook runs the drain on the pool and waits at most 100 seconds for it. On timeout it
        // logs a warning, and any other failure is dropped without a log.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    logger.info("Shutdown hoot called");
                    // Taken before draining, so the log can compare the queue length at shutdown
                    // with how many posts were waited on.
                    int queueSize = eventSyncQueue.size();
                    Integer syncedEventCounts = pool.submit(new Callable<Integer>() {
                        @Override
                        public Integer call() {
                            Integer syncedEventCounts = 0;
                            try {
                                // Each get blocks until that post ends. The first exception stops
                                // the drain, so the count covers only the futures that completed
                                // before it.
                                while (!eventSyncQueue.isEmpty()) {
                                    Future future = eventSyncQueue.poll();
                                    future.get();
                                    syncedEventCounts += 1;
                                }
                            } catch (Exception ignored) {
                            }
                            return syncedEventCounts;
                        }
                    }).get(100, TimeUnit.SECONDS);
                    logger.info("Total events count is {}, has synced {}", queueSize, syncedEventCounts);
                } catch (TimeoutException e) {
                    logger.warn("Could not sync all events in 10 seconds");
                } catch (Exception ignored) {

                }
            }
        });
    }

    /**
     * Byte cap on a read response: 100 * 1024 = 102400 bytes unless changed through
     * setLogSizeLimit.
     */
    private Long logSizeLimit = 100 * 1024L;
    private TimelineServiceConf conf;


    public TimelineServiceClient(TimelineServiceConf conf) {
        this.conf = conf;
    }

    public void setLogSizeLimit(Long logSizeLimit) {
        this.logSizeLimit = logSizeLimit;
    }

    /**
     * Returns an initialized but not started client pointed at the configured web app address.
     * Callers must start and stop it, as postTimelineEventsSync does.
     */
    private TimelineClient getTimelineClient() throws Exception {
        TimelineClient client = TimelineClient.createTimelineClient();
        Configuration hadoopConf = new Configuration();
        hadoopConf.set("yarn.timeline-service.enabled", "true");
        hadoopConf.set("yarn.timeline-service.webapp.address", conf.getWebAppAddress());
        client.init(hadoopConf);
        return client;
    }


    /**
     * Returns at once. The post runs on the shared pool, and its future is kept so that the
     * shutdown hook can wait for it.
     */
    public void postTimelineEventsAsync(final Map<String, Object> events) {
        logger.info("Posting events asynchronously");
        Future future = pool.submit(new Runnable() {
            @Override
            public void run() {
                postTimelineEventsSync(events);
            }
        });
        // Completed posts leave the queue, so that it holds only the pending ones.
        eventSyncQueue.removeIf(Future::isDone);
        eventSyncQueue.add(future);
    }

    /**
     * Inside a YARN container, CONTAINER_ID is parsed and its application id becomes the entity
     * id, so all containers of one application post to the same entity. Elsewhere the entity id
     * falls back to unknown-app.
     */
    public void postTimelineEventsSync(Map<String, Object> events) {
        Map<String, String> envMap = System.getenv();
        String containerId = envMap.get("CONTAINER_ID");
        String entityId = null;
        if (containerId != null) {
            ContainerId containerIdObject = ConverterUtils.toContainerId(containerId);
            entityId = containerIdObject.getApplicationAttemptId().getApplicationId().toString();
        } else {
            entityId = DEFAULT_ENTITY_ID;
        }
        postTimelineEventsSync(DEFAULT_DOMAIN, entityId, DEFAULT_ENTITY_TYPE, DEFAULT_EVENT_TYPE, events);
    }

    /**
     * Failures in client setup, the domain put or the entity put are logged, not thrown, so
     * callers and async futures see no error from them.
     */
    public void postTimelineEventsSync(String domainId,
                                        String entityId,
                                        String entityType,
                                        String eventType,
                                        Map<String, Object> events) {
        TimelineClient client = null;
        try {
            client = getTimelineClient();
            client.start();

            TimelineDomain domain = new TimelineDomain();
            domain.setId(domainId);
            // The domain is put on every post, before the entity that refers to it by id.
            client.putDomain(domain);

            TimelineEntity entity = new TimelineEntity();
            entity.setDomainId(domain.getId());
            entity.setEntityType(entityType);
            entity.setEntityId(entityId);

            TimelineEvent event = new TimelineEvent();
            event.setEventType(eventType);
            // The event is stamped with the posting time, which the read path copies back into
            // each returned event.
            event.setTimestamp(System.currentTimeMillis());
            event.setEventInfo(events);

            entity.addEvent(event);

            TimelinePutResponse response =
                    client.putEntities(new TimelineEntity[]{entity});
            // Only the first error's code is logged, though the response may list several errors.
            if (response.getErrors().size() > 0) {
                logger.error("Got error when putting timeline entities, error code is: {}",
                        String.valueOf(response.getErrors().get(0).getErrorCode()));
            }
        } catch (Exception e) {
            logger.error("Failed to post timeline events to timeline server", e);
        } finally {
            // Null when creating or initializing the client failed, so there is nothing to stop.
            if (client != null) {
                client.stop();
            }
        }
    }

    public String getTimelineEventsAsJson(String entityId) throws Exception {
        URL url = new URL(new URL("http://" + conf.getWebAppAddress() + "/ws/v1/timeline/"),
                DEFAULT_ENTITY_TYPE + "/" + entityId);
        logger.info("Timeline service request url is: {}", url);
        byte[] buffer = new byte[4096];
        // Bytes are decoded once all are read, so no character is split between two reads.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            // This first GET only checks that the server answers. Its response is discarded, and
            // an IOException becomes FAILED_TO_CONNECT_TO_TIMELINE_SERVER; the body is then read
            // by a second request through url.openStream.
            Request.Get(url.toString()).execute().returnResponse();
        } catch (IOException e) {
            logger.error("Failed to connect to timeline server", e);
            throw new ProphetException(ProphetErrorCode.FAILED_TO_CONNECT_TO_TIMELINE_SERVER);
        }

        try (InputStream stream = url.openStream()) {
            while (true) {
                int readBytes = stream.read(buffer, 0, buffer.length);
                if (readBytes > 0) {
                    bytes.write(buffer, 0, readBytes);
                    // The check runs after each chunk is kept. With the default 102400 limit, 25
                    // full 4096-byte chunks (102400 bytes) pass, and the 26th (106496 bytes)
                    // throws LOG_SIZE_EXCEED_LIMIT.
                    if (bytes.size() > logSizeLimit) {
                        throw new ProphetException(ProphetErrorCode.LOG_SIZE_EXCEED_LIMIT);
                    }
                } else {
                    break;
                }
            }
        }
        String content = bytes.toString("utf-8");
        logger.info("Timeline events is: {}", content);
        // The body must be a JSON object with an events array whose items each hold an eventinfo
        // object and a timestamp. Missing members make the loop below throw.
        JsonObject events = new JsonParser().parse(content).getAsJsonObject();

        List<JsonObject> eventsList = new ArrayList<>();
        for (JsonElement elem : events.get("events").getAsJsonArray()) {
            JsonObject eventInfo = elem.getAsJsonObject().get("eventinfo").getAsJsonObject();
            // The timestamp is written into the event's own info object, so an info key already
            // named timestamp is overwritten.
            eventInfo.addProperty("timestamp", elem.getAsJsonObject().get("timestamp").getAsLong());
            eventsList.add(eventInfo);
        }

        // The result is a JSON array of the info objects in the server's order, for example
        // [{"k":"v","timestamp":1000}].
        return new Gson().toJson(eventsList);
    }
}
