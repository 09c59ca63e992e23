/*
 * Maps a YARN application state onto JobStatus. The four pre-run states collapse to PENDING, and
 * RUNNING, FAILED and KILLED map directly. FINISHED needs a second lookup of the final status
 * through YarnUtils, because YARN marks both successful and failed runs as finished.
 */
package com.dravetor.nodesdk.util;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobStatusUtils {
  private static Logger logger = LoggerFactory.getLogger(JobStatusUtils.class);

  public static JobStatus formatYarnStatus(YarnApplicationState yarnApplicationState,
                                    ApplicationId applicationId) throws Exception {
    JobStatus jobStatus;
    switch (yarnApplicationState) {
        case NEW:
        case NEW_SAVING:
        case SUBMITTED:
        case ACCEPTED:
            jobStatus = JobStatus.PENDING;
            break;
        case RUNNING:
            jobStatus = JobStatus.RUNNING;
            break;
        case FAILED:
            jobStatus = JobStatus.FAILED;
            break;
        case KILLED:
            jobStatus = JobStatus.KILLED;
            break;
        case FINISHED:
            // Only SUCCEEDED counts as success; FAILED, KILLED or UNDEFINED final statuses all
            // become FAILED. Any error from the lookup, such as no YARN client being available, is
            // rethrown wrapped with this method's message.
            try {
                FinalApplicationStatus finalStatus = YarnUtils.getFinalStatus(applicationId);
                if (finalStatus.equals(FinalApplicationStatus.SUCCEEDED)) {
                    jobStatus = JobStatus.SUCCEEDED;
                } else {
                    jobStatus = JobStatus.FAILED;
                }
            } catch (Exception e) {
                throw new Exception("Failed to format Yarnstatus: ", e);
            }
            break;
        default:
            throw new Exception("Unacceptable YarnApplicationState: " + yarnApplicationState);
    }
    logger.debug("JobStatus: " + jobStatus);
    return jobStatus;
  }
}
