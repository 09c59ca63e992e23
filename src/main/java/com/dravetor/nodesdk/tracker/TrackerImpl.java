/*
 * Follows one job from submission to its end by polling a TrackingStrategy, mirroring status,
 * progress and resource use into a job metric record and into the node's progress on node-master.
 * setJob must be called before doTrack or doTrackAsync, since the first metric and every progress
 * report read the job. Progress from the strategy is mapped into this tracker's
 * minProgress..maxProgress band and never goes down. Once the job finishes, the tracker records
 * the end time and error code, waits for the strategy's log dump, and then reports the log and
 * report files. getFinalStatus gives the outcome afterwards.
 */
package com.dravetor.nodesdk.tracker;

import com.dravetor.nodesdk.executable.InPlaceExecutable;
import com.dravetor.nodesdk.job.Job;
import com.dravetor.nodesdk.tracker.trackingstrategy.TrackingStrategy;
import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.nodesdk.util.LogUtils;
import com.dravetor.nodesdk.util.YarnUtils;
import com.dravetor.prophet.common.client.NodeMasterClient;
import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;
import com.dravetor.prophet.common.contract.JobMetric;
import com.dravetor.prophet.common.exception.ProphetErrorCode;
import com.dravetor.prophet.common.storage.HdfsDataProvider;
import com.dravetor.prophet.core.dag.NodeResult;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerImpl implements Tracker {
    private final static Logger logger = LoggerFactory.getLogger(Tracker.class);
    private static final int QUERY_INTERVAL_IN_SECOND = 2;
    private static final String REQUEST_ID_KEY = "requestId";

    /**
     * Captures the seven digits of an errorCode JSON pair. A line holding "errorCode":"1234567"
     * yields 1234567, while six or eight digits do not match.
     */
    private static final Pattern ERROR_CODE_REGEX =
            Pattern.compile("\"errorCode\":\"(\\d{7})\"");

    /**
     * Current progress within the minProgress..maxProgress band. It starts at minProgress and is
     * only ever raised by setProgress.
     */
    private double progress;
    private double minProgress;
    private double maxProgress;
    private Job job;
    /**
     * Stays null until tracking ends; it is set once the job finishes or tracking fails.
     */
    private JobStatus finalStatus;
    private TrackingStrategy trackingStrategy;
    private ProphetConfiguration configClient = ProphetConfigurationFactory.getConfigClient();
    private NodeMasterClient nodeMasterClient;
    private String logPath;
    private boolean timelineServiceEnabled = false;
    private Gson gson = new Gson();

    /**
     * Every public constructor runs this first. The node-master host, port and the log path come
     * from configuration, and the client gets the same log path that reportLog writes under.
     */
    private TrackerImpl() throws Exception {
        String host = configClient.get("node-master.host");
        int port = configClient.getInt("node-master.port");
        logPath = configClient.get("common.log.path");
        nodeMasterClient = NodeMasterClient.getNodeMaster(host, port);
        nodeMasterClient.setLogPath(logPath);
    }

    /**
     * Initialize tracker impl object, with min and max progress of 0 and 1
     */
    public TrackerImpl(TrackingStrategy trackingStrategy) throws Exception {
        this(trackingStrategy, 0.0, 1.0);
    }

    /**
     * Both bounds must lie in 0..1 inclusive, and min must be strictly below max. So 0.2 and 0.6
     * are accepted, while 0.6 and 0.6 throw IllegalArgumentException.
     */
    public TrackerImpl(TrackingStrategy trackingStrategy, double minProgress, double maxProgress) throws Exception {
        this();
        Preconditions.checkNotNull(trackingStrategy, "TrackingStrategy should not be null.");
        Preconditions.checkArgument(minProgress < maxProgress,
                "MinProgress should be less than maxProgress.");
        Preconditions.checkArgument(minProgress >= 0 && minProgress <= 1, "MinProgress should range in (0,1).");
        Preconditions.checkArgument(maxProgress >= 0 && maxProgress <= 1, "MaxProgress should range in (0,1).");
        this.trackingStrategy = trackingStrategy;
        this.minProgress = minProgress;
        this.maxProgress = maxProgress;
        this.progress = minProgress;
    }

    /**
     * Blocks until the job finishes or tracking fails. Errors are logged and leave the final
     * status FAILED rather than being thrown.
     */
    public void doTrack() {
        logger.info("Start tracking");
        try {
            // The log dump starts before polling and is awaited only after the final metric
            // update.
            Future future = trackingStrategy.dumpLog();

            JobMetric jobMetric = buildJobMetricFromJob(job);
            // The metric id returned here ties every later update and log report to the record
            // created for this run.
            Integer jobMetricId = nodeMasterClient.createJobMetric(jobMetric);

            while (true) {
                // Each round sends a fresh metric carrying only the id, the status and the fields
                // set below, not the job details of the first metric.
                jobMetric = new JobMetric();
                JobStatus curStatus = trackingStrategy.getStatus();
                jobMetric.setStatus(curStatus.getValue());
                jobMetric.setId(jobMetricId);

                // While the job is pending, the loop polls every second and sends no update at
                // all.
                if (curStatus == JobStatus.PENDING) {
                    logger.info("Job is pending, wait for a while");
                    Thread.sleep(1000);
                    continue;
                }

                if (JobStatus.isFinishedStatus(curStatus)) {
                    // Raw 1.0 maps to maxProgress, so with a 0.2..0.6 band the final metric
                    // reports 60.
                    setProgress(1.0);
                    jobMetric.setProgress(progress * 100);
                    reportProgress(job.getDagId(), job.getNodeId());
                    jobMetric.setEndTime(trackingStrategy.getFinishTime());
                    // Only a failed job gets an error code, taken from the accumulator file at the
                    // tracking path.
                    if (curStatus == JobStatus.FAILED) {
                        jobMetric.setErrorCode(getErrorCodeFromAccum(
                                trackingStrategy.getTrackingSettings().getTrackingPath()));
                    }
                    // Resource fields are cleared in the final update.
                    jobMetric.setVCores(null);
                    jobMetric.setMemory(null);
                    jobMetric.setContainers(null);

                    nodeMasterClient.updateJobMetric(jobMetric);

                    // Wait until log dump thread done
                    logger.debug("Wait util log dump done");
                    // The final status is set before waiting on the dump, and reportLog reads it
                    // to decide whether to scan the log for a memory error.
                    setFinalStatus(curStatus);
                    future.get();
                    reportLog(jobMetricId);
                    return;
                }

                try {
                    double curProgress = trackingStrategy.getProgress();
                    setProgress(curProgress);
                    jobMetric.setProgress(progress * 100);
                    jobMetric.setVCores(trackingStrategy.getJobResource().getVCores());
                    jobMetric.setMemory(trackingStrategy.getJobResource().getMemory());
                    int containerNum = trackingStrategy.getJobResource().getNumUsedContainers();
                    // A count of -1 from the strategy means there is no container count, and the
                    // containers field is then left unset.
                    if (containerNum != -1) {
                        jobMetric.setContainers(trackingStrategy.getJobResource().getNumUsedContainers());
                    }

                    nodeMasterClient.updateJobMetric(jobMetric);
                    reportProgress(job.getDagId(), job.getNodeId());
                } catch (InterruptedException e) {
                    // An interrupt, such as cancelling the future of doTrackAsync, ends tracking.
                    throw e;
                } catch (Exception e) {
                    logger.error("Failed to get progress", e);
                }
                // A failed poll waits as long as a successful one before the next; an interrupt
                // here ends tracking too.
                Thread.sleep(QUERY_INTERVAL_IN_SECOND * 1000);
            }
        } catch (Exception e) {
            // Also reached by the rethrown interrupt and by interrupts during sleep or future.get,
            // so cancelled tracking ends with FAILED.
            logger.error("Failed to do track", e);
            setFinalStatus(JobStatus.FAILED);
        }
    }

    /**
     * Reads only the first stream the provider returns for the path and gives the first
     * seven-digit code found. A missing file, no match or any read error gives null.
     */
    private String getErrorCodeFromAccum(String trackingPath) {
        HdfsDataProvider provider = getHdfsDataProvider();
        try {
            if (!provider.exists(trackingPath)) {
                return null;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    (InputStream) provider.getRemoteFileStreams(trackingPath).get(0)))) {
                String line = reader.readLine();
                while (line != null) {
                    Matcher matcher = ERROR_CODE_REGEX.matcher(line);
                    if (matcher.find()) {
                        return matcher.group(1);
                    }
                    line = reader.readLine();
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to read accum file", e);
        }

        return null;
    }

    /**
     * Start tracking job in a new thread
     * Returns a future object, when tracking finished, the future will be complete
     *
     * @return Future
     */
    public Future<?> doTrackAsync() {
        // Each call gets its own single-thread executor, shut down once tracking is submitted so
        // that its thread ends with the tracking.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                doTrack();
            }
        };

        Future<?> future = executorService.submit(runner);
        executorService.shutdown();
        return future;
    }

    /**
     * Maps a raw 0..1 value into the band. With min 0.2 and max 0.6, raw 0.5 gives 0.4, and a
     * later raw 0.25 (which maps to 0.3) is ignored because progress never goes down.
     */
    private void setProgress(double progress) {
        double curProgress = minProgress + (maxProgress - minProgress) * progress;
        if (curProgress > this.progress) {
            this.progress = curProgress;
        }
    }

    private void setFinalStatus(JobStatus status) {
        // A success is recorded as RUNNING unless this tracker's band ends at 1.0, so max 0.6
        // gives RUNNING. Other statuses are kept as they are.
        if (status.equals(JobStatus.SUCCEEDED) && maxProgress != 1.0) {
            finalStatus = JobStatus.RUNNING;
        } else {
            finalStatus = status;
        }
        logger.debug("Final status is: " + finalStatus);
    }


    private void reportProgress(int dagId, int nodeId) throws Exception {
        NodeResult nodeResult = new NodeResult();
        nodeResult.setDagId(dagId);
        nodeResult.setNodeId(nodeId);

        logger.debug("Report progress for dag({}), node({})，progress: {}",
                dagId, nodeId, progress);
        // Truncated to a whole percent: 0.456 is sent as 45.
        nodeResult.setProgress((int) (progress * 100));

        nodeMasterClient.updateNode(nodeResult);
    }


    /**
     * Nothing is reported when the tracking settings are local only.
     */
    private void reportLog(int jobMetricId) {
        // Report job log
        logger.debug("Report log urls");
        if (!getTrackingStrategy().getTrackingSettings().isLocalOnly()) {
            String jobId = job.getId().toString();
            String jobLogName = jobId + ".log";
            // For job id j1 the log path is <logPath>/j1/j1.log.
            String jobLogPath = Paths.get(logPath, jobId, jobLogName).toString();
            File appLogFile = new File(jobLogPath);

            ProphetErrorCode errorCode = null;

            if (getFinalStatus() == JobStatus.FAILED) {
                // Look for a known failure cause in the log of a failed job
                errorCode = grepErrorCodeFromLog(appLogFile);
            }


            // File.length is 0 when the log file does not exist, so a missing log is still
            // reported, with size 0.
            long size = appLogFile.length();
            nodeMasterClient.reportJobLog(jobMetricId,
                    jobLogPath, size, errorCode);

            // Report job report
            List<String> reportPaths = job.getReportPaths();
            logger.debug("{} report paths found", reportPaths.size());
            HdfsDataProvider provider = getHdfsDataProvider();
            // The index counts every report path, missing ones included, so file names keep each
            // report's position in the list. One failing report is logged, and the rest are still
            // processed.
            for (int i = 0; i < reportPaths.size(); i++) {
                try {
                    if (!provider.exists(reportPaths.get(i))) {
                        logger.warn("Report path {} not found!", reportPaths.get(i));
                        continue;
                    }
                    String report = provider.readAllText(reportPaths.get(i));
                    // For the second path of dag 3, node 7, this gives job_report_1_dag_3_node_7
                    // under logPath.
                    String reportFileName = String.format("job_report_%d_dag_%d_node_%d",
                            i, job.getDagId(), job.getNodeId());
                    File reportFile = Paths.get(logPath, reportFileName).toFile();
                    FileUtils.write(reportFile, report);
                    nodeMasterClient.reportJobLog(jobMetricId, reportFile.toString(), reportFile.length(), null);
                } catch (Exception e) {
                    logger.error("Failed to dump report", e);
                }
            }

            try {
                if (timelineServiceEnabled) {
                    LogUtils.downloadVitalLog(logPath, job.getApplicationId());
                }
            } catch (Exception e) {
                logger.error("Failed to download vital log", e);
            }
        }
    }

    /**
     * Builds a new provider on each call from the HDFS and Kerberos settings in configuration.
     */
    private HdfsDataProvider getHdfsDataProvider() {
        String host = configClient.get("common.hdfs.fs-host");
        int port = configClient.getInt("common.hdfs.fs-port");
        String haCluster = configClient.get("common.hdfs.ha-cluster");
        String kerberosUser = configClient.get("kerberos.user");
        String kerberosKeytabFilePath = configClient.get("kerberos.keytab-file-path");
        return HdfsDataProvider.builder().host(host).port(port)
                .haCluster(haCluster)
                .kerberosUser(kerberosUser)
                .kerberosKeytabFilePath(kerberosKeytabFilePath)
                .build();
    }

    /**
     * Returns EXCEED_MEMORY at the first line containing "beyond physical memory". No such line,
     * or a read error such as a missing file, gives null.
     */
    private ProphetErrorCode grepErrorCodeFromLog(File appLogFile) {
        try (BufferedReader br = new BufferedReader(new FileReader(appLogFile))) {
            String line = br.readLine();
            while (line != null) {
                if (line.contains("beyond physical memory")) {
                    return ProphetErrorCode.EXCEED_MEMORY;
                }
                line = br.readLine();
            }
        } catch (IOException e) {
            logger.warn("Failed to read log file.", e);
        }

        return null;
    }

    /**
     * Builds the first metric, with status PENDING and the strategy's start time. Any exception is
     * logged, and null is returned instead.
     */
    private JobMetric buildJobMetricFromJob(Job job) {
        try {
            Preconditions.checkNotNull(job.getTracker());
            // The strategy comes from the job's own tracker, not from this tracker's field.
            TrackingStrategy trackingStrategy = job.getTracker().getTrackingStrategy();
            Preconditions.checkNotNull(trackingStrategy);
            JobMetric metric = new JobMetric();
            metric.setDagId(job.getDagId());
            metric.setNodeId(job.getNodeId());
            metric.setJobId(job.getId().toString());
            metric.setPlatform(job.getId().getPlatform().getValue());
            metric.setName(trackingStrategy.getApplicationName());
            metric.setStatus(JobStatus.PENDING.getValue());
            metric.setStartTime(trackingStrategy.getStartTime());

            // Only jobs that are not InPlaceExecutable are looked up in YARN by application id,
            // for the tracking URL, and only they get an accumulator path.
            if (!(job instanceof InPlaceExecutable)) {
                ApplicationId appId = ConverterUtils.toApplicationId(job.getApplicationId());
                ApplicationReport applicationReport = YarnUtils.getApplicationReport(appId);
                metric.setTrackUrl(applicationReport.getTrackingUrl());
                metric.setAccumulatorJsonPath(trackingStrategy.getTrackingSettings().getTrackingPath());
            }

            return metric;
        } catch (Exception e) {
            logger.error("Failed to build job metric, job is: {}", job, e);
            return null;
        }
    }

    public void setJob(Job job) {
        this.job = job;
    }

    /**
     * Null until doTrack has ended.
     */
    public JobStatus getFinalStatus() {
        return finalStatus;
    }

    public TrackingStrategy getTrackingStrategy() {
        return trackingStrategy;
    }
}
