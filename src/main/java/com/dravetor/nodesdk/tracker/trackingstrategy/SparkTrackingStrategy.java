/*
 * Tracks a Spark job running on YARN. SparkProgressHelper computes progress from the settings'
 * tracking URL together with the job id. Status, times, name, resource usage and log dumping go to
 * YARN by parsing that same id into an ApplicationId. The accumulator JSON is read from the
 * tracking path, a separate setting from the URL. Each call reads the settings and queries again
 * without caching, and when the no-arg constructor is used, setTrackingSettings must come first,
 * or the queries throw a NullPointerException.
 */
package com.dravetor.nodesdk.tracker.trackingstrategy;

import com.dravetor.nodesdk.job.JobResource;
import com.dravetor.nodesdk.tracker.logdumper.FinalLogDumper;
import com.dravetor.nodesdk.tracker.logdumper.LogDumper;
import com.dravetor.nodesdk.tracker.logdumper.RealtimeLogDumper;
import com.dravetor.nodesdk.tracker.progresshelper.ProgressHelper;
import com.dravetor.nodesdk.tracker.progresshelper.SparkProgressHelper;
import com.dravetor.nodesdk.tracker.trackingsettings.SparkTrackingSettings;
import com.dravetor.nodesdk.tracker.trackingsettings.TrackingSettings;
import com.dravetor.nodesdk.util.IOUtils;
import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.nodesdk.util.YarnUtils;
import com.google.common.base.Preconditions;

import java.util.concurrent.Future;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationResourceUsageReport;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spark提交的作业的跟踪策略
 */
public class SparkTrackingStrategy implements TrackingStrategy{

    /**
     * Instance logger, used only to record the id on each status query.
     */
    private Logger logger = LoggerFactory.getLogger(SparkTrackingStrategy.class);

    /**
     * The strategy's only state. It is null after the no-arg constructor and is replaced outright
     * by setTrackingSettings.
     */
    private SparkTrackingSettings sparkTrackingSettings;

    public SparkTrackingStrategy() {

    }

    public SparkTrackingStrategy(TrackingSettings trackingSettings) {
        Preconditions.checkNotNull(trackingSettings, "TrackingSettings should not be null.");
        // Unchecked downcast: any TrackingSettings that is not a SparkTrackingSettings throws
        // ClassCastException here, so only the matching settings type is accepted.
        SparkTrackingSettings sparkTrackingSettings = (SparkTrackingSettings) trackingSettings;
        this.sparkTrackingSettings = sparkTrackingSettings;
    }

    @Override
    public TrackingSettings getTrackingSettings() {
        return this.sparkTrackingSettings;
    }

    @Override
    public void setTrackingSettings(TrackingSettings trackingSettings) {
        Preconditions.checkNotNull(trackingSettings, "TrackingSettings should not be null.");
        SparkTrackingSettings sparkTrackingSettings = (SparkTrackingSettings) trackingSettings;
        this.sparkTrackingSettings = sparkTrackingSettings;
    }

    /**
     * 根据trackingUrl和id获取作业的运行进度
     * @return 作业的运行进度
     */
    @Override
    public double getProgress() throws Exception{
        Preconditions.checkNotNull(sparkTrackingSettings);
        String baseUrl = sparkTrackingSettings.getTrackingUrl();
        String Id= this.sparkTrackingSettings.getId();
        Preconditions.checkNotNull(baseUrl);
        Preconditions.checkNotNull(Id);
        // The same id string goes to the Spark helper here and is parsed as a YARN ApplicationId
        // in the other queries, so one value serves both sources.
        ProgressHelper progressHelper = new SparkProgressHelper(Id, baseUrl);
        return progressHelper.getProgress();
    }

    /**
     * 根据yarn id向Yarn ResourceManager获取作业的运行状态
     * @return 作业的运行状态
     */
    @Override
    public JobStatus getStatus() throws Exception{
        Preconditions.checkNotNull(sparkTrackingSettings);
        String Id = this.sparkTrackingSettings.getId();
        Preconditions.checkNotNull(Id);
        // The raw id is logged before parsing, so an id that makes toApplicationId throw still
        // shows up at info level.
        logger.info("Id is: " + Id);
        ApplicationId applicationId = ConverterUtils.toApplicationId(Id);
        JobStatus status = YarnUtils.getStatus(applicationId);
        return status;
    }

    /**
     * 根据yarn id向Yarn ResourceManager获取作业开始时间
     * @return 作业开始时间(timestamp)
     */
    @Override
    public Long getStartTime() throws Exception{
        String id = sparkTrackingSettings.getId();
        Preconditions.checkNotNull(id);
        // The primitive long is boxed back into a Long on return, so this method either returns a
        // value or throws, and never returns null itself.
        long startTime = YarnUtils.getStartTime(ConverterUtils.toApplicationId(id));
        return startTime;
    }

    /**
     * 根据yarn id向Yarn ResourceManager获取作业完成时间
     * @return 作业完成时间(timestamp)
     */
    @Override
    public Long getFinishTime() throws Exception{
        String id = sparkTrackingSettings.getId();
        Preconditions.checkNotNull(id);
        long finishTime = YarnUtils.getFinishTime(ConverterUtils.toApplicationId(id));
        return finishTime;
    }

    /**
     * 根据yarn id向Yarn ResourceManager获取作业名称
     * @return 作业名称
     */
    @Override
    public String getApplicationName() throws Exception{
        String id = sparkTrackingSettings.getId();
        Preconditions.checkNotNull(id);
        return YarnUtils.getApplicationName(ConverterUtils.toApplicationId(id));
    }

    @Override
    public JobResource getJobResource() throws Exception{
        JobResource ret = new JobResource();
        String id = sparkTrackingSettings.getId();
        // Copies three figures from the YARN usage report: memory and virtual cores from the used
        // resources, and the number of containers currently in use.
        ApplicationResourceUsageReport report = YarnUtils.getApplicationResource(ConverterUtils.toApplicationId(id));
        ret.setMemory(report.getUsedResources().getMemory());
        ret.setVCores(report.getUsedResources().getVirtualCores());
        ret.setNumUsedContainers(report.getNumUsedContainers());
        return ret;
    }

    /**
     * 根据yarn id异步转储作业的日志，按配置选择实时或最终日志
     */
    @Override
    public Future dumpLog() throws Exception {
        Preconditions.checkNotNull(this.sparkTrackingSettings);
        String Id = this.sparkTrackingSettings.getId();
        boolean realTimeLog = this.sparkTrackingSettings.isRealTimeLog();
        Preconditions.checkNotNull(Id);
        Preconditions.checkNotNull(realTimeLog);
        ApplicationId applicationId = ConverterUtils.toApplicationId(Id);
        Future ret;
        // A realTimeLog of false picks FinalLogDumper and true picks RealtimeLogDumper. Both run
        // through doDumpAsync, so this method returns at once with a Future the caller can wait
        // on.
        if(!realTimeLog) {
            LogDumper logDumper = new FinalLogDumper(applicationId);
            ret = logDumper.doDumpAsync();
        } else {
            LogDumper logDumper = new RealtimeLogDumper(applicationId);
            ret = logDumper.doDumpAsync();
        }

        return ret;
    }

    @Override
    public String getAccumulatorJson() {
        try {
            // Reads from the tracking path, not the tracking URL used for progress. Any exception
            // is caught and turned into null, so a null result covers both a failure and absent
            // data.
            return IOUtils.readAccumulatorJsonFile(this.sparkTrackingSettings.getTrackingPath());
        }catch (Exception e) {
            return null;
        }
    }
}
