/*
 * Holds the timeline web app address that the logger passes to TimelineServiceClient.
 */
package com.dravetor.nodesdk.logging;

import lombok.Data;

@Data
public class TimelineServiceConf {
    private String webAppAddress;

    public TimelineServiceConf(String webAppAddress) {
        this.webAppAddress = webAppAddress;
    }
}
