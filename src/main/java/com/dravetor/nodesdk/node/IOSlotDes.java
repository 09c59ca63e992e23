/*
 * Pairs a list of slot descriptions with an immutable flag; Lombok generates accessors, equals and
 * hashCode.
 */
package com.dravetor.nodesdk.node;

import java.util.List;

import lombok.Data;

@Data
public class IOSlotDes {
    boolean immutable;
    List<SlotDes> slots;
}
