/*
 * Waits for a YARN application to reach a finished status, checking every two seconds, then has
 * YarnUtils dump its aggregated log into one file. The constructor creates <root>/<appId> from the
 * common.log.path setting, so the target folder exists before doDump runs. Any exception while
 * polling or dumping, interruption included, is logged and not rethrown, so doDump returns
 * normally either way.
 */
package com.dravetor.nodesdk.tracker.logdumper;

import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.nodesdk.util.YarnUtils;
import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;
import com.google.common.base.Preconditions;

import java.io.File;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
使用SDK获取YarnLog
相比RealTimeLogDumper具有精简的特点
 */
public class FinalLogDumper extends LogDumper{
	private static final Logger logger = LoggerFactory.getLogger(FinalLogDumper.class);

	private ProphetConfiguration configClient = ProphetConfigurationFactory.getConfigClient();
	/**
	 * Field initializers run in textual order before the constructor body, so configClient is
	 * already set here and ROOT_LOG_HOME is ready when createLogFolder reads it.
	 */
	private final String ROOT_LOG_HOME = configClient.get("common.log.path");
  private ApplicationId applicationId;
  private String rootLogPath;

  public FinalLogDumper(ApplicationId applicationId) {
  	Preconditions.checkNotNull(applicationId,"ApplicationId should not be null.");
		this.applicationId = applicationId;
		createLogFolder();
	}

	@Override
	public void doDump() {
		JobStatus jobStatus;
		try {
			while (true){
				jobStatus = YarnUtils.getStatus(applicationId);
				if (JobStatus.isFinishedStatus(jobStatus)){
					YarnUtils.dumpYarnLog(applicationId,getLogPath());
					return;
				}
				Thread.sleep(2000L);
			}
		} catch (Exception e) {
			logger.error("Failed to dump log in FinalLogDumper.",e);
		}

	}

	private void createLogFolder(){
		String logFolder = this.ROOT_LOG_HOME + "/" + this.applicationId.toString();
		File file = new File(logFolder);
		if(!file.exists()) {
			file.mkdirs();
		}
		this.rootLogPath = logFolder;
	}

	public String getLogPath(){
		// For application id A this gives <root>/A/A.log, the same path RealtimeLogDumper's final
		// dump writes to.
		return this.rootLogPath + "/" + applicationId.toString() + ".log";
	}

}
