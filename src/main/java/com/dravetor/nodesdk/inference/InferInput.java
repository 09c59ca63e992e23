package com.dravetor.nodesdk.inference;

import com.dravetor.nodesdk.schema.ElementSchema;

import lombok.Data;

/**
 * The schema arriving at one node slot.
 */
@Data
public class InferInput {
    private String slotName;
    private ElementSchema elementSchema;
}
