/*
 * Holds the prerun outcome of one script line: its text, output variable, input tokens, table
 * schema terms and instance columns.
 */
package com.dravetor.nodesdk.prerun;

import com.dravetor.prophet.core.element.Table;
import lombok.Data;

import java.util.List;

@Data
public class InstanceLinePrerunResult {
    private String lineScript;
    private String outputVariable;
    private List<InputToken> inputTokens;
    private List<Table.SchemaTerm> tableSchema;
    private List<InstanceColumn> columns;
}
