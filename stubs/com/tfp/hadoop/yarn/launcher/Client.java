/*
 * Stand-in for the outside Pico YARN launcher client. It takes the arguments that
 * PicoApp.toStringArray() gives and submits a real YARN application whose ApplicationMaster is
 * Hadoop's distributed shell (hadoop-yarn-applications-distributedshell): it runs the shell command
 * as a bash script in --num_containers containers and finishes SUCCEEDED when every one exits 0,
 * else FAILED. The AM runs on this JVM's class path, so it serves a cluster on this machine.
 */
package com.tfp.hadoop.yarn.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.yarn.api.ApplicationConstants;
import org.apache.hadoop.yarn.api.ApplicationConstants.Environment;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.LocalResourceType;
import org.apache.hadoop.yarn.api.records.LocalResourceVisibility;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.applications.distributedshell.ApplicationMaster;
import org.apache.hadoop.yarn.applications.distributedshell.DSConstants;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client {
    private static final Logger logger = LoggerFactory.getLogger(Client.class);
    private static final int AM_MEMORY_MB = 512;

    private final Configuration conf;
    private final Map<String, List<String>> options = new HashMap<>();

    public Client(Configuration conf) {
        this.conf = conf;
    }

    /**
     * Reads "--name value" pairs; a lone element (the extra Hadoop arguments) is passed over.
     * Returns false when there is no shell command to run.
     */
    public boolean init(String[] args) {
        options.clear();
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && args[i].startsWith("--") && i + 1 < args.length) {
                options.computeIfAbsent(args[i].substring(2), k -> new ArrayList<>()).add(args[++i]);
            }
        }
        return option("shell_command") != null;
    }

    /**
     * Submits the application and returns its id without waiting for it.
     */
    public ApplicationId run() throws Exception {
        YarnClient yarnClient = YarnClient.createYarnClient();
        yarnClient.init(conf);
        yarnClient.start();
        try {
            ApplicationSubmissionContext context = yarnClient.createApplication().getApplicationSubmissionContext();
            ApplicationId appId = context.getApplicationId();
            FileSystem fs = FileSystem.get(conf);
            Path root = option("temp_root") != null ? new Path(option("temp_root")) : fs.getHomeDirectory();
            Path staging = fs.makeQualified(new Path(root, appId.toString()));

            Map<String, LocalResource> resources = new HashMap<>();
            Map<String, String> env = new HashMap<>();
            // The distributed shell AM hands the script to every container it starts.
            FileStatus script = upload(fs, new Path(staging, "command"),
                    option("shell_command").getBytes(StandardCharsets.UTF_8));
            env.put(DSConstants.DISTRIBUTEDSHELLSCRIPTLOCATION, script.getPath().toString());
            env.put(DSConstants.DISTRIBUTEDSHELLSCRIPTTIMESTAMP, String.valueOf(script.getModificationTime()));
            env.put(DSConstants.DISTRIBUTEDSHELLSCRIPTLEN, String.valueOf(script.getLen()));
            // The AM finds the ResourceManager through this configuration on its class path.
            ByteArrayOutputStream siteXml = new ByteArrayOutputStream();
            conf.writeXml(siteXml);
            addResource(resources, "yarn-site.xml", upload(fs, new Path(staging, "yarn-site.xml"), siteXml.toByteArray()));
            if (option("jar") != null) {
                addResource(resources, "AppMaster.jar", copy(fs, option("jar"), staging));
            }
            for (String file : options("file")) {
                addResource(resources, new Path(file).getName(), copy(fs, file, staging));
            }
            for (String pair : options("am_env")) {
                String[] kv = pair.split("=", 2);
                env.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            env.put(Environment.CLASSPATH.name(), Environment.PWD.$() + File.pathSeparator
                    + Environment.PWD.$() + "/*" + File.pathSeparator + System.getProperty("java.class.path"));

            List<String> command = new ArrayList<>();
            command.add(Environment.JAVA_HOME.$() + "/bin/java -Xmx256m " + ApplicationMaster.class.getName());
            command.add("--container_memory " + option("container_memory"));
            command.add("--container_vcores " + option("container_vcores"));
            command.add("--num_containers " + option("num_containers"));
            for (String pair : options("shell_env")) {
                command.add("--shell_env " + pair);
            }
            command.add("1>" + ApplicationConstants.LOG_DIR_EXPANSION_VAR + "/AppMaster.stdout");
            command.add("2>" + ApplicationConstants.LOG_DIR_EXPANSION_VAR + "/AppMaster.stderr");

            context.setApplicationName(option("appname"));
            if (option("queue") != null) {
                context.setQueue(option("queue"));
            }
            context.setResource(Resource.newInstance(AM_MEMORY_MB, 1));
            context.setAMContainerSpec(ContainerLaunchContext.newInstance(resources, env,
                    Collections.singletonList(String.join(" ", command)), null, null, null));
            logger.info("Submitting {} ({}), command: {}", appId, option("appname"), option("shell_command"));
            yarnClient.submitApplication(context);
            return appId;
        } finally {
            yarnClient.stop();
        }
    }

    private String option(String name) {
        List<String> values = options.get(name);
        return values == null ? null : values.get(0);
    }

    private List<String> options(String name) {
        List<String> values = options.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    private static FileStatus upload(FileSystem fs, Path path, byte[] content) throws Exception {
        try (FSDataOutputStream out = fs.create(path, true)) {
            out.write(content);
        }
        return fs.getFileStatus(path);
    }

    private static FileStatus copy(FileSystem fs, String localFile, Path staging) throws Exception {
        Path destination = new Path(staging, new Path(localFile).getName());
        fs.copyFromLocalFile(new Path(localFile), destination);
        return fs.getFileStatus(destination);
    }

    private static void addResource(Map<String, LocalResource> resources, String name, FileStatus file) {
        resources.put(name, LocalResource.newInstance(ConverterUtils.getYarnUrlFromPath(file.getPath()),
                LocalResourceType.FILE, LocalResourceVisibility.APPLICATION, file.getLen(), file.getModificationTime()));
    }
}
