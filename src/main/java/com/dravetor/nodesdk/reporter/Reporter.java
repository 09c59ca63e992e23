/*
 * Contract for publishing a finished job's outcome; implementations may throw any exception.
 */
package com.dravetor.nodesdk.reporter;

import com.dravetor.nodesdk.job.Job;

public interface Reporter {
    void report(Job job) throws Exception;
}
