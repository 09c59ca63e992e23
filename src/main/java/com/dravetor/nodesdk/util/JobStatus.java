/*
 * Lists a job's lifecycle states, each with the integer reported in its metric. The helpers split
 * the finished states (SUCCEEDED, FAILED, KILLED) from RUNNING, and PENDING belongs to neither.
 */
package com.dravetor.nodesdk.util;

public enum JobStatus {
    PENDING(0),
    RUNNING(1),
    SUCCEEDED(2),
    FAILED(3),
    KILLED(4);

    private int value;

    JobStatus(int value) {
        this.value = value;
    }

    /**
     * The integer sent as a job metric's status.
     */
    public int getValue() {
        return value;
    }

    public static boolean isFinishedStatus(JobStatus status) {
        return status == SUCCEEDED || status == FAILED || status == KILLED;
    }

    public static boolean isRunningStatus(JobStatus status) {
        return status == RUNNING;
    }
}
