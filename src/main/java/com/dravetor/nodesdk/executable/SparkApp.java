package com.dravetor.nodesdk.executable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start information of a Spark application.
 */

@Data
public class SparkApp {

    private static Logger logger = LoggerFactory.getLogger(SparkApp.class);

    private String name;
    /**
     * The jar for scala/java application.
     */
    private String jar;
    /**
     * The class for scala/java application.
     */
    private String clazz;
    /**
     * The --files option of spark-submit.
     */
    private String files;
    /**
     * The --py-files option of spark-submit for python application.
     */
    private String pyFiles;
    /**
     * The --jars option of spark-submit.
     */
    private String extraJars;
    /**
     * The mainly script file to run for python application.
     */
    private String primaryPyFile;
    /**
     * The --archives option of spark-submit.
     */
    private String archives;
    /**
     * The last arguments to call user application.
     */
    private List<String> appArgs;

    /**
     * Maximum result size of the driver.
     */
    private String driverMaxResultSize;
    /**
     * --driver-memory option of spark-submit
     */
    private String driverMemory;
    /**
     * --executor-cores option of spark-submit
     */
    private String executorCores;
    /**
     * --num-executors option of spark-submit
     */
    private String executorNumber;
    /**
     * --executor-memory option of spark-submit
     */
    private String executorMemory;

    /**
     * Use to pass CLI extra arguments.
     */
    private Map<String, String> cliArgumentSettings = new HashMap<>();
    /**
     * Use to pass spark internal configuration settings.
     */
    private Map<String, String> sparkConfigSettings = new HashMap<>();

    /**
     * Throws for a null or absent key; a key stored with a null value returns null.
     */
    public String getCliArgumentSetting(String key) {
        if (null != key && cliArgumentSettings.containsKey(key)) {
            return cliArgumentSettings.get(key);
        } else {
            throw new IllegalArgumentException("Invalid client argument key: " + key);
        }
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    public void setCliArgumentSetting(String key, String value) {
        cliArgumentSettings.put(key, value);
    }

    public void setSparkConfigSetting(String key, String value) {
        sparkConfigSettings.put(key, value);
    }

    public String getSparkConfigSetting(String key) {
        if (null != key && sparkConfigSettings.containsKey(key)) {
            return sparkConfigSettings.get(key);
        } else {
            throw new IllegalArgumentException("Invalid spark configuration key: " + key);
        }
    }

    /**
     * Parses "key=value" lines; keys starting with "--" are CLI arguments, others spark configuration settings.
     */
    public void parseAndSetExtraSettings(String extraSettingStr) {
        // Null input changes nothing.
        if (null == extraSettingStr) return;
        // Splits on "\n" only, so CRLF input leaves "\r" at the end of each value.
        for (String line : extraSettingStr.split("\n")) {
            // split drops trailing empty parts, so blank lines and "key=" count as one part and
            // are only logged; "=value" passes with an empty key.
            if (2 > line.split("=").length) {
                logger.warn("Illegal configuration line: [{}]", line);
            } else {
                // The key keeps its "--" prefix when stored.
                if (line.startsWith("--")) {
                    // Limit 2 keeps later '=' in the value: "--conf=a=b" stores key "--conf",
                    // value "a=b"; later lines overwrite earlier ones.
                    cliArgumentSettings.put(line.split("=", 2)[0], line.split("=", 2)[1]);
                } else {
                    sparkConfigSettings.put(line.split("=", 2)[0], line.split("=", 2)[1]);
                }
            }
        }
    }
}
