package com.dravetor.nodesdk.node;

import com.dravetor.prophet.core.dag.Task;
import com.google.common.io.Files;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class NodeContext {
    private static final Logger logger = LoggerFactory.getLogger(NodeContext.class);

    private int nodeId;
    private int dagId;
    private int userId;
    /**
     * Neither resource id is set by buildFromTaskAndNodeConf, so both stay null until assigned.
     */
    private Integer tempResourceId;
    private Integer outputResourceId;
    private NodeConf nodeConf;
    private String localTempDir;
    private String remoteTempDir;
    private String remoteOutputDir;

    public static NodeContext buildFromTaskAndNodeConf(Task task, NodeConf conf) {
        NodeContext nodeContext = new NodeContext();
        nodeContext.setNodeConf(conf);
        nodeContext.setUserId(task.getUserInfo().getUserId());
        nodeContext.setDagId(task.getDagId());
        nodeContext.setNodeId(task.getNodeId());
        // The request id is appended straight onto the path of a freshly created temp directory.
        nodeContext.setLocalTempDir(Files.createTempDir().toString() + task.getRequestId());
        nodeContext.setRemoteOutputDir(task.getNodeOutputDir());
        nodeContext.setRemoteTempDir(task.getNodeTempDir());
        return nodeContext;
    }
}
