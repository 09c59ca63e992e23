/*
 * Copies a YARN application's container logs to local files while it runs, and keeps its
 * aggregated log once it ends. Each 15-second round reads the current attempt's containers,
 * scrapes each container's log page for stderr and stdout links, and overwrites copies under
 * <root>/<appId>/<attemptId>/<containerId>/. The lowest-id container is also written to
 * <root>/<appId>/<attemptId>/ and recorded on attemptIdStack. That record lets a later round
 * refresh the previous attempt and lets the final step fetch the last attempt from the log server.
 * IO failures are retried next round; any other exception ends doDump.
 */
package com.dravetor.nodesdk.tracker.logdumper;

import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.nodesdk.util.YarnUtils;
import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;
import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.ContainerReport;
import org.apache.http.client.fluent.Request;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealtimeLogDumper extends LogDumper {
	private static final Logger logger = LoggerFactory.getLogger(RealtimeLogDumper.class);
	/**
	 * Seconds slept between polling rounds; doDump multiplies by 1000L, so 15 becomes 15000 ms as
	 * a long.
	 */
	private static final int QUERY_INTERVAL_IN_SECOND = 15;
	/**
	 * Number of fetches of one log page before giving up; each empty result is followed by a
	 * 3-second sleep, so one link lookup can take five requests and 15 seconds of waiting.
	 */
	private static final int REAL_TIME_LOG_DUMPPING_RETRY_TIME = 5;

	private ProphetConfiguration configClient = ProphetConfigurationFactory.getConfigClient();
	/**
	 * Base of the log server URLs built in createFinalAttemptIdLogRootUrl.
	 */
	private final String YARN_LOG_SERVER_URL = configClient.get("common.yarn.log.server.url");
	private final String ROOT_LOG_Home = configClient.get("common.log.path");

	private ApplicationId applicationId;
	private String rootLogPath;
	/**
	 * Entries built by dumpAttemptIdLog, one per AM attempt seen; the top is always the most
	 * recent attempt.
	 */
	private Stack<AttemptIdInfo> attemptIdStack = new Stack<>();

	public RealtimeLogDumper(ApplicationId applicationId) throws Exception {
		Preconditions.checkNotNull(applicationId, "ApplicationId should not be null.");
		this.applicationId = applicationId;
		createLogFolder();
	}

	private void createLogFolder() {
		String logFolder = this.ROOT_LOG_Home + "/" + this.applicationId.toString();
		File file = new File(logFolder);
		if (!file.exists()) {
			file.mkdirs();
		}
		this.rootLogPath = logFolder;
	}

	@Override
	public void doDump() {
		JobStatus jobStatus;
		try {
			while (true) {
				// Status is checked first, so the round that sees the job finished does the final
				// dumps instead of another scrape.
				jobStatus = YarnUtils.getStatus(applicationId);
				if (JobStatus.isFinishedStatus(jobStatus)) {
					// Does nothing if no polling round pushed an attempt before the job finished.
					// A page that cannot be fetched does not keep the aggregated log from being dumped.
					try {
						dumpFinalAttemptIdLog();
					} catch (IOException e) {
						logger.warn("Failed to dump the final attempt log.", e);
					}
					// Writes the aggregated log to <root>/<appId>/<appId>.log, the path
					// FinalLogDumper.getLogPath also gives.
					dumpFinalLog();
					return;
				}
				ApplicationReport applicationReport = YarnUtils.getApplicationReport(this.applicationId);
				// After an AM failure this id can differ from the last round's; dumpAttemptIdLog
				// compares it with the stack top to notice the change.
				ApplicationAttemptId applicationAttemptId = applicationReport.getCurrentApplicationAttemptId();

				// A page that cannot be fetched is fetched again in the next round.
				try {
					dumpContainersLog(applicationAttemptId);
					dumpAttemptIdLog(applicationAttemptId);
				} catch (IOException e) {
					logger.warn("Failed to dump the running job's logs, retry in the next round.", e);
				}
				Thread.sleep(QUERY_INTERVAL_IN_SECOND * 1000L);
			}
		} catch (Exception e) {
			// Non-IO failures, such as YARN client errors or an interrupt during sleep, stop the
			// dumping; since nothing is rethrown, doDumpAsyncWiithCallback still reports true.
			logger.error("Failed to dump Log in RealtimeLogDumper.", e);
		}
	}

	// 获取该AppAttemptId下的所有Container的StdErr和StdOut，并存入本地
	private void dumpContainersLog(ApplicationAttemptId applicationAttemptId) throws Exception {
		// 获取该ApplicationAttempId下的所有Container报告
		List<ContainerReport> containerReports = YarnUtils.getYarnClient().getContainers(applicationAttemptId);
		// Every container of the attempt, the AM container included, gets its own stderr and
		// stdout files, rewritten each round.
		for (ContainerReport containerReport : containerReports) {
			// 获取ContainerReport中的信息：ContainerId和Log链接
			ContainerId containerId = containerReport.getContainerId();
			String containerIdLogRootUrl = containerReport.getLogUrl();

			ArrayList<String> containerLogPaths = createContainerLogPaths(applicationAttemptId, containerId);
			ArrayList<String> containerLogUrls = createContainerLogUrls(containerIdLogRootUrl);
			dumpLogFromHTML(containerLogUrls, containerLogPaths);
		}
	}


	// 获取AppAttemptId中的AM的StdErr和StdOut，并存入本地
	private void dumpAttemptIdLog(ApplicationAttemptId applicationAttemptId) throws Exception {
		// 获取该ApplicationAttempId下的AM的Container报告
		ContainerReport containerReport = getAttemptIdReport(applicationAttemptId);
		// An attempt with no containers yet leaves the stack unchanged, so the previous attempt
		// stays on top.
		if (containerReport == null) {
			return;
		}

		// 获取AM的Container的信息：Log链接
		String containerIdLogRootUrl = containerReport.getLogUrl();

		// 根据containerIdLogRootUrl获取这个AM的StdErr和StdOut的Log链接
		ArrayList<String> attemptIdLogUrls = createContainerLogUrls(containerIdLogRootUrl);

		// 根据applicationAttemptId获取Am的Container的路径
		ArrayList<String> attemptIdLogPaths = createAttemptIdLogPaths(applicationAttemptId.toString());

		// 根据Log链接和路径获取Log
		dumpLogFromHTML(attemptIdLogUrls, attemptIdLogPaths);

		// --------------以下逻辑是为了获取没有完成的AppAttemptId下面的最后一个Container的Log
		if (!attemptIdStack.isEmpty()) {
			//下面就是Am切换之后获取上一个AppAttempId下的最后一个Container的Log的逻辑
			AttemptIdInfo lastAttemptIdInfo = attemptIdStack.pop();
			// 通过比较AttemptIdInfo中的applicationAttemptId,来判断是否属于同一个app，如果是最后一个app是同一个app就跳过，因为在获取它的Container的log的时候已经把最后一个Container算上了
			if (!lastAttemptIdInfo.getApplicationAttemptId().equals(applicationAttemptId)) {
				// The attempt has changed, so the previous AM's saved URLs, with the start offsets
				// computed when they were saved, are fetched once more before the entry is pushed
				// back under the new one.
				ArrayList<String> lastAttemptIdLogUrls = lastAttemptIdInfo.getAttemptIdLogUrls();
				ArrayList<String> lastAttemptIdLogPaths = lastAttemptIdInfo.getAttemptIdLogPaths();
				dumpLogFromHTML(lastAttemptIdLogUrls, lastAttemptIdLogPaths);
				//把它放回去避免之前执行pop用空
				attemptIdStack.push(lastAttemptIdInfo);
			}
		}

		//把这个AttemptIdInfo放在Stack中，以便获取AM的失败是最后一个Container的Log使用
		AttemptIdInfo newAttemptIdAttemptIdInfo = new AttemptIdInfo(applicationAttemptId, containerReport, attemptIdLogUrls, attemptIdLogPaths);
		// Pushed in every case: after a same-attempt round the top is replaced and the size is
		// unchanged, and after a change the stack grows by one.
		attemptIdStack.push(newAttemptIdAttemptIdInfo);
	}

	private void dumpFinalAttemptIdLog() throws Exception {
		if (!attemptIdStack.isEmpty()) {
			// Peek rather than pop, so the entry stays; only its saved paths are reused, while the
			// URLs are rebuilt against YARN_LOG_SERVER_URL and overwrite the same stderr.log and
			// stdout.log.
			AttemptIdInfo attemptIdInfo = attemptIdStack.peek();
			String finalAttemptIdLogRootUrl = createFinalAttemptIdLogRootUrl(attemptIdInfo);
			ArrayList<String> finalAttemptIdUrls = getFinalAttemptIdUrls(finalAttemptIdLogRootUrl);
			ArrayList<String> finalAttemptIdLogPaths = attemptIdInfo.getAttemptIdLogPaths();
			dumpLogFromHTML(finalAttemptIdUrls, finalAttemptIdLogPaths);
		}
	}

	private void dumpFinalLog() throws Exception {
		String finalLogPath = this.rootLogPath + "/" + applicationId.toString() + ".log";
		File file = new File(finalLogPath);
		// Recreates <root>/<appId> if it no longer exists when the job ends.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		logger.info("Dumping log to finalLogPath: {}", finalLogPath);
		YarnUtils.dumpYarnLog(this.applicationId, finalLogPath);
	}



	//获取ApplicationAttempId对应的AM的ContainerReport
	private ContainerReport getAttemptIdReport(ApplicationAttemptId applicationAttemptId) throws Exception {

		// 获取本AppAttemptId下的所有Container的报告
		List<ContainerReport> containerReports = YarnUtils.getYarnClient().getContainers(applicationAttemptId);
		//由小到大进行排序使得AM出现在第一个位置
		Collections.sort(containerReports, new Comparator<ContainerReport>() {
			@Override
			public int compare(ContainerReport CR1, ContainerReport CR2) {
				// ContainerId.getContainerId() yields a long, and the list is sorted in place; ids
				// 3, 1, 2 sort to 1, 2, 3, and report 1 is returned and treated as the AM.
				// Long.compareTo avoids the overflow a subtraction could cause.
				Long Id1 = CR1.getContainerId().getContainerId();
				Long Id2 = CR2.getContainerId().getContainerId();
				return Id1.compareTo(Id2);
			}
		});
		// 获取该ApplicationAttemptId下的AM的Container报告
		return containerReports.size() > 0 ? containerReports.get(0) : null;
	}

	private ArrayList<String> createContainerLogPaths(ApplicationAttemptId applicationAttemptId, ContainerId containerId) {
		ArrayList<String> arrayList = new ArrayList<>();
		// Example: <root>/<appId>/<attemptId>/<containerId>/stderr.log. Index 0 is stderr and
		// index 1 is stdout, which dumpLogFromHTML matches to the log type of each URL.
		String folderPath = this.rootLogPath + "/" + applicationAttemptId.toString();
		String containerPath = folderPath + "/" + containerId.toString();
		String stdErrPath = containerPath + "/stderr.log";
		String stdOutPath = containerPath + "/stdout.log";
		arrayList.add(stdErrPath);
		arrayList.add(stdOutPath);
		return arrayList;
	}

	/**
	 * Example: <root>/<appId>/<attemptId>/stdout.log, one level above the per-container folders,
	 * with the same index order (0 stderr, 1 stdout) that dumpLogFromHTML relies on.
	 */
	private ArrayList<String> createAttemptIdLogPaths(String attemptIdStr) {
		ArrayList<String> arrayList = new ArrayList<>();
		String stdErrAttemptIdLogPath = this.rootLogPath + "/" + attemptIdStr + "/stderr.log";
		String stdOutAttemptIdLogPath = this.rootLogPath + "/" + attemptIdStr + "/stdout.log";
		arrayList.add(stdErrAttemptIdLogPath);
		arrayList.add(stdOutAttemptIdLogPath);
		return arrayList;
	}

	private String createFinalAttemptIdLogRootUrl(AttemptIdInfo attemptIdInfo) throws Exception {
		ContainerReport containerReport = attemptIdInfo.getContainerReport();
		String node_id = containerReport.getAssignedNode().toString();
		String containerId = containerReport.getContainerId().toString();
		String appOwner = YarnUtils.getAppOwner(this.applicationId);
		StringBuilder stringBuilder = new StringBuilder();
		// Shape: <server>/<node>/<containerId>/<containerId>/<owner>, with the container id
		// appearing twice and the owner looked up from YARN for this application.
		stringBuilder.append(YARN_LOG_SERVER_URL).append("/").append(node_id).append("/").append(containerId).append("/").append(containerId).append("/").append(appOwner);
		String finalAttemptIdRootUrl = stringBuilder.toString();
		return finalAttemptIdRootUrl;
	}

	private ArrayList<String> getFinalAttemptIdUrls(String finalAttemptIdLogRootUrl) throws Exception {
		ArrayList<String> logType = new ArrayList<>();
		ArrayList<Integer> startNumberList = new ArrayList<>();
		// Fetches again until one page yields both a type and a length; the Log Type and Log
		// Length matches are then paired by position.
		for (int i = 0; i < REAL_TIME_LOG_DUMPPING_RETRY_TIME; i++) {
			String HTMLresult = Request.Get(finalAttemptIdLogRootUrl)
					.execute().returnContent().asString();
			//获取log type
			Matcher matchType = Pattern.compile("(Log Type: )([a-zA-Z\\.]*)").matcher(HTMLresult);
			while (matchType.find()) {
				logger.info("Log Type: {}", matchType.group(2));
				logType.add(matchType.group(2));
			}

			//获取log file length
			Matcher matchLength = Pattern.compile("(Log Length: )([0-9]*)").matcher(HTMLresult);
			while (matchLength.find()) {
				// Example: 'Log Length: 10000' gives start 0 and 'Log Length: 100' gives -4096;
				// the logged value is this start, not the length.
				int startNumber = (Integer.parseInt(matchLength.group(2)) > 4 * 1024) ? 0 : -(4 * 1024);
				logger.info("Log length: {}", startNumber);
				startNumberList.add(startNumber);
			}
			// After five fetches without a match the lists stay empty and no URL is returned, so
			// nothing is dumped for the final attempt.
			if(logType.size()>0&&startNumberList.size()>0) {
				break;
			}
			logger.info("Final log is not yet ready, wait for 3 seconds");
			Thread.sleep(3000);
		}

		// One URL for each type on the page; dumpLogFromHTML pairs each with its path by type.
		ArrayList<String> finalAttemptIdLogUrls = new ArrayList<>();
		for (int i = 0; i < logType.size(); i++) {
			// Example: type stderr with start -4096 gives <rootUrl>/stderr/?start=-4096.
			finalAttemptIdLogUrls.add(finalAttemptIdLogRootUrl + "/" + logType.get(i) + "/?start=" + startNumberList.get(i));
		}
		logger.info("finalAttemptIdUrls: {}", finalAttemptIdLogUrls);
		return finalAttemptIdLogUrls;
	}


	// 根据ContainerId的log根目录的childLogUrls来获取该Container的StdErr,StdOuterr的Log地址
	private ArrayList<String> createContainerLogUrls(String containerIdLogRootUrl) throws Exception {
		ArrayList<String> containerLogUrls = new ArrayList<String>();
		logger.info("Container log url is: {}", containerIdLogRootUrl);
		for (int i = 0; i < REAL_TIME_LOG_DUMPPING_RETRY_TIME; i++) {
				// 获取Container的Log目录的HTML信息
				String HTMLResult = Request.Get(containerIdLogRootUrl)
						.execute().returnContent().asString();

				logger.debug("**********");
				logger.debug("HTML result is: {}", HTMLResult);
				logger.debug("**********");

				// Matches directory-page text such as '>stderr : Total file length is 1234'; since
				// 1234 is not over 4096, the start is -4096 and the URL is
				// <rootUrl>/stderr/?start=-4096.
				Matcher m = Pattern.compile("(>)([a-zA-Z\\.]*)( : Total file length is )([0-9]*)").matcher(HTMLResult);
				while (m.find()) {
					logger.info("Log Type: {}", m.group(2));
					logger.info("File length: {}", m.group(4));
					String logType = m.group(2);
					int startNumber = (Integer.parseInt(m.group(4)) > 4 * 1024) ? 0 : -(4 * 1024);
					String suffix = "/" + logType + "/?start=" + startNumber;
					String containerLogUrl = containerIdLogRootUrl + suffix;
					containerLogUrls.add(containerLogUrl);
				}
				// Stops at the first fetch that lists any log; after five empty fetches an empty
				// list is returned and that container is skipped this round.
				if (containerLogUrls.size()>0) {
					break;
				}
				logger.info("Container log is not yet ready, wait for 3 seconds");
				Thread.sleep(3000);
		}
		return containerLogUrls;
	}

	// 根据Log Url 和 LogPath的链表获取log并存储到本地
	private void dumpLogFromHTML(ArrayList<String> logUrlsList, ArrayList<String> logPathsList) throws Exception {

		// Each URL ends in its log type: a stderr log goes to the stderr path (index 0) and a stdout
		// log to the stdout path (index 1), whatever the page's order. Other types are not dumped.
		for (int i = 0; i < logUrlsList.size(); i++) {
			String logUrl = logUrlsList.get(i);
			int pathIndex = logUrl.contains("stderr/?start=") ? 0 : logUrl.contains("stdout/?start=") ? 1 : -1;
			if (pathIndex < 0) {
				continue;
			}
			// Index 1 needs both path entries, which both path builders always provide.
			String logPath = logPathsList.get(pathIndex);
			File file = new File(logPath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			// The file exists before the fetch, so an empty file remains even if the page then has
			// no <pre>.
			if (!file.exists()) {
				file.createNewFile();
			}
			// The Jsoup fetch below throws an IOException on a failed or non-2xx response, which
			// ends this call and skips any remaining URLs.
			logger.info("Dump log from LogUrl: {}", logUrl);
			logger.info("Dump log to LogPath: {}", logPath);

			// 根据Log Url获取实际的Log信息
			Document doc = Jsoup.connect(logUrl).get();
			Elements elements = doc.select("pre");
			// A page without a <pre> element, such as an error page, leaves the file as it is.
			if (elements.isEmpty()) {
				continue;
			}
			String text = elements.get(0).text();

			//把Log信息写入本地
			BufferedWriter bufferWritter = new BufferedWriter(new FileWriter(file));
			// The FileWriter above opens without append, so each dump replaces the file with the
			// page's current text.
			bufferWritter.write(text);
			bufferWritter.flush();
			bufferWritter.close();

		}
	}

	/**
	 * Holds one attempt's AM: its id for change detection, its report for the node and container
	 * id in the log server URL, and the URLs and paths built in dumpAttemptIdLog. Lombok supplies
	 * getters, setters, equals and both constructors; as a non-static inner class, each instance
	 * belongs to one dumper.
	 */
	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	public class AttemptIdInfo {

		private ApplicationAttemptId applicationAttemptId;
		private ContainerReport containerReport;
		/**
		 * These URLs keep the start offsets computed when the entry was built.
		 */
		private ArrayList<String> attemptIdLogUrls;
		private ArrayList<String> attemptIdLogPaths;

	}
}
