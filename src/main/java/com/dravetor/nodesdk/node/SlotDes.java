/*
 * Holds one slot's value type code; Lombok generates the getter, setter, equals and hashCode.
 */
package com.dravetor.nodesdk.node;

import lombok.Data;

@Data
public class SlotDes {
    Integer valueType;
}
