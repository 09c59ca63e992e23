package com.dravetor.nodesdk.prerun;

import lombok.Data;

@Data
public abstract class ElementPrerunInput {

    /**
     * Type tag that each subclass fixes, such as "table".
     */
    public abstract String getType();
}
