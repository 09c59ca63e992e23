/*
 * Bundles the ids, node configuration and local and remote working directories for one node run,
 * built from a Task by the static factory; Lombok generates the accessors.
 */
package com.dravetor.nodesdk.node;

import com.dravetor.prophet.core.dag.Task;
import com.google.common.io.Files;

import java.io.File;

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
     * Neither resource id is set by the factory, so both stay null unless set later.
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
        // A folder named by the request id, inside a freshly created temp directory.
        File localTempDir = new File(Files.createTempDir(), task.getRequestId());
        localTempDir.mkdir();
        nodeContext.setLocalTempDir(localTempDir.toString());
        // The remote directories are copied as given from the task, while the local one is a new
        // directory on each call, so two contexts never share it.
        nodeContext.setRemoteOutputDir(task.getNodeOutputDir());
        nodeContext.setRemoteTempDir(task.getNodeTempDir());
        return nodeContext;
    }
}
