/*
 * Prerun result of type "instance" that collects a list of line-level results.
 */
package com.dravetor.nodesdk.prerun;

import lombok.Data;

import java.util.List;

@Data
public class InstancePrerunResult extends ElementPrerunResult {
    private List<InstanceLinePrerunResult> lineResults;

    @Override
    public String getType() {
        return "instance";
    }
}
