/*
 * Stand-in for the platform's Kerberos helper. It builds the Hadoop and Spark configurations from
 * the settings: the cluster's yarn-site.xml from common.hadoop.conf-dir and the HDFS address, and
 * the class path and Java options of Spark's drivers and executors.
 * Signing in with a keytab is not rebuilt: no Kerberos server is run here.
 */
package com.dravetor.prophet.common.utils;

import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;

public class KerberosUtils {
    private final ProphetConfiguration configClient;

    public KerberosUtils(ProphetConfiguration configClient) {
        this.configClient = configClient;
    }

    /**
     * The setting kerberos.enabled; null when it is not set.
     */
    public static Boolean kerberosEnabled() {
        String enabled = ProphetConfigurationFactory.getConfigClient().get("kerberos.enabled");
        return enabled == null ? null : Boolean.valueOf(enabled.trim());
    }

    public Configuration getHadoopConf() {
        Configuration conf = new Configuration();
        String confDir = configClient.get("common.hadoop.conf-dir");
        if (confDir != null) {
            conf.addResource(new Path(confDir, "yarn-site.xml"));
        }
        conf.set("fs.defaultFS", String.format("hdfs://%s:%s",
                configClient.get("common.hdfs.fs-host"), configClient.get("common.hdfs.fs-port")));
        return conf;
    }

    public SparkConf getSparkConf() {
        SparkConf sparkConf = new SparkConf(false);
        String classPath = configClient.get("spark-executor.extra-class-path");
        String javaOptions = configClient.get("spark-executor.extra-java-options");
        for (String process : new String[] {"driver", "executor"}) {
            if (classPath != null) {
                sparkConf.set("spark." + process + ".extraClassPath", classPath);
            }
            if (javaOptions != null) {
                sparkConf.set("spark." + process + ".extraJavaOptions", javaOptions);
            }
        }
        return sparkConf;
    }
}
