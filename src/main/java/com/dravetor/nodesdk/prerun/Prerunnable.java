/*
 * Contract for prerunning a node: takes the slot inputs and node configuration and returns
 * per-slot results, or throws ProphetException.
 */
package com.dravetor.nodesdk.prerun;

import com.dravetor.nodesdk.node.NodeConf;
import com.dravetor.prophet.common.exception.ProphetException;

import java.util.List;

public interface Prerunnable {
    List<PrerunResult> prerun(List<PrerunInput> nodeInputs, NodeConf nodeConf) throws ProphetException;
}
