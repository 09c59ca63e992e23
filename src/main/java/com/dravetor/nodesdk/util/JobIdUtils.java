/*
 * Wraps a YARN application id as a JobId tagged with the YARN platform, keyed by the id's string
 * form.
 */
package com.dravetor.nodesdk.util;

import com.dravetor.nodesdk.job.JobId;
import com.dravetor.nodesdk.job.Platform;

import org.apache.hadoop.yarn.api.records.ApplicationId;

public class JobIdUtils {
    public static JobId fromYarnApplicationId(ApplicationId applicationId) {
        return new JobId(Platform.YARN, applicationId.toString());
    }
}
