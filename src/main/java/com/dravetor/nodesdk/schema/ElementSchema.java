package com.dravetor.nodesdk.schema;

import lombok.Data;

@Data
public abstract class ElementSchema {

    /**
     * Type tag that each subclass fixes, such as "tableSchema".
     */
    public abstract String getType();
}
