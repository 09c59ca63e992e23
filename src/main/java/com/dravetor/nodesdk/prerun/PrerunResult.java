/*
 * Pairs a slot name with the errors and the element result that prerun produced for it.
 */
package com.dravetor.nodesdk.prerun;

import lombok.Data;

import java.util.List;

/**
 * 一个节点插槽的输出结果
 */
@Data
public class PrerunResult {
    private String slotName;
    private List<NodeError> errors;
    private ElementPrerunResult elementPrerunResult;
}
