/*
 * Pairs a slot name with the element input given to that slot.
 */
package com.dravetor.nodesdk.prerun;

import lombok.Data;

/**
 * 一个节点插槽的输入
 */
@Data
public class PrerunInput {
    private String slotName;
    private ElementPrerunInput elementPrerunInput;
}
