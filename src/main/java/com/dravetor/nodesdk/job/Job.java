/*
 * Base for a job that is launched, tracked and reported through pluggable launcher, tracker and
 * reporter objects, with Lombok generating accessors. launch must come first: it stores the id the
 * launcher returns and copies it into the tracker's settings. track and report then hand the job
 * to the tracker and reporter.
 */
package com.dravetor.nodesdk.job;

import com.dravetor.nodesdk.launcher.Launcher;
import com.dravetor.nodesdk.reporter.Reporter;
import com.dravetor.nodesdk.tracker.TrackerImpl;
import com.dravetor.nodesdk.tracker.trackingsettings.TrackingSettings;
import com.dravetor.prophet.core.dag.SlotObject;
import com.google.common.base.Preconditions;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public abstract class Job {
    private Logger logger = LoggerFactory.getLogger(Job.class);
    private JobId id;
    private TrackerImpl tracker;
    private Launcher launcher;
    private Reporter reporter;
    private List<String> reportPaths = new ArrayList<>();
    private Integer dagId;
    private Integer nodeId;
    private Integer userId;

    private List<SlotObject> outputSlotObjects;

    private String jobName;
    private String tempWorkingDir;

    public void launch() throws Exception {
        // Checks run before launching, so a job with no DAG id, node id or launcher throws a
        // NullPointerException with the given message instead of launching.
        Preconditions.checkNotNull(getDagId(), "dag id not null!");
        Preconditions.checkNotNull(getNodeId(), "node id is null!");
        Preconditions.checkNotNull(launcher, "launcher is null!");
        logger.info("Launch job, launcher is: {}", launcher.getClass().getCanonicalName());
        JobId jobId = launcher.launch(this);
        setId(jobId);

        // Pass the launched job's id on to the tracking settings
        TrackingSettings settings = tracker.getTrackingStrategy().getTrackingSettings();
        settings.setId(jobId.getId());
    }

    public void track() throws Exception {
        // Binds the tracker to this job before doTrack runs.
        tracker.setJob(this);
        tracker.doTrack();
    }

    public void report() throws Exception {
        reporter.report(this);
    }

    /**
     * Reads the id stored by launch and throws NullPointerException while no id is set.
     */
    public String getApplicationId() {
        return id.getId();
    }

}
