/*
 * Estimates a Spark job's progress by combining its YARN status with task counts from the Spark
 * REST API. The jobId is parsed as a YARN application id and its status is looked up: SUCCEEDED
 * gives 1.0 and other non-running states give 0.0. While the job runs, the job list at
 * sparkTrackingUrl is fetched and its task counts are summed, and its stage ids are added to
 * currentStageSet. The task ratio is then scaled by a stage weight from getEstimatedStageWeight.
 * The stage set persists across calls, so reusing an instance for another job carries over its
 * stage ids.
 */
package com.dravetor.nodesdk.tracker.progresshelper;

import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.nodesdk.util.YarnUtils;
import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import lombok.Setter;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.http.client.fluent.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkProgressHelper implements ProgressHelper{

    private static Logger logger = LoggerFactory.getLogger(SparkProgressHelper.class);
    @Setter
    private String jobId;
    @Setter
    private String sparkTrackingUrl;
    /**
     * Upper bound on the stage weight, so a running job reports at most 0.95 whenever
     * estimatedStageNum is set.
     */
    private static double MAGIC_STAGE_WEIGHT = 0.95;
    /**
     * Spark job max stage num
     */
    private Integer estimatedStageNum;
    /**
     * Stage ids seen so far, over all calls; as a set, repeated ids count once. Tasks are counted
     * anew on every call.
     */
    private Set<Integer> currentStageSet = new HashSet<>();

    /**
     * Leaves estimatedStageNum null, which makes the stage weight 1.0; jobId and the URL must be
     * set through the setters, or getProgress fails its null checks.
     */
    public SparkProgressHelper() {
    }

    public SparkProgressHelper(String jobId, String sparkTrackingUrl) {
        // Defaults the estimate to 10 stages.
        this(jobId, sparkTrackingUrl, 10);
    }

    public SparkProgressHelper(String jobId, String sparkTrackingUrl, Integer estimatedStageNum) {
        Preconditions.checkNotNull(jobId, "JobID should not be null.");
        Preconditions.checkNotNull(sparkTrackingUrl, "spark tracking url should not be null.");
        this.jobId = jobId;
        this.sparkTrackingUrl = sparkTrackingUrl;
        // The estimate must be positive because it is the divisor in getEstimatedStageWeight; a
        // null Integer fails earlier, when it is unboxed for the comparison.
        Preconditions.checkArgument(estimatedStageNum > 0, "Estimated stage num should be greater than 0");
        this.estimatedStageNum = estimatedStageNum;
    }

    @Override
    public double getProgress() throws Exception {
        Preconditions.checkNotNull(jobId);
        Preconditions.checkNotNull(sparkTrackingUrl);


        // Parsing the id and looking up the status happen outside the try, so their failures reach
        // the caller unwrapped.
        ApplicationId applicationId = ConverterUtils.toApplicationId(jobId);
        JobStatus status = YarnUtils.getStatus(applicationId);
        // A running job overwrites this value below, unless the fetch fails with a JSON or IO
        // error, in which case 0.0 is returned.
        double progress = (status == JobStatus.SUCCEEDED) ? 1.0 : 0.0;

        if (JobStatus.isRunningStatus(status)) {
            try {
                logger.info("Tracking url is: {}", sparkTrackingUrl);
                // With the fluent HttpClient, an HTTP status of 300 or higher makes returnContent
                // throw an IOException subtype, which the IOException catch handles.
                String stat = Request.Get(sparkTrackingUrl)
                    .execute().returnContent().asString();

                // Expects an array of job objects with numTasks, numCompletedTasks and stageIds; a
                // missing field ends in the generic catch and is rethrown.
                JsonArray info = new JsonParser().parse(stat).getAsJsonArray();

                // compute the tasks num
                int numTotalTasks = 0;
                int numSucceededTasks = 0;
                for (int i = 0; i < info.size(); i++) {
                    JsonObject job = info.get(i).getAsJsonObject();

                    numTotalTasks += job.get("numTasks").getAsInt();
                    // Completed tasks are the succeeded ones: failed attempts are not among them.
                    int numCompleteTasks = job.get("numCompletedTasks").getAsInt();
                    numSucceededTasks += numCompleteTasks;

                    // Stage ids accumulate across calls, so the distinct stage count only grows,
                    // while task totals reflect only the latest response.
                    for (JsonElement e : job.get("stageIds").getAsJsonArray()) {
                        currentStageSet.add(e.getAsInt());
                    }
                }
                // Example with the default estimate of 10: three distinct stages give a weight of
                // 0.3, and twelve give 1.2, capped to 0.95.
                double weight = getEstimatedStageWeight(currentStageSet.size());
                double partialProgress = 0.0;
                // Zero total tasks yields 0.0 instead of dividing by zero.
                if (numTotalTasks == 0) {
                    partialProgress = 0.0;
                } else {
                    if (numSucceededTasks > numTotalTasks) {
                        partialProgress = 1.0;
                    } else {
                        partialProgress = numSucceededTasks * 1.0 / (numTotalTasks * 1.0);
                    }
                }
                // Example: a weight of 0.3 with 50 of 200 tasks succeeded gives 0.3 × 0.25 =
                // 0.075.
                progress = weight * partialProgress;

                logger.info("weight: {}, numTotalTasks: {}, numSucceededTasks: {}", weight, numTotalTasks, numSucceededTasks);
                logger.info("Total tasks num is {}, progress is {}", numTotalTasks, progress);
            } catch (JsonSyntaxException e) {
                logger.warn("Failed to parse return content as json, spark job may be finished");
            } catch (IOException e) {
                logger.warn("Can not access to spark tracking url, spark job may be finished");
            } catch (Exception e) {
                // This also catches a top-level body that parses as JSON but is not an array,
                // since getAsJsonArray then throws IllegalStateException.
                logger.error("Failed to get spark job progress", e);
                throw new Exception("Failed to get spark job progress.", e);
            }
        }

        return progress;
    }

    /**
     * Divides the distinct stage count by the estimate and caps the result at MAGIC_STAGE_WEIGHT;
     * it returns 1.0 when there is no estimate.
     */
    private double getEstimatedStageWeight(int currentStageNum) {
        logger.info("Current stage num is: {}", currentStageNum);
        if (estimatedStageNum == null) {
            return 1.0;
        }

        double currentWeight = (double)currentStageNum / estimatedStageNum;
        return MAGIC_STAGE_WEIGHT < currentWeight ? MAGIC_STAGE_WEIGHT : currentWeight;
    }
}
