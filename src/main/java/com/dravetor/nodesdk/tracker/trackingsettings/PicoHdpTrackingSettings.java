/*
 * Tracking settings built from a tracking path and a realtime-log flag, with every field inherited
 * from TrackingSettings.
 */
package com.dravetor.nodesdk.tracker.trackingsettings;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper false and no fields of its own, the generated equals treats any two instances as
 * equal.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class PicoHdpTrackingSettings extends TrackingSettings {

    public PicoHdpTrackingSettings(String trackingPath, boolean realtimeLog) {
        Preconditions.checkNotNull(trackingPath, "TrackingPath should not be null.");
        Preconditions.checkNotNull(realtimeLog, "RealtimeLog should not be null.");
        this.setTrackingPath(trackingPath);
        this.setRealTimeLog(realtimeLog);
    }
}
