package com.dravetor.nodesdk.tracker.trackingstrategy;

import com.dravetor.nodesdk.job.JobResource;
import com.dravetor.nodesdk.tracker.trackingsettings.TrackingSettings;
import com.dravetor.nodesdk.util.JobStatus;

import java.util.concurrent.Future;

/**
 * 跟踪策略接口
 */
public interface TrackingStrategy {

    //获取跟踪策略的配置
    TrackingSettings getTrackingSettings();
    //设置跟踪策略的配置
    void setTrackingSettings(TrackingSettings trackingSettings);
    //获取作业的运行进度
    double getProgress()throws Exception;
    //获取作业的运行状态
    JobStatus getStatus()throws Exception;
    //获取作业开始时间
    Long getStartTime()throws Exception;
    //获取作业结束时间
    Long getFinishTime()throws Exception;
    //获取作业名称
    String getApplicationName()throws Exception;
    //获取作业资源信息
    JobResource getJobResource()throws Exception;
    //异步转储作业日志
    Future dumpLog() throws Exception;
    //获取累加器指标的Json
    String getAccumulatorJson();

}
