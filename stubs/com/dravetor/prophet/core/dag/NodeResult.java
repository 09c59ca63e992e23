/*
 * Stand-in for the platform's node result: what a node reports to the node master.
 */
package com.dravetor.prophet.core.dag;

import java.util.List;

import lombok.Data;

@Data
public class NodeResult {
    private Integer dagId;
    private Integer nodeId;
    private NodeStatus status;
    private Integer progress;
    private List<SlotObject> outputSlotObjects;
}
