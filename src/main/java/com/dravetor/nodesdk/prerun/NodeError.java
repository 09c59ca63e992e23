package com.dravetor.nodesdk.prerun;

import com.dravetor.nodesdk.error.ErrorLevel;

import lombok.Data;

/**
 * One problem found in a node's input or configuration.
 */
@Data
public class NodeError {
    private ErrorLevel level;
    private String message;
}
