package com.dravetor.nodesdk.prerun;

import lombok.Data;

/**
 * One column that a line script yields for an instance.
 */
@Data
public class InstanceColumn {
    private String name;
    private String type;
}
