/*
 * Wraps one list of table schema terms, tagged by getType as tableSchema. Lombok generates the
 * accessors and equality.
 */
package com.dravetor.nodesdk.schema;

import com.dravetor.prophet.core.element.Table;
import lombok.Data;

import java.util.List;

@Data
public class TableSchema extends ElementSchema {
    private List<Table.SchemaTerm> tableSchema;

    public TableSchema() {}
    public TableSchema(List<Table.SchemaTerm> _tableSchema) {
        tableSchema = _tableSchema;

    }

    @Override
    public String getType() {
        return "tableSchema";
    }
}
