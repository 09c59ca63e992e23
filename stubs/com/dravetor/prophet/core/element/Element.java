/*
 * Stand-in for the platform's element: a node's output registered with an element manager.
 */
package com.dravetor.prophet.core.element;

import lombok.Data;

@Data
public class Element {
    private Integer id;
    private Integer dagId;
    private Integer nodeId;
    private Integer userId;
}
