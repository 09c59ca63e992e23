package com.dravetor.nodesdk.tracker.progresshelper;

/**
 * Implementations here report progress as a fraction, 1.0 meaning done.
 */
public interface ProgressHelper {
    /**
     * interface to get job progress
     */
    double getProgress() throws Exception;
}
