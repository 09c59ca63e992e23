package com.dravetor.nodesdk.executable;

/**
 * Interface wrapper for the Subnode SDK. Shall implement by NodeService class to describe how to launch a Spark application to YARN.
 */
public interface SparkExecutable {
    /**
     * Instantiate or fetch an instance of {@link SparkApp} from user code to indicate start information of the application.
     */
    SparkApp buildSparkApplication();
}
