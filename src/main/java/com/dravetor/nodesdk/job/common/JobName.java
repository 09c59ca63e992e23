/*
 * Builds a job name string from a DAG id, a node id, a node name and an optional suffix. The
 * timestamp part is fixed when the object is constructed, so every toString call on one instance
 * gives the same text, while two instances for the same node usually differ.
 */
package com.dravetor.nodesdk.job.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class JobName {

    private int dagId, nodeId;

    private String nodeName;

    private String timeStamp;

    private String extra;

    /**
     * Leaves extra null, so toString leaves out the trailing suffix.
     */
    public JobName(int dagId, int nodeId, String nodeName) {
        this.dagId = dagId;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.timeStamp = generateTimeStamp();
    }

    public JobName(int dagId, int nodeId, String nodeName, String extra) {
        this.dagId = dagId;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.timeStamp = generateTimeStamp();
        this.extra = extra;
    }


    /**
     * Timestamp is the local time as yyyyMMddHHmmss followed directly by a random integer from 0
     * to 65524 with no separator, so names built in the same second usually still differ.
     */
    private String generateTimeStamp() {
        Date date = new Date();
        Random rand = new Random();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(date) + rand.nextInt(0xFFF5);
    }

    @Override
    public String toString() {
        // Example: node "clean", DAG 3, node 7 and no extra gives
        // "clean_<timestamp>_DAG_3_NODE_7"; with extra "retry" the same name ends in
        // "_NODE_7_retry".
        if (extra == null) {
            return String.format("%s_%s_DAG_%d_NODE_%d", nodeName, timeStamp, dagId, nodeId);
        } else {
            return String.format("%s_%s_DAG_%d_NODE_%d_%s", nodeName,
                    timeStamp, dagId, nodeId, extra);
        }
    }

    public int getDagId() {
        return this.dagId;
    }

    public int getNodeId() {
        return this.nodeId;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public String getTimeStamp() {
        return this.timeStamp;
    }

    public String getExtra() {
        return this.extra;
    }

}
