package com.dravetor.nodesdk.inference;

import com.dravetor.nodesdk.prerun.NodeError;
import com.dravetor.nodesdk.schema.ElementSchema;

import java.util.List;

import lombok.Data;

/**
 * The schema inferred for one node slot's output.
 */
@Data
public class InferResult {
    private String slotName;
    private List<NodeError> errors;
    private ElementSchema elementSchema;
}
