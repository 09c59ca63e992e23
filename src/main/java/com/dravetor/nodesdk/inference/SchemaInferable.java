/*
 * Computes infer results from infer inputs and a node configuration; may throw.
 */
package com.dravetor.nodesdk.inference;

import com.dravetor.nodesdk.node.NodeConf;

import java.util.List;

public interface SchemaInferable {
    List<InferResult> inferSchema(List<InferInput> inferInputs, NodeConf nodeConf) throws Exception;

}
