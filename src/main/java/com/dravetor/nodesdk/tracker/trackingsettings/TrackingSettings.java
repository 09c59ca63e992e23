/*
 * Mutable tracking options shared by subclasses; both flags default to false.
 */
package com.dravetor.nodesdk.tracker.trackingsettings;

import lombok.Data;

@Data
public class TrackingSettings {
    private String Id;
    private boolean realTimeLog = false;
    private boolean localOnly = false;
    private String trackingPath;
}
