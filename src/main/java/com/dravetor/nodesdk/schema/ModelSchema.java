/*
 * Holds table, instance and model schema term lists, with the model list also built from table
 * terms. getType tags it as modelSchema.
 */
package com.dravetor.nodesdk.schema;

import com.dravetor.prophet.core.element.Instance;
import com.dravetor.prophet.core.element.Table;
import lombok.Data;

import java.util.List;

@Data
public class ModelSchema extends ElementSchema {
    private List<Table.SchemaTerm> tableSchema;
    private List<Instance.SchemaTerm> instanceSchema;
    private List<Table.SchemaTerm> modelSchema;

    @Override
    public String getType() {
        return "modelSchema";
    }
}
