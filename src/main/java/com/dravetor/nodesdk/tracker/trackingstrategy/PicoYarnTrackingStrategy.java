/*
 * Tracks a job submitted through Pico YARN almost entirely by its YARN application id. Progress,
 * status, times, name, resource usage and log dumping all parse the settings' id into an
 * ApplicationId and ask YARN through YarnUtils. Only the accumulator JSON comes from the settings'
 * tracking path. No result is cached, so each call queries afresh. With the no-arg constructor,
 * setTrackingSettings has to be called before any query, otherwise the queries fail with a
 * NullPointerException.
 */
package com.dravetor.nodesdk.tracker.trackingstrategy;

import com.dravetor.nodesdk.job.JobResource;
import com.dravetor.nodesdk.tracker.logdumper.FinalLogDumper;
import com.dravetor.nodesdk.tracker.logdumper.LogDumper;
import com.dravetor.nodesdk.tracker.logdumper.RealtimeLogDumper;
import com.dravetor.nodesdk.tracker.trackingsettings.PicoYarnTrackingSettings;
import com.dravetor.nodesdk.tracker.trackingsettings.TrackingSettings;
import com.dravetor.nodesdk.util.IOUtils;
import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.nodesdk.util.YarnUtils;
import com.google.common.base.Preconditions;

import java.util.concurrent.Future;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationResourceUsageReport;
import org.apache.hadoop.yarn.util.ConverterUtils;

/**
 * Pico yarn提交的任务的跟踪策略
 */
public class PicoYarnTrackingStrategy implements TrackingStrategy{

    /**
     * The strategy's only state. It is null after the no-arg constructor and is replaced outright
     * by setTrackingSettings.
     */
    private PicoYarnTrackingSettings picoYarnTrackingSettings;

    public PicoYarnTrackingStrategy() {

    }

    public PicoYarnTrackingStrategy(TrackingSettings trackingSettings) {
        Preconditions.checkNotNull(trackingSettings, "TrackingSettings should not be null.");
        // Unchecked downcast: any TrackingSettings that is not a PicoYarnTrackingSettings throws
        // ClassCastException here, so only the matching settings type is accepted.
        PicoYarnTrackingSettings picoYarnTrackingSettings = (PicoYarnTrackingSettings) trackingSettings;
        this.picoYarnTrackingSettings = picoYarnTrackingSettings;
    }

    @Override
    public TrackingSettings getTrackingSettings() {
        return this.picoYarnTrackingSettings;
    }

    @Override
    public void setTrackingSettings(TrackingSettings trackingSettings) {
        Preconditions.checkNotNull(trackingSettings, "TrackingSettings should not be null.");
        PicoYarnTrackingSettings picoYarnTrackingSettings = (PicoYarnTrackingSettings) trackingSettings;
        this.picoYarnTrackingSettings = picoYarnTrackingSettings;
    }

    /**
     * 根据yarn id向Yarn ResourceManager获取作业的运行进度
     * @return 作业的运行进度
     */
    @Override
    public double getProgress() throws Exception{
        Preconditions.checkNotNull(picoYarnTrackingSettings);
        String Id = this.picoYarnTrackingSettings.getId();
        Preconditions.checkNotNull(Id);
        ApplicationId applicationId = ConverterUtils.toApplicationId(Id);
        // Unlike the HDP and Spark strategies, progress here comes straight from YARN for this
        // application rather than from a tracking path or URL.
        double progress = YarnUtils.getProgress(applicationId);
        return progress;
    }

    /**
     * 根据yarn id向Yarn ResourceManager获取作业的运行状态
     * @return 作业的运行状态
     */
    @Override
    public JobStatus getStatus() throws Exception {
        Preconditions.checkNotNull(picoYarnTrackingSettings);
        String Id = this.picoYarnTrackingSettings.getId();
        Preconditions.checkNotNull(Id);
        // toApplicationId expects YARN's application_<clusterTimestamp>_<sequence> form and throws
        // for a malformed id before YARN is contacted.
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
        String id = picoYarnTrackingSettings.getId();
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
        String id = picoYarnTrackingSettings.getId();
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
        String id = picoYarnTrackingSettings.getId();
        Preconditions.checkNotNull(id);
        return YarnUtils.getApplicationName(ConverterUtils.toApplicationId(id));
    }

    @Override
    public JobResource getJobResource() throws Exception{
        JobResource ret = new JobResource();
        String id = picoYarnTrackingSettings.getId();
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
        Preconditions.checkNotNull(this.picoYarnTrackingSettings);
        String Id = this.picoYarnTrackingSettings.getId();
        boolean realTimeLog = this.picoYarnTrackingSettings.isRealTimeLog();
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
            // Any exception, including missing settings or an unreadable accumulator file, is
            // caught and turned into null, so a null result covers both an error and absent data.
            return IOUtils.readAccumulatorJsonFile(this.picoYarnTrackingSettings.getTrackingPath());
        }catch (Exception e) {
            return null;
        }
    }
}
