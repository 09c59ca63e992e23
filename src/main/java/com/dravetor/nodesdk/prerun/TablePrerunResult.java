/*
 * Prerun result of type "table" whose preview data is held as one string, matching the table
 * input.
 */
package com.dravetor.nodesdk.prerun;

import lombok.Data;

@Data
public class TablePrerunResult extends ElementPrerunResult{
    private String tablePreviewData;

    @Override
    public String getType() {
        return "table";
    }
}
