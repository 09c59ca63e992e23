/*
 * Wraps one shared YARN client to query, kill and collect logs of YARN applications. The client
 * lives in a Guava LoadingCache under one fixed key; the loader builds it from Kerberos-aware
 * Hadoop settings and starts it. Entries expire thirty minutes after creation, and a removal
 * listener then stops the old client. Every public method that talks to the ResourceManager
 * fetches the client through getYarnClient on each call and reads a fresh ApplicationReport.
 * JobStatusUtils and this class call each other for the FINISHED case.
 */
package com.dravetor.nodesdk.util;

import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;
import com.dravetor.prophet.common.utils.KerberosUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ApplicationResourceUsageReport;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.logaggregation.LogCLIHelpers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnUtils {
    private static Logger logger = LoggerFactory.getLogger(YarnUtils.class);
    /**
     * Read once when the class loads; both the cache loader and dumpYarnLog derive their Hadoop
     * settings from it.
     */
    private static ProphetConfiguration configClient = ProphetConfigurationFactory.getConfigClient();

    /**
     * Only the key "yarn-client" is ever requested, so all threads share the same started client
     * until it expires.
     */
    private static LoadingCache<String, YarnClient> yarnClientCache;

    static {
        // Create a loading cache for the yarn client, which stops the client after expired
        RemovalListener<String, YarnClient> removalListener = new RemovalListener<String, YarnClient>() {
            @Override
            public void onRemoval(RemovalNotification<String, YarnClient> removal) {
                // Guava runs this listener during later cache reads and writes, not on a timer, so
                // an expired client is stopped when a following getYarnClient triggers cleanup.
                // Failures to stop are logged and swallowed so cache maintenance goes on.
                YarnClient cacheClient = removal.getValue();
                if (cacheClient != null) {
                    // The cache has been expired, stop the yarn client for it
                    try {
                        logger.info("Cached yarn client has expired, stop it");
                        cacheClient.stop();
                    } catch (Exception e) {
                        logger.warn("Failed to stop the expire yarn client");
                    }
                }
            }
        };

        // expireAfterWrite counts from when the client was loaded, not from its last use, so even
        // a busy client is replaced every thirty minutes.
        yarnClientCache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.MINUTES)
                .removalListener(removalListener).build(new CacheLoader<String, YarnClient>() {
                    /**
                     * Create new YARN client and initialize it.
                     *
                     * @return YARN client init.
                     */
                    @Override
                    public YarnClient load(String key) {
                        try {
                            logger.info("Get new yarn client");
                            // YarnClient must be initialised with the configuration before start,
                            // and started before any request; KerberosUtils supplies the Hadoop
                            // configuration that YarnConfiguration wraps.
                            YarnClient yarnClient = YarnClient.createYarnClient();
                            Configuration conf = new YarnConfiguration(
                                    new KerberosUtils(configClient).getHadoopConf());
                            yarnClient.init(conf);
                            yarnClient.start();
                            return yarnClient;
                        } catch (Exception e) {
                            // Errors are logged here and turned into a null return instead of
                            // propagating.
                            logger.warn("Failed to create yarn client", e);
                        }

                        return null;
                    }
                });
    }

    public static YarnClient getYarnClient() throws Exception {
        // The first call, or the first after expiry, blocks while the loader builds and starts a
        // new client; concurrent callers for the same key wait for that one load.
        YarnClient client = yarnClientCache.get("yarn-client");
        if (client == null) {
            throw new Exception("Failed to get yarn client");
        }

        return client;
    }

    public static ApplicationReport getApplicationReport(ApplicationId applicationId)
            throws Exception {
        YarnClient yarnClient = getYarnClient();
        ApplicationReport applicationReport = yarnClient.getApplicationReport(applicationId);
        logger.debug("ApplicationReport: " + applicationReport);
        return applicationReport;
    }

    public static JobStatus getStatus(ApplicationId applicationId) throws Exception {
        YarnClient yarnClient = getYarnClient();
        // The state comes from one report; for FINISHED, formatYarnStatus fetches a second report
        // through getFinalStatus.
        YarnApplicationState yarnApplicationState = yarnClient.getApplicationReport(applicationId)
                .getYarnApplicationState();
        JobStatus jobStatus = JobStatusUtils.formatYarnStatus(yarnApplicationState, applicationId);
        logger.debug("Status: " + jobStatus);
        return jobStatus;
    }

    public static FinalApplicationStatus getFinalStatus(ApplicationId applicationId)
            throws Exception {
        YarnClient yarnClient = getYarnClient();
        FinalApplicationStatus finalApplicationStatus = yarnClient
                .getApplicationReport(applicationId).getFinalApplicationStatus();
        logger.debug("Application id: {}, finalStatus: {}", applicationId, finalApplicationStatus);
        return finalApplicationStatus;
    }

    public static double getProgress(ApplicationId applicationId) throws Exception {
        YarnClient yarnClient = getYarnClient();
        // YARN reports progress as a float from 0 to 1, widened to double here.
        double progress = yarnClient.getApplicationReport(applicationId).getProgress();
        logger.debug("Progress: " + progress);
        return progress;
    }

    public static ApplicationId getApplicationId(String applicationName) throws Exception {
        YarnClient yarnClient = getYarnClient();
        // Scans every application the ResourceManager returns, in its order, and keeps the id of
        // the first whose name matches exactly. Null means no match, and with duplicate names the
        // result depends on that order.
        List<ApplicationReport> applicationReports = yarnClient.getApplications();
        ApplicationId applicationId = null;
        String appName;
        for (ApplicationReport applicationReport : applicationReports) {
            appName = applicationReport.getName();
            if (appName.equals(applicationName)) {
                applicationId = applicationReport.getApplicationId();
                break;
            }
        }
        logger.debug("ApplicationId:" + applicationId);
        return applicationId;
    }

    public static String getTrackingUrl(ApplicationId applicationId) throws Exception {
        YarnClient yarnClient = getYarnClient();
        String trackingUrl = yarnClient.getApplicationReport(applicationId).getTrackingUrl();
        logger.debug("OrigTrackingUrl: " + trackingUrl);
        return trackingUrl;
    }

    public static String getAppOwner(ApplicationId applicationId) throws Exception {
        YarnClient yarnClient = getYarnClient();
        String appOwner = yarnClient.getApplicationReport(applicationId).getUser();
        logger.debug("AppOwner: " + appOwner);
        return appOwner;
    }

    public static long getStartTime(ApplicationId applicationId) throws Exception {
        YarnClient yarnClient = getYarnClient();
        // Start and finish times are epoch milliseconds as YARN reports them.
        return yarnClient.getApplicationReport(applicationId).getStartTime();
    }

    public static long getFinishTime(ApplicationId applicationId) throws Exception {
        YarnClient yarnClient = getYarnClient();
        return yarnClient.getApplicationReport(applicationId).getFinishTime();
    }

    public static String getApplicationName(ApplicationId applicationId) throws Exception {
        YarnClient yarnClient = getYarnClient();
        return yarnClient.getApplicationReport(applicationId).getName();
    }

    public static ApplicationResourceUsageReport getApplicationResource(ApplicationId applicationId)
            throws Exception {
        YarnClient yarnClient = getYarnClient();
        return yarnClient.getApplicationReport(applicationId).getApplicationResourceUsageReport();
    }

    /**
     *
     * Dump YARN log to local file.
     *
     * @param applicationId Application ID.
     * @param logPath Log path to save.
     * @throws Exception Throw exception.
     */
    public static void dumpYarnLog(ApplicationId applicationId, String logPath)
            throws Exception {
        // Gets its own configuration, built the same way as the cached client's, rather than using
        // the cached client.
        LogCLIHelpers logCliHelper = new LogCLIHelpers();
        Configuration conf = new YarnConfiguration(
                new KerberosUtils(configClient).getHadoopConf());
        logCliHelper.setConf(conf);
        // The owner comes from a live report, so a ResourceManager lookup happens before any dump;
        // LogCLIHelpers uses it with the application id to find the aggregated logs.
        String appOwner = getAppOwner(applicationId);
        int result;
        try {
            // Up to three attempts, 3 s apart. Each attempt reopens and truncates logPath. If all
            // three return non-zero, the method throws, with the last attempt's output in the file.
            int dumpLogRetryTimes = 3;
            while (dumpLogRetryTimes > 0) {
                try (PrintStream out = new PrintStream(
                    new BufferedOutputStream(new FileOutputStream(logPath)))) {
                    result = logCliHelper.dumpAllContainersLogs(applicationId, appOwner, out);
                    if (result != 0) {
                        logger.info("Log cli helper return code is {}, retry more {} times", result,
                            dumpLogRetryTimes - 1);
                        Thread.sleep(3000);
                        dumpLogRetryTimes -= 1;
                    } else {
                        logger.info("Successfully get yarn log.");
                        return;
                    }
                }
            }
            throw new Exception("Log cli helper returned a non-zero code on every attempt");
        } catch (Exception e) {
            // This catch also wraps the exception thrown after the last attempt and any
            // interruption of the sleep. Every failure inside the retry loop therefore reaches the
            // caller as "Failed to get yarn log" with the cause attached.
            throw new Exception("Failed to get yarn log: ", e);
        }
    }

    public static void killApplication(ApplicationId applicationId) throws Exception {
        YarnClient yarnClient = getYarnClient();
        yarnClient.killApplication(applicationId);
        logger.debug("Successfully kill the Applicaiton: {}", applicationId.toString());
    }

    public static void killApplicationCascade(ApplicationId applicationId) throws Exception {
        YarnClient yarnClient = getYarnClient();

        ApplicationReport applicationReport = yarnClient.getApplicationReport(applicationId);
        // A null report returns without killing anything.
        if (applicationReport == null) {
            return;
        }

        List<String> appsKilled = Lists.newArrayList();

        // The main application is killed before its children are searched, and its name is
        // recorded first in appsKilled, which only feeds the final debug log.
        yarnClient.killApplication(applicationId);
        appsKilled.add(applicationReport.getName());

        String name = applicationReport.getName();
        // Tunning applications may have sub applications whose names
        // start with the main application id, kill them as well.
        if (name.startsWith("LRTunning") || name.startsWith("GBMTunning")) {

            // Only applications still in one of these five pre-finish states are listed, so
            // children that have already finished are skipped.
            EnumSet<YarnApplicationState> unfinishedStates =
                Sets.newEnumSet(
                    Lists.newArrayList(
                        YarnApplicationState.NEW, YarnApplicationState.NEW_SAVING,
                        YarnApplicationState.SUBMITTED, YarnApplicationState.ACCEPTED,
                        YarnApplicationState.RUNNING),
                    YarnApplicationState.class);

            // The type filter also limits the list to applications of type YARN.
            List<ApplicationReport> applications = yarnClient
                .getApplications(Sets.newHashSet("YARN"), unfinishedStates);

            // Children are matched by name prefix: for main id "application_1_0002", any
            // unfinished application whose name begins with that string is killed.
            String prefix = applicationId.toString();

            for (ApplicationReport app : applications) {
                if (app.getName().startsWith(prefix)) {
                    // A YarnException on one child is logged and the loop goes on with the rest;
                    // other exceptions from the kill, such as IO errors, end the method.
                    try {
                        yarnClient.killApplication(app.getApplicationId());
                        appsKilled.add(app.getName());
                    } catch (YarnException e) {
                        logger.error(
                            "Failed to kill sub app {} ", app.getName());
                    }
                }
            }
        }
        logger.debug("Successfully kill the Applicaitons: {}", appsKilled);
    }

    /**
     * Get elapsed time for yarn application.
     *
     * @param appId YARN application Id.
     * @return Elapsed time.
     * @throws Exception Throw exception.
     */
    public static long getApplicationElapsedTime(ApplicationId appId) throws Exception {
        logger.info("Start to get application {} elapsed time", appId);
        YarnClient yarnClient = getYarnClient();
        // Start and finish times come from two separate report requests, and the difference is in
        // milliseconds: start 1000 and finish 61000 give 60000.
        long startTime = yarnClient.getApplicationReport(appId).getStartTime();
        long finishTime = yarnClient.getApplicationReport(appId).getFinishTime();
        long elapsedTime = finishTime - startTime;
        logger.info("Application {} elapsed time : {}", appId, elapsedTime);
        return elapsedTime;
    }
}
