package com.dravetor.nodesdk.validation;

import com.dravetor.nodesdk.prerun.NodeError;

import java.util.List;

import lombok.Data;

/**
 * Problems found in a node's configuration; none means it is valid.
 */
@Data
public class ValidateResult {
    private List<NodeError> errors;
}
