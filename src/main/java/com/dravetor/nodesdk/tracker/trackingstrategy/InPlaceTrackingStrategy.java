/*
 * Holds a job's tracking values in memory: whoever runs the job pushes progress, status, times,
 * name and resources through the setters, and the TrackingStrategy getters simply hand back
 * whatever was last stored. Nothing is queried remotely, so until a setter is called progress
 * reads 0.0 and every other getter returns null. The stored TrackingSettings is kept only for its
 * getter and is not consulted by any other method.
 */
package com.dravetor.nodesdk.tracker.trackingstrategy;

import com.dravetor.nodesdk.job.JobResource;
import com.dravetor.nodesdk.tracker.trackingsettings.TrackingSettings;
import com.dravetor.nodesdk.util.JobStatus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class InPlaceTrackingStrategy implements TrackingStrategy {

    /**
     * Primitive double, so it starts at 0.0 rather than null, unlike the other tracked fields.
     */
    private double progress;
    private JobStatus status;
    private Long startTime;
    private Long finishTime;
    private String applicationName;
    private JobResource jobResource;

    private TrackingSettings trackingSettings;

    @Override
    public TrackingSettings getTrackingSettings() {
        return this.trackingSettings;
    }

    @Override
    public void setTrackingSettings(TrackingSettings trackingSettings) {
        this.trackingSettings = trackingSettings;
    }

    @Override
    public double getProgress() throws Exception {
        return progress;
    }

    @Override
    public JobStatus getStatus() throws Exception {
        return status;
    }

    @Override
    public Long getStartTime() throws Exception {
        return startTime;
    }

    @Override
    public Long getFinishTime() throws Exception {
        return finishTime;
    }

    @Override
    public String getApplicationName() throws Exception {
        return applicationName;
    }

    @Override
    public JobResource getJobResource() throws Exception {
        return jobResource;
    }

    /**
     * 本地作业没有需要转储的日志，返回一个空任务
     */
    @Override
    public Future dumpLog() throws Exception {
        // Each call makes its own single-thread executor and runs an empty task on it; calling
        // shutdown right after submit lets that task finish and then lets the thread exit, so the
        // returned Future completes with no result.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future future = executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        });
        executor.shutdown();
        return future;
    }

    @Override
    public String getAccumulatorJson() {
        // In-place jobs produce no accumulator metrics, so callers always get null here.
        return null;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setFinishTime(Long finishTime) {
        this.finishTime = finishTime;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setJobResource(JobResource jobResource) {
        this.jobResource = jobResource;
    }
}
