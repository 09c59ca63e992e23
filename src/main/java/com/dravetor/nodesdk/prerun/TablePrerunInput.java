/*
 * Slot input of type "table" whose preview data is held as one string.
 */
package com.dravetor.nodesdk.prerun;

import lombok.Data;

@Data
public class TablePrerunInput extends ElementPrerunInput {
    private String tablePreviewData;

    @Override
    public String getType() {
        return "table";
    }
}
