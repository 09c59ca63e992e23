/*
 * Stand-in for the platform's node status: the final ones a node reports.
 */
package com.dravetor.prophet.core.dag;

public enum NodeStatus {
    SUCCEEDED,
    FAILED,
    TERMINATED
}
