/*
 * Carries table-level and instance-level schema term lists, tagged by getType as instanceSchema.
 * Lombok @Data generates the accessors, equals, hashCode and toString, and both lists may be left
 * null by the empty constructor.
 */
package com.dravetor.nodesdk.schema;

import com.dravetor.prophet.core.element.Instance;
import com.dravetor.prophet.core.element.Table;
import lombok.Data;

import java.util.List;

@Data
public class InstanceSchema extends ElementSchema{
    private List<Table.SchemaTerm> tableSchema;
    private List<Instance.SchemaTerm> instanceSchema;

    public InstanceSchema() {}
    public InstanceSchema(List<Table.SchemaTerm> _tableSchema, List<Instance.SchemaTerm> _instanceSchema) {
        tableSchema = _tableSchema;
        instanceSchema = _instanceSchema;
    }

    @Override
    public String getType() {
        return "instanceSchema";
    }
}
