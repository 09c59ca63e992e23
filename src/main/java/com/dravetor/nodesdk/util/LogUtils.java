/*
 * Builds per-node and per-request log file names, the web path used to fetch a log, and a local
 * copy of an application's vital log. A static block creates one TimelineServiceClient from the
 * configured timeline webapp address when the class loads, and downloadVitalLog is the only method
 * that uses it.
 */
package com.dravetor.nodesdk.util;

import com.dravetor.nodesdk.logging.TimelineServiceConf;
import com.dravetor.nodesdk.timelineservice.TimelineServiceClient;
import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Logs are segmented by each node.
 *
 * For example, node with id 1 belongs to dag x, should print logs to dag_x-node_1.log.
 */
public class LogUtils {
  private static final Logger logger = LoggerFactory.getLogger(LogUtils.class);
  private static TimelineServiceClient timelineServiceClient;

  static {
    ProphetConfiguration conf = ProphetConfigurationFactory.getConfigClient();
    TimelineServiceConf timelineServiceConf = new TimelineServiceConf(
        conf.get("common.yarn.timeline-service.webapp.address"));
    timelineServiceClient = new TimelineServiceClient(timelineServiceConf);
  }

  /**
   * For dagId 3 and nodeId 7 this gives "dag_3-node_7.log".
   */
  public static String getLogFileName(int dagId, int nodeId) {
    return String.format("dag_%s-node_%s.log", dagId, nodeId);
  }

  /**
   * Get log file name from the request id in the MDC.
   *
   * @return String Log file name
   * @throws Exception Throws exception.
   */
  public static String getLogFileNameByRequestId() throws Exception {
    // MDC values are per thread, so the request id must have been put there earlier by the thread
    // that calls this.
    String requestId = MDC.get("requestId");
    if (requestId == null) {
      logger.error("Could not find requestId from MDC");
      throw new Exception("Request id is not found");
    }

    return String.format("%s.log", requestId);
  }

  /**
   * For dagId 3, nodeId 7, name "train" and true this gives
   * "/wa/log?dagId=3&nodeId=7&name=train&isJobLog=true"; name is inserted as given.
   */
  public static String genLogUrl(int dagId, int nodeId, String name, boolean isJobLog) {
    return String.format("/wa/log?dagId=%s&nodeId=%s&name=%s&isJobLog=%s", dagId, nodeId, name,
        isJobLog);
  }

  public static File downloadVitalLog(String logRootPath, String applicationId) throws Exception {
    String vitalLogPath = String.format("%s.vital.log", applicationId);
    File file = Paths.get(logRootPath, vitalLogPath).toFile();
    logger.debug("Vital log path is: {}", file.getAbsolutePath());

    // The file works as a local cache: once written it is returned without contacting the timeline
    // service again, and it holds the application's timeline events as JSON.
    if (!file.exists()) {
      logger.debug("Vital log file for {} has not been downloaded yet, trying to download it",
          applicationId);
      String content = timelineServiceClient.getTimelineEventsAsJson(applicationId);
      try (FileOutputStream outputFile = new FileOutputStream(file)) {
        outputFile.write(content.getBytes());
      }
    }

    return file;
  }
}
