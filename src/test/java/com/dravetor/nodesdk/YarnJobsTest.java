/*
 * Tests that run the node SDK's launchers against the cluster supplied by TestCluster. Each test
 * configures a Job subclass nested here, whose build method hands its app object to the launcher.
 * Most tests then launch, track and report it through TestCluster.launchTrackReport. They check
 * the tracker's final JobStatus, the logs and report copies under the configured common.log.path,
 * and the job metric, node status and job logs that TestCluster exposes. Spark and run-jar tests
 * pack a compiled test main class into a temporary jar with jarOf.
 */
package com.dravetor.nodesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravetor.elementmanager.client.ElementStore;
import com.dravetor.nodesdk.annotation.NodeService;
import com.dravetor.nodesdk.executable.CommandLineYarnApp;
import com.dravetor.nodesdk.executable.CommandLineYarnExecutable;
import com.dravetor.nodesdk.executable.PicoApp;
import com.dravetor.nodesdk.executable.PicoExecutable;
import com.dravetor.nodesdk.executable.SparkApp;
import com.dravetor.nodesdk.executable.SparkExecutable;
import com.dravetor.nodesdk.executable.YarnApp;
import com.dravetor.nodesdk.executable.YarnExecutable;
import com.dravetor.nodesdk.job.Job;
import com.dravetor.nodesdk.job.JobId;
import com.dravetor.nodesdk.launcher.CommandLineYarnLauncher;
import com.dravetor.nodesdk.launcher.PicoYarnLauncher;
import com.dravetor.nodesdk.launcher.SparkLauncher;
import com.dravetor.nodesdk.launcher.YarnLauncher;
import com.dravetor.nodesdk.tracker.trackingsettings.PicoHdpTrackingSettings;
import com.dravetor.nodesdk.tracker.trackingsettings.PicoYarnTrackingSettings;
import com.dravetor.nodesdk.tracker.trackingsettings.SparkTrackingSettings;
import com.dravetor.nodesdk.tracker.trackingstrategy.PicoHdpTrackingStrategy;
import com.dravetor.nodesdk.tracker.trackingstrategy.PicoYarnTrackingStrategy;
import com.dravetor.nodesdk.tracker.trackingstrategy.SparkTrackingStrategy;
import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.nodesdk.util.YarnUtils;
import com.dravetor.prophet.common.client.NodeMasterClient.JobLog;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;
import com.dravetor.prophet.common.contract.JobMetric;
import com.dravetor.prophet.common.exception.ProphetErrorCode;
import com.dravetor.prophet.core.dag.NodeStatus;
import com.dravetor.prophet.core.dag.SlotObject;
import com.dravetor.prophet.core.element.Element;
import com.dravetor.prophet.core.element.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.applications.distributedshell.ApplicationMaster;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class YarnJobsTest {

    @NodeService(key = "test-pico")
    public static class PicoNode extends Job implements PicoExecutable {
        private final PicoApp app = new PicoApp();

        PicoNode(String name, String shellCommand) {
            app.setAppName(name);
            app.setShellCommand(shellCommand);
            app.setNumContainers(1);
            app.setContainerMemory(256);
            app.setContainerVirtualCores(1);
            setLauncher(new PicoYarnLauncher());
            Table table = new Table();
            table.setUrl("hdfs:///output/" + name);
            SlotObject output = new SlotObject();
            output.setValues(Collections.<Element>singletonList(table));
            setOutputSlotObjects(Collections.singletonList(output));
        }

        @Override
        public PicoApp buildPicoApplication() {
            return app;
        }
    }

    /**
     * Calls TestCluster.get() once before any test, because every test launches onto or reads from
     * the cluster it supplies.
     */
    @BeforeClass
    public static void startCluster() throws Exception {
        TestCluster.get();
    }

    /**
     * Job logs are expected under this directory at <appId>/<appId>.log, and report copies
     * directly in it.
     */
    private static String logPath() {
        return ProphetConfigurationFactory.getConfigClient().get("common.log.path");
    }

    /**
     * Paths.get joins the parts; a missing file throws and so fails the test instead of giving an
     * empty string.
     */
    private static String read(String first, String... more) throws Exception {
        return new String(Files.readAllBytes(Paths.get(first, more)), StandardCharsets.UTF_8);
    }

    /**
     * A jar that holds the compiled main class of a test application.
     */
    private static File jarOf(Class<?> mainClass) throws Exception {
        File jar = File.createTempFile(mainClass.getSimpleName(), ".jar");
        // For example, com.dravetor.nodesdk.RunJarMain becomes
        // com/dravetor/nodesdk/RunJarMain.class, the name Java expects inside a jar.
        String entry = mainClass.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(entry));
            // Only this one class file is packed, read from target/test-classes, so the test
            // classes must be compiled there first. The jar has no manifest, so callers name the
            // main class separately through setClazz.
            out.write(Files.readAllBytes(Paths.get("target/test-classes", entry)));
        }
        return jar;
    }

    /**
     * Expects the log, accumulator progress, report copy, job log link and registered output table
     * of a successful pico job.
     */
    @Test
    public void picoJobRunsToSucceededWithItsLogProgressAndReport() throws Exception {
        File accumulator = File.createTempFile("accumulator", ".json");
        // The second command line appends progress 0.4 under landmark.accumulator to the
        // accumulator file, which the strategy below is pointed at.
        PicoNode node = new PicoNode("pico-echo", "echo hello-from-pico\n"
                + "echo '{\"landmark\":{\"accumulator\":{\"progress\":\"0.4\"}}}' >> " + accumulator.getPath());
        PicoHdpTrackingStrategy strategy = new PicoHdpTrackingStrategy(
                new PicoHdpTrackingSettings(accumulator.toURI().toString(), false));
        File report = File.createTempFile("report", ".html");
        Files.write(report.toPath(), "<p>report</p>".getBytes(StandardCharsets.UTF_8));
        // The report is added by file URI; after reporting, its content is expected as a copy
        // under the log path.
        node.getReportPaths().add(report.toURI().toString());

        // threadsLeftBy is asked, with 5 as its second argument, to run the launch and report, and
        // must give an empty list.
        assertEquals(Collections.emptyList(), TestCluster.threadsLeftBy(() -> {
            TestCluster.launchTrackReport(node, strategy);
            return null;
        }, 5));

        assertEquals(JobStatus.SUCCEEDED, node.getTracker().getFinalStatus());
        String appId = node.getApplicationId();
        assertTrue(read(logPath(), appId, appId + ".log").contains("hello-from-pico"));
        // The strategy still reads the 0.4 that the job last wrote, while the metric below is
        // expected at 100 once the job succeeded.
        assertEquals(0.4, strategy.getProgress(), 1e-6);
        JobMetric metric = TestCluster.jobMetric(node);
        assertEquals(Integer.valueOf(JobStatus.SUCCEEDED.getValue()), metric.getStatus());
        assertEquals(Double.valueOf(100), metric.getProgress());
        assertEquals(NodeStatus.SUCCEEDED, TestCluster.lastNodeStatus(node));
        // With dag 3 and node 9 this is job_report_0_dag_3_node_9, the name the copied report is
        // expected to have.
        String reportCopy = String.format("job_report_0_dag_%d_node_%d", node.getDagId(), node.getNodeId());
        assertEquals("<p>report</p>", read(logPath(), reportCopy));
        // Set when any job log belongs to this metric and points at the report copy; the loop does
        // not stop at the first match.
        boolean reported = false;
        for (JobLog log : TestCluster.nodeMaster().getJobLogs()) {
            reported |= log.getJobMetricId() == metric.getId() && log.getPath().endsWith(reportCopy);
        }
        assertTrue(reported);
        Element registered = node.getOutputSlotObjects().get(0).getValues().get(0);
        // The Table is looked up by the id it was given when registered, in the table store for
        // localhost:8999.
        Table table = (Table) ElementStore.forManager("table", "localhost", 8999).get(registered.getId());
        assertEquals("hdfs:///output/pico-echo", table.getUrl());
    }

    /**
     * The job exits with status 3 after printing a memory-limit message and writing an error code
     * to the accumulator.
     */
    @Test
    public void failedPicoJobReportsTheAccumulatorErrorCodeAndMemoryOverrun() throws Exception {
        File accumulator = File.createTempFile("accumulator", ".json");
        PicoNode node = new PicoNode("pico-fail", "echo 'Container is running beyond physical memory limits'\n"
                + "echo '{\"errorCode\":\"1234567\"}' >> " + accumulator.getPath() + "\nexit 3");
        // Only the tracking path is set here, so the strategy reads the error code from the
        // accumulator file.
        PicoYarnTrackingSettings settings = new PicoYarnTrackingSettings();
        settings.setTrackingPath(accumulator.toURI().toString());

        TestCluster.launchTrackReport(node, new PicoYarnTrackingStrategy(settings));

        assertEquals(JobStatus.FAILED, node.getTracker().getFinalStatus());
        JobMetric metric = TestCluster.jobMetric(node);
        // This code comes from the accumulator JSON, not from the exit status 3.
        assertEquals("1234567", metric.getErrorCode());
        // Keeps the last job log recorded for this metric; if there is none, jobLog stays null and
        // the next line fails with a NullPointerException.
        JobLog jobLog = null;
        for (JobLog log : TestCluster.nodeMaster().getJobLogs()) {
            if (log.getJobMetricId() == metric.getId()) {
                jobLog = log;
            }
        }
        // The memory-limit line the job printed is expected to yield EXCEED_MEMORY on its job log.
        assertEquals(ProphetErrorCode.EXCEED_MEMORY, jobLog.getErrorCode());
        assertTrue(jobLog.getSize() > 0);
        assertEquals(NodeStatus.FAILED, TestCluster.lastNodeStatus(node));
    }

    @Test
    public void realtimeLogDumpWritesContainerLogsWhileRunningThenTheFinalLog() throws Exception {
        // a third log type beside stdout and stderr
        PicoNode node = new PicoNode("pico-realtime", "echo hello-realtime\necho started > $LOG_DIRS/syslog\nsleep 20");
        // Real-time logging is on, and the job sleeps 20 seconds so container logs can be dumped
        // while it still runs.
        PicoYarnTrackingSettings settings = new PicoYarnTrackingSettings();
        settings.setRealTimeLog(true);

        TestCluster.launchTrackReport(node, new PicoYarnTrackingStrategy(settings));

        assertEquals(JobStatus.SUCCEEDED, node.getTracker().getFinalStatus());
        String appId = node.getApplicationId();
        // The attempt id comes from YARN's application report, because the real-time logs are
        // expected in a directory named after it.
        ApplicationId applicationId = ConverterUtils.toApplicationId(appId);
        String attemptId = YarnUtils.getApplicationReport(applicationId).getCurrentApplicationAttemptId().toString();
        File attemptDir = Paths.get(logPath(), appId, attemptId).toFile();
        boolean echoed = false;
        // listFiles gives null when the attempt directory is missing, so the loop then throws and
        // fails the test. Otherwise at least one container's stdout.log must hold the echo.
        for (File containerDir : attemptDir.listFiles(File::isDirectory)) {
            echoed |= read(containerDir.getPath(), "stdout.log").contains("hello-realtime");
        }
        assertTrue("container stdout dumped while running", echoed);
        // stderr.log is expected at the attempt directory itself, beside the container
        // directories.
        assertTrue(new File(attemptDir, "stderr.log").exists());
        // After the run, the single final log must hold the same output.
        assertTrue(read(logPath(), appId, appId + ".log").contains("hello-realtime"));
    }

    @NodeService(key = "test-spark")
    public static class SparkNode extends Job implements SparkExecutable {
        private final SparkApp app = new SparkApp();

        @Override
        public SparkApp buildSparkApplication() {
            return app;
        }
    }

    /**
     * The main class is expected to print "sum of squares: 30" into the job's log.
     */
    @Test
    public void sparkJobRunsToSucceededWithItsOutputInTheJobLog() throws Exception {
        // SparkNode has no constructor, so the test fills the private app field directly, which it
        // can reach because both are nested in this class.
        SparkNode node = new SparkNode();
        node.app.setName("spark-node-job");
        node.app.setClazz(SparkSquaresMain.class.getName());
        node.app.setJar(jarOf(SparkSquaresMain.class).getPath());
        node.app.setExecutorMemory("512m");
        node.app.setExecutorNumber("1");
        // The newline separates two entries: a driver-cores option and a Spark property limiting
        // YARN attempts to one.
        node.app.parseAndSetExtraSettings("--driver-cores=1\nspark.yarn.maxAppAttempts=1");
        node.setLauncher(new SparkLauncher());
        node.setOutputSlotObjects(Collections.emptyList());

        TestCluster.launchTrackReport(node, new SparkTrackingStrategy(new SparkTrackingSettings()));

        assertEquals(JobStatus.SUCCEEDED, node.getTracker().getFinalStatus());
        String appId = node.getApplicationId();
        // YARN must know the application by the name set on the SparkApp.
        assertEquals("spark-node-job", YarnUtils.getApplicationName(ConverterUtils.toApplicationId(appId)));
        assertTrue(read(logPath(), appId, appId + ".log").contains("sum of squares: 30"));
        JobMetric metric = TestCluster.jobMetric(node);
        assertEquals(Integer.valueOf(JobStatus.SUCCEEDED.getValue()), metric.getStatus());
        assertEquals(100.0, metric.getProgress(), 1e-6);
        assertEquals(NodeStatus.SUCCEEDED, TestCluster.lastNodeStatus(node));
    }

    @NodeService(key = "test-command-line")
    public static class CommandLineNode extends Job implements CommandLineYarnExecutable {
        private final CommandLineYarnApp app = new CommandLineYarnApp();

        @Override
        public CommandLineYarnApp buildCommandLineYarnApplication() {
            return app;
        }
    }

    /**
     * The launcher must find the application that the launch command submits by its name,
     * command-line-job, which matches --appname.
     */
    @Test
    public void commandLineJobIsFoundByTheNameItSubmits() throws Exception {
        // The location of the jar holding the distributed-shell ApplicationMaster, which is passed
        // to the client as --jar.
        String dsJar = ApplicationMaster.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        CommandLineNode node = new CommandLineNode();
        node.app.setApplicationName("command-line-job");
        // the submitting client writes more to standard error than a pipe holds
        node.app.setLaunchCommand(String.format("seq 20000 >&2; %s/bin/java -cp %s:%s %s --jar %s --appname command-line-job"
                        + " --shell_command 'sleep 1' --num_containers 1 --master_memory 256 --container_memory 128",
                System.getProperty("java.home"), TestCluster.get().getConfDir(), System.getProperty("java.class.path"),
                org.apache.hadoop.yarn.applications.distributedshell.Client.class.getName(), dsJar));

        // A one-element array lets the lambda store the JobId, since a lambda can only capture
        // effectively final locals.
        JobId[] jobId = new JobId[1];
        // This launch alone is given 60 as threadsLeftBy's second argument, against 5 elsewhere,
        // and it too must give an empty list.
        assertEquals(Collections.emptyList(), TestCluster.threadsLeftBy(
                () -> jobId[0] = new CommandLineYarnLauncher().launch(node), 60));

        assertEquals("command-line-job", YarnUtils.getApplicationName(ConverterUtils.toApplicationId(jobId[0].getId())));
    }

    /**
     * Expects launch to keep polling for the named application for at least 60000 ms and then
     * throw netty's TimeoutException.
     */
    @Test
    public void commandLineJobThatSubmitsNothingFailsAfterThePollingTimeout() throws Exception {
        CommandLineNode node = new CommandLineNode();
        node.app.setApplicationName("never-submitted");
        // true exits at once and submits nothing, so no application named never-submitted ever
        // appears.
        node.app.setLaunchCommand("true");
        long start = System.currentTimeMillis();
        try {
            new CommandLineYarnLauncher().launch(node);
            // fail throws an AssertionError, which the TimeoutException handler below does not
            // catch, so a normal return fails the test.
            fail("no application was submitted");
        } catch (org.jboss.netty.handler.timeout.TimeoutException e) {
            assertTrue(System.currentTimeMillis() - start >= 60000);
        }
    }

    @NodeService(key = "test-run-jar")
    public static class RunJarNode extends Job implements YarnExecutable {
        private final YarnApp app = new YarnApp();

        @Override
        public YarnApp buildYarnApplication() {
            return app;
        }
    }

    /**
     * Expects RunJarMain to write its remaining arguments, joined by a space, to the file named by
     * its first argument.
     */
    @Test
    public void runJarRunsTheMainClassWithTheArguments() throws Exception {
        File jar = jarOf(RunJarMain.class);
        File result = File.createTempFile("run-jar", ".out");
        RunJarNode node = new RunJarNode();
        node.app.setJar(jar.getPath());
        node.app.setClazz(RunJarMain.class.getName());
        node.app.setAppArgs(Arrays.asList(result.getPath(), "a", "b"));

        // This launcher is expected to give null rather than a JobId, with the main class already
        // run when it returns.
        assertNull(new YarnLauncher().launch(node));
        assertEquals("a b", read(result.getPath()));
    }

    @Test
    public void killCascadeKillsTheTuningJobAndItsSubJobs() throws Exception {
        PicoYarnLauncher launcher = new PicoYarnLauncher();
        // Both jobs sleep 120 seconds, so both are still running when the kill is issued.
        ApplicationId parent = ConverterUtils.toApplicationId(
                launcher.launch(new PicoNode("LRTunning-parent", "sleep 120")).getId());
        // The child's name starts with the parent's application id, the only link between the two
        // jobs that the cascade can follow.
        ApplicationId child = ConverterUtils.toApplicationId(
                launcher.launch(new PicoNode(parent + "-child", "sleep 120")).getId());

        YarnUtils.killApplicationCascade(parent);

        // Polls at most 100 times, 200 ms apart (about 20 seconds), and stops early once both are
        // KILLED; the asserts below then report which one is not.
        for (int i = 0; i < 100 && !(YarnUtils.getStatus(parent) == JobStatus.KILLED
                && YarnUtils.getStatus(child) == JobStatus.KILLED); i++) {
            Thread.sleep(200);
        }
        assertEquals(JobStatus.KILLED, YarnUtils.getStatus(parent));
        assertEquals(JobStatus.KILLED, YarnUtils.getStatus(child));
        // The parent was running before the kill, so its elapsed time must be above zero.
        assertTrue(YarnUtils.getApplicationElapsedTime(parent) > 0);
    }
}
