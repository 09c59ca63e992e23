/*
 * Base for launchers that start one kind of executable and report a job id.
 */
package com.dravetor.nodesdk.launcher;

import com.dravetor.nodesdk.job.JobId;

public abstract class Launcher<T> {

    public abstract JobId launch(T applicable) throws Exception;

}
