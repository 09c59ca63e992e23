/*
 * Submits a Spark application to YARN through Spark's YARN client. The Hadoop and Spark
 * configurations come from the Kerberos helper. The app's executor count, driver result size and
 * Spark config settings are merged into the Spark configuration, and its other fields become
 * client argument pairs. The YARN application id that comes back is converted into the job id.
 */
package com.dravetor.nodesdk.launcher;

import com.dravetor.nodesdk.executable.SparkApp;
import com.dravetor.nodesdk.executable.SparkExecutable;
import com.dravetor.nodesdk.job.JobId;
import com.dravetor.nodesdk.util.JobIdUtils;
import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;
import com.dravetor.prophet.common.utils.KerberosUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.spark.SparkConf;
import org.apache.spark.deploy.yarn.Client;
import org.apache.spark.deploy.yarn.ClientArguments;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkLauncher extends Launcher<SparkExecutable> {

    private static Logger logger = LoggerFactory.getLogger(SparkLauncher.class);

    private ProphetConfiguration configClient = ProphetConfigurationFactory.getConfigClient();

    /**
     * Name and class are always put; the optional fields are added only when they are non-null.
     * Entries from getCliArgumentSettings are added last, so a key such as "--name" there replaces
     * the value taken from the app. A HashMap holds the pairs, so their order in the array is not
     * fixed, but each flag stays next to its value.
     */
    private static String[] buildArgs(SparkApp job) {
        Map<String, String> argsMap = new HashMap<>();

        argsMap.put("--name", job.getName());
        argsMap.put("--class", job.getClazz());
        if (null != job.getJar()) {
            argsMap.put("--jar", job.getJar());
        }
        if (null != job.getFiles()) {
            argsMap.put("--files", job.getFiles());
        }
        if (null != job.getPyFiles()) {
            argsMap.put("--py-files", job.getPyFiles());
        }
        if (null != job.getExtraJars()) {
            argsMap.put("--addJars", job.getExtraJars());
        }
        if (null != job.getPrimaryPyFile()) {
            argsMap.put("--primary-py-file", job.getPrimaryPyFile());
        }
        if (null != job.getArchives()) {
            argsMap.put("--archives", job.getArchives());
        }
        if (job.getExecutorMemory() != null) {
            argsMap.put("--executor-memory", job.getExecutorMemory());
        }
        if (job.getDriverMemory() != null) {
            argsMap.put("--driver-memory", job.getDriverMemory());
        }
        if (job.getExecutorCores() != null) {
            argsMap.put("--executor-cores", job.getExecutorCores());
        }
        argsMap.putAll(job.getCliArgumentSettings());

        List<String> args = new ArrayList<>(argsMap.size() * 2);
        for (Map.Entry<String, String> entry : argsMap.entrySet()) {
            args.add(entry.getKey());
            args.add(entry.getValue());
        }
        // Each application argument becomes its own "--arg" pair after the map entries, so
        // ["a","b"] yields "--arg a --arg b" in that order.
        if (job.getAppArgs() != null) {
            for (String arg : job.getAppArgs()) {
                args.add("--arg");
                args.add(arg);
            }
        }
        logger.info("submitting args: " + args);
        return args.toArray(new String[args.size()]);
    }

    private static SparkConf updateSparkConf(SparkConf sc, SparkApp job) {
        for (Map.Entry<String, String> entry : job.getSparkConfigSettings().entrySet()) {
            logger.info("Setting spark configuration <{}>: <{}>", entry.getKey(), entry.getValue());
            // java options and class paths are appended to existing values instead of replacing them
            final String OPTION_SEP = " ";
            final String PATH_SEP = ":";
            // Java options are joined with a space. For example, an existing
            // "spark.driver.extraJavaOptions" of "-Xss4m" plus the value "-Dk=v" becomes "-Xss4m
            // -Dk=v".
            if (entry.getKey().contains("extraJavaOptions")) {

                sc.set(entry.getKey(), new StringBuilder(sc.get(entry.getKey(), ""))
                        .append(OPTION_SEP).append(entry.getValue()).toString());
            } else if (entry.getKey().contains("extraClassPath")) {
                // Class path values are joined with a colon in the same way, so "a.jar" plus
                // "b.jar" gives "a.jar:b.jar".
                sc.set(entry.getKey(), new StringBuilder(sc.get(entry.getKey(), ""))
                        .append(PATH_SEP).append(entry.getValue()).toString());
            } else {
                sc.set(entry.getKey(), entry.getValue());
            }
        }
        return sc;
    }

    @Override
    public JobId launch(SparkExecutable applicable) throws Exception {
        KerberosUtils kerberosUtils = new KerberosUtils(configClient);
        Configuration hadoopConf = kerberosUtils.getHadoopConf();
        SparkConf sparkConf = kerberosUtils.getSparkConf();
        sparkConf.set("spark.yarn.jar",configClient.get ("spark-executor.spark-yarn-jar"));
        SparkApp app = applicable.buildSparkApplication();
        // Runs before updateSparkConf, so any Spark config settings from the app with the same
        // keys override these two values.
        updateSparkAppConf2SparkConf(app, sparkConf);
        System.setProperty("SPARK_YARN_MODE", "true");
        // updateSparkConf changes sparkConf in place and returns it, so the Client built below
        // sees the merged settings too.
        ClientArguments args = new ClientArguments(buildArgs(app), updateSparkConf(sparkConf, app));

        logger.info("Yarn queue is:{}", args.amQueue());
        logger.debug("Yarn address is: {}", hadoopConf.get("yarn.resourcemanager.address"));
        Client sparkClient = new Client(args, hadoopConf, sparkConf);
        ApplicationId applicationId = sparkClient.submitApplication();
        return JobIdUtils.fromYarnApplicationId(applicationId);
    }

    /**
     * Copies the executor count and the driver result size limit only when they are present, and
     * otherwise leaves the existing configuration values as they are.
     */
    private void updateSparkAppConf2SparkConf(SparkApp app, SparkConf sparkConf) {
        if (app.getExecutorNumber() != null) {
            sparkConf.set("spark.executor.instances", app.getExecutorNumber());
        }
        if (app.getDriverMaxResultSize() != null) {
            sparkConf.set("spark.driver.maxResultSize", app.getDriverMaxResultSize());
        }
    }


}
