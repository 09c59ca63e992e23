/*
 * Tracking settings keyed by the string from JobId.getId() plus a realtime-log flag; the no-arg
 * constructor leaves the id null and both flags false.
 */
package com.dravetor.nodesdk.tracker.trackingsettings;

import com.dravetor.nodesdk.job.JobId;
import com.google.common.base.Preconditions;

public class PicoYarnTrackingSettings extends TrackingSettings {
    public PicoYarnTrackingSettings() {

    }

    public PicoYarnTrackingSettings(JobId jobId, boolean realtimeLog) {
        Preconditions.checkNotNull(jobId, "JobId should not be null.");
        Preconditions.checkNotNull(realtimeLog, "RealtimeLog should not be null.");
        this.setId(jobId.getId());
        this.setRealTimeLog(realtimeLog);
    }
}
