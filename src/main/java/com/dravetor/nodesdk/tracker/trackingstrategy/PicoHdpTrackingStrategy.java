/*
 * Tracks a Pico HDP job by drawing on two sources. Progress and the accumulator JSON are read from
 * the tracking path in the settings. Status, start and finish times, name, resource usage and log
 * dumping go to YARN by parsing the settings' id into an ApplicationId. Each call reads the
 * settings again and keeps no result, so every query goes back to its source. When the no-arg
 * constructor is used, setTrackingSettings must run first, or the queries fail with a
 * NullPointerException.
 */
package com.dravetor.nodesdk.tracker.trackingstrategy;

import com.dravetor.nodesdk.job.JobResource;
import com.dravetor.nodesdk.tracker.logdumper.FinalLogDumper;
import com.dravetor.nodesdk.tracker.logdumper.LogDumper;
import com.dravetor.nodesdk.tracker.logdumper.RealtimeLogDumper;
import com.dravetor.nodesdk.tracker.progresshelper.PicoProgressHelper;
import com.dravetor.nodesdk.tracker.progresshelper.ProgressHelper;
import com.dravetor.nodesdk.tracker.trackingsettings.PicoHdpTrackingSettings;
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
 * PicoHdp提交的作业的跟踪策略
 */
public class PicoHdpTrackingStrategy implements TrackingStrategy{

    /**
     * The strategy's only state. It is null after the no-arg constructor and is replaced outright
     * by setTrackingSettings.
     */
    private PicoHdpTrackingSettings picoHdpTrackingSettings;

    public PicoHdpTrackingStrategy() {

    }

    public PicoHdpTrackingStrategy(TrackingSettings trackingSettings) {
        Preconditions.checkNotNull(trackingSettings, "TrackingSettings should not be null.");
        // Unchecked downcast: any TrackingSettings that is not a PicoHdpTrackingSettings throws
        // ClassCastException here, so this strategy accepts only its own settings type.
        PicoHdpTrackingSettings picoHdpTrackingSettings = (PicoHdpTrackingSettings) trackingSettings;
        this.picoHdpTrackingSettings = picoHdpTrackingSettings;
    }

    @Override
    public TrackingSettings getTrackingSettings() {
        return this.picoHdpTrackingSettings;
    }

    @Override
    public void setTrackingSettings(TrackingSettings trackingSettings) {
        Preconditions.checkNotNull(trackingSettings, "TrackingSettings should not be null.");
        PicoHdpTrackingSettings picoHdpTrackingSettings = (PicoHdpTrackingSettings) trackingSettings;
        this.picoHdpTrackingSettings = picoHdpTrackingSettings;
    }

    /**
     * 根据trackingPath获取作业的运行进度
     * @return 作业的运行进度
     */
    @Override
    public double getProgress() throws Exception{
        Preconditions.checkNotNull(picoHdpTrackingSettings);
        String trackingPath = picoHdpTrackingSettings.getTrackingPath();
        Preconditions.checkNotNull(trackingPath);
        // A new helper is built on each call, so the progress reflects what the tracking path
        // holds at this moment; how it is read and what counts as failure are up to
        // PicoProgressHelper.
        ProgressHelper progressHelper = new PicoProgressHelper(trackingPath);
        double progress = progressHelper.getProgress();
        return progress;
    }

    /**
     * 根据yarn id向Yarn ResourceManager获取作业的运行状态
     * @return 作业的运行状态
     */
    @Override
    public JobStatus getStatus() throws Exception {
        Preconditions.checkNotNull(picoHdpTrackingSettings);
        String Id= this.picoHdpTrackingSettings.getId();
        Preconditions.checkNotNull(Id);
        // toApplicationId expects YARN's application_<clusterTimestamp>_<sequence> form and throws
        // for a malformed id before any ResourceManager call is made.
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
        String id = picoHdpTrackingSettings.getId();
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
        String id = picoHdpTrackingSettings.getId();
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
        String id = picoHdpTrackingSettings.getId();
        Preconditions.checkNotNull(id);
        return YarnUtils.getApplicationName(ConverterUtils.toApplicationId(id));
    }

    @Override
    public JobResource getJobResource() throws Exception{
        JobResource ret = new JobResource();
        String id = picoHdpTrackingSettings.getId();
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
    public Future<Void> dumpLog() throws Exception {
        Preconditions.checkNotNull(this.picoHdpTrackingSettings);
        String Id = this.picoHdpTrackingSettings.getId();
        boolean realTimeLog = this.picoHdpTrackingSettings.isRealTimeLog();
        Preconditions.checkNotNull(Id);
        Preconditions.checkNotNull(realTimeLog);
        ApplicationId applicationId = ConverterUtils.toApplicationId(Id);
        Future<Void> ret;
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
        // Any failure, including missing settings or an unreadable file under the tracking path,
        // is caught and turned into null, so a null result covers both an error and absent data.
        try {
            return IOUtils.readAccumulatorJsonFile(this.picoHdpTrackingSettings.getTrackingPath());
        }catch (Exception e) {
            return null;
        }
    }
}
