/*
 * Base type for the result of prerunning one slot; each subclass returns a fixed type string.
 */
package com.dravetor.nodesdk.prerun;

import lombok.Data;

@Data
public abstract class ElementPrerunResult {

    public abstract String getType();


}
