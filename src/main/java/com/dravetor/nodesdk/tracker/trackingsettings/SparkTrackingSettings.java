package com.dravetor.nodesdk.tracker.trackingsettings;

import com.dravetor.nodesdk.job.JobId;
import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkTrackingSettings extends TrackingSettings {
    private static final Logger logger = LoggerFactory.getLogger(SparkTrackingSettings.class);
    private static final String SPARK_ON_YARN_JOB_URL_TMP = "/proxy/%s/api/v1/applications/%s/jobs/";
    /**
     * The configuration client is fetched once, when the class loads, and is shared by all
     * instances.
     */
    private static ProphetConfiguration config = ProphetConfigurationFactory.getConfigClient();

    public SparkTrackingSettings(JobId jobId, boolean realtimeLog) {
        Preconditions.checkNotNull(jobId, "JobId should not be null.");
        Preconditions.checkNotNull(realtimeLog, "RealtimeLog should not be null.");
        this.setId(jobId.getId());
        this.setRealTimeLog(realtimeLog);
    }

    public SparkTrackingSettings() {
    }

    public String getTrackingUrl() {
        return getTrackingUrlInternal();
    }

    private String getTrackingUrlInternal() {
        // A missing host or port would appear as the text "null" in the URL, because String.format
        // renders null as "null".
        String host = config.get("common.yarn.host");
        String port = config.get("common.yarn.port");
        String portAddress = String.format("http://%s:%s", host, port);
        // The same id fills both slots, once as the proxy target and once as the Spark application
        // id.
        String url = String.format(SPARK_ON_YARN_JOB_URL_TMP, this.getId(), this.getId());
        String trackingUrl = new StringBuilder().append(portAddress).append(url).toString();
        logger.debug("Tracking path: " + trackingUrl);
        return trackingUrl;
    }
}
