/*
 * Runs the executable in the calling thread and, once it returns, gives back a local job id of
 * "in-place-" followed by a random UUID.
 */
package com.dravetor.nodesdk.launcher;

import com.dravetor.nodesdk.executable.InPlaceExecutable;
import com.dravetor.nodesdk.job.JobId;
import com.dravetor.nodesdk.job.Platform;

import java.util.UUID;

public class InPlaceLauncher extends Launcher<InPlaceExecutable> {
    @Override
    public JobId launch(InPlaceExecutable applicable) throws Exception {
        applicable.executeInPlace();
        return new JobId(Platform.LOCAL, String.format("in-place-%s", UUID.randomUUID().toString()));
    }
}
