/*
 * Single-method contract for tracking a job until it ends.
 */
package com.dravetor.nodesdk.tracker;

public interface Tracker {
    void doTrack() throws Exception;
}
