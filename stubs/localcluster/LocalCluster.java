/*
 * Stand-in for the platform's host cluster, on this machine: Hadoop's MiniDFSCluster and
 * MiniYARNCluster (one NodeManager, log aggregation on), and Hadoop's timeline and application
 * history server with the in-memory stores, in a JVM of its own. It writes the cluster's configuration as yarn-site.xml into
 * <work dir>/conf and the settings that the configuration stand-in reads into
 * <work dir>/prophet.properties, among them the Spark settings with which Spark applications run
 * on the cluster with its class path. Run as a program it stays up until stopped.
 */
package localcluster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import lombok.Getter;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.apache.hadoop.yarn.server.applicationhistoryservice.ApplicationHistoryServer;
import org.apache.hadoop.yarn.server.timeline.MemoryTimelineStore;
import org.apache.hadoop.yarn.server.timeline.recovery.MemoryTimelineStateStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class LocalCluster {
    private static final Logger logger = LoggerFactory.getLogger(LocalCluster.class);

    private final File workDir;
    private final File confDir;
    private final File propertiesFile;
    private MiniDFSCluster dfsCluster;
    private MiniYARNCluster yarnCluster;
    private Configuration conf;
    private Process historyServer;

    public LocalCluster(File workDir) {
        this.workDir = workDir.getAbsoluteFile();
        this.confDir = new File(this.workDir, "conf");
        this.propertiesFile = new File(this.workDir, "prophet.properties");
    }

    public void start() throws Exception {
        Configuration clusterConf = new YarnConfiguration();
        clusterConf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(workDir, "dfs").getPath());
        dfsCluster = new MiniDFSCluster.Builder(clusterConf).numDataNodes(1).build();
        dfsCluster.waitActive();

        clusterConf.setBoolean(YarnConfiguration.LOG_AGGREGATION_ENABLED, true);
        clusterConf.setInt(YarnConfiguration.RM_SCHEDULER_MINIMUM_ALLOCATION_MB, 128);
        clusterConf.setBoolean(YarnConfiguration.NM_VMEM_CHECK_ENABLED, false);
        // Containers get the JAVA_HOME of this JVM, whatever the environment holds.
        clusterConf.set(YarnConfiguration.NM_ADMIN_USER_ENV, "JAVA_HOME=" + System.getProperty("java.home"));
        yarnCluster = new MiniYARNCluster("LocalCluster", 1, 1, 1, 1, false);
        yarnCluster.init(clusterConf);
        yarnCluster.start();

        // The web apps of one JVM share Guice's static filter pipeline, so that only the last one
        // started (the NodeManager's, with the container log pages) answers here: the timeline and
        // application history server runs in a JVM of its own.
        conf = new YarnConfiguration(yarnCluster.getConfig());
        conf.setBoolean(YarnConfiguration.TIMELINE_SERVICE_ENABLED, true);
        conf.set(YarnConfiguration.TIMELINE_SERVICE_ADDRESS, "localhost:" + freePort());
        conf.set(YarnConfiguration.TIMELINE_SERVICE_WEBAPP_ADDRESS, "localhost:" + freePort());
        conf.set(YarnConfiguration.TIMELINE_SERVICE_STORE, MemoryTimelineStore.class.getName());
        conf.set(YarnConfiguration.TIMELINE_SERVICE_STATE_STORE_CLASS, MemoryTimelineStateStore.class.getName());
        confDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(confDir, "yarn-site.xml"))) {
            conf.writeXml(out);
        }
        startHistoryServer();
        writeProperties();
        logger.info("Local cluster is up; settings in {}", propertiesFile);
    }

    private void startHistoryServer() throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(addOpens());
        command.addAll(Arrays.asList("-cp", confDir + File.pathSeparator + System.getProperty("java.class.path"),
                ApplicationHistoryServer.class.getName()));
        historyServer = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(workDir, "history-server.log")).start();
        String url = "http://" + conf.get(YarnConfiguration.TIMELINE_SERVICE_WEBAPP_ADDRESS) + "/ws/v1/timeline";
        for (int i = 0; i < 120; i++) {
            try {
                if (((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200) {
                    return;
                }
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        throw new IOException("The timeline server did not start; see " + new File(workDir, "history-server.log"));
    }

    /**
     * The --add-opens arguments of this JVM, which Hadoop and Spark need on Java 17.
     */
    private static List<String> addOpens() {
        List<String> addOpens = new ArrayList<>();
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (argument.startsWith("--add-opens")) {
                addOpens.add(argument);
            }
        }
        return addOpens;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void writeProperties() throws Exception {
        URI hdfs = dfsCluster.getFileSystem().getUri();
        String rmWebAddress = conf.get(YarnConfiguration.RM_WEBAPP_ADDRESS);
        String timelineWebAddress = conf.get(YarnConfiguration.TIMELINE_SERVICE_WEBAPP_ADDRESS);
        Properties settings = new Properties();
        settings.setProperty("node-master.host", "localhost");
        settings.setProperty("node-master.port", "8999");
        settings.setProperty("common.log.path", new File(workDir, "logs").getPath());
        settings.setProperty("kerberos.enabled", "false");
        settings.setProperty("kerberos.user", "");
        settings.setProperty("kerberos.keytab-file-path", "");
        settings.setProperty("spark-executor.spark-yarn-jar", org.apache.spark.deploy.yarn.Client.class
                .getProtectionDomain().getCodeSource().getLocation().getPath());
        // Spark's drivers and executors get the cluster's configuration, then this JVM's class path
        // with the Servlet 3.0 jar that Spark needs ahead of (and without) Hadoop's Servlet 2.5 one.
        List<String> classPath = Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator));
        List<String> sparkClassPath = new ArrayList<>();
        sparkClassPath.add(confDir.getPath());
        classPath.stream().filter(entry -> entry.contains("javax.servlet-3")).forEach(sparkClassPath::add);
        classPath.stream().filter(entry -> !entry.contains("servlet-api-2.5")).forEach(sparkClassPath::add);
        settings.setProperty("spark-executor.extra-class-path", String.join(File.pathSeparator, sparkClassPath));
        settings.setProperty("spark-executor.extra-java-options", String.join(" ", addOpens()));
        settings.setProperty("common.yarn.host", rmWebAddress.split(":")[0]);
        settings.setProperty("common.yarn.port", rmWebAddress.split(":")[1]);
        settings.setProperty("common.yarn.log.server.url", "http://" + timelineWebAddress + "/applicationhistory/logs");
        settings.setProperty("common.yarn.timeline-service.webapp.address", timelineWebAddress);
        settings.setProperty("common.yarn.default-queue", "default");
        settings.setProperty("common.hdfs.fs-host", hdfs.getHost());
        settings.setProperty("common.hdfs.fs-port", String.valueOf(hdfs.getPort()));
        settings.setProperty("common.hdfs.ha-cluster", "");
        settings.setProperty("common.hadoop.conf-dir", confDir.getPath());
        try (OutputStream out = new FileOutputStream(propertiesFile)) {
            settings.store(out, "Written by LocalCluster");
        }
    }

    public void stop() {
        if (historyServer != null) {
            historyServer.destroy();
        }
        if (yarnCluster != null) {
            yarnCluster.stop();
        }
        if (dfsCluster != null) {
            dfsCluster.shutdown();
        }
    }

    /**
     * Starts the cluster in the given work folder (target/local-cluster by default) and runs until
     * stopped.
     */
    public static void main(String[] args) throws Exception {
        final LocalCluster cluster = new LocalCluster(new File(args.length > 0 ? args[0] : "target/local-cluster"));
        cluster.start();
        Runtime.getRuntime().addShutdownHook(new Thread(cluster::stop));
        System.out.println("Local cluster is up. Point a node at it with -D"
                + "prophet.config=" + cluster.getPropertiesFile());
        Thread.currentThread().join();
    }
}
