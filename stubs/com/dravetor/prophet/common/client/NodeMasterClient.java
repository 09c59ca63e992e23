/*
 * Stand-in for the platform's node master client. The node master is the platform's server and is
 * not rebuilt: this keeps, per host:port, what it was sent (node results, job metrics with their
 * updates merged in, job logs), hands out job metric ids and logs each call.
 */
package com.dravetor.prophet.common.client;

import com.dravetor.prophet.common.contract.JobMetric;
import com.dravetor.prophet.common.exception.ProphetErrorCode;
import com.dravetor.prophet.core.dag.NodeResult;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class NodeMasterClient {
    private static final Logger logger = LoggerFactory.getLogger(NodeMasterClient.class);
    private static final Map<String, NodeMasterClient> NODE_MASTERS = new ConcurrentHashMap<>();
    private static final Gson gson = new Gson();

    private final String address;
    @Setter
    private String logPath;
    private final List<NodeResult> nodeResults = new CopyOnWriteArrayList<>();
    private final Map<Integer, JobMetric> jobMetrics = new ConcurrentHashMap<>();
    private final List<JobLog> jobLogs = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextJobMetricId = new AtomicInteger(1);

    private NodeMasterClient(String address) {
        this.address = address;
    }

    public static NodeMasterClient getNodeMaster(String host, int port) {
        return NODE_MASTERS.computeIfAbsent(host + ":" + port, NodeMasterClient::new);
    }

    public void updateNode(NodeResult nodeResult) {
        logger.info("[node master {}] update node: {}", address, gson.toJson(nodeResult));
        nodeResults.add(nodeResult);
    }

    public Integer createJobMetric(JobMetric jobMetric) {
        int id = nextJobMetricId.getAndIncrement();
        jobMetric.setId(id);
        jobMetrics.put(id, jobMetric);
        logger.info("[node master {}] create job metric: {}", address, gson.toJson(jobMetric));
        return id;
    }

    /**
     * The fields that the update sets replace the stored ones; null fields leave them as they are.
     */
    public synchronized void updateJobMetric(JobMetric update) {
        JsonObject stored = gson.toJsonTree(jobMetrics.get(update.getId())).getAsJsonObject();
        for (Map.Entry<String, JsonElement> field : gson.toJsonTree(update).getAsJsonObject().entrySet()) {
            stored.add(field.getKey(), field.getValue());
        }
        JobMetric merged = gson.fromJson(stored, JobMetric.class);
        jobMetrics.put(update.getId(), merged);
        logger.info("[node master {}] update job metric: {}", address, gson.toJson(merged));
    }

    public void reportJobLog(int jobMetricId, String path, long size, ProphetErrorCode errorCode) {
        logger.info("[node master {}] job log of metric {}: {} ({} bytes), error code {}",
                address, jobMetricId, path, size, errorCode);
        jobLogs.add(new JobLog(jobMetricId, path, size, errorCode));
    }

    @Data
    @AllArgsConstructor
    public static class JobLog {
        private int jobMetricId;
        private String path;
        private long size;
        private ProphetErrorCode errorCode;
    }
}
