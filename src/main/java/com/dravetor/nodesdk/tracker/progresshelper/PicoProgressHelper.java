/*
 * Reads a job's progress from a JSON file and reports it as a fraction capped at 1.0. getProgress
 * passes the path to getAccumulator, which reads the file through IOUtils and maps it with Gson
 * onto the nested landmark, accumulator and progress classes, then parses that progress string as
 * a float. A missing level or empty content gives 0.0, and any exception inside the try is logged
 * and also ends in 0.0. The path must be set, by constructor or setter, before getProgress is
 * called.
 */
package com.dravetor.nodesdk.tracker.progresshelper;

import com.dravetor.nodesdk.util.IOUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import lombok.Getter;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Setter
public class PicoProgressHelper implements ProgressHelper{
    private String accumulatorJsonPath;
    private static final Logger logger = LoggerFactory.getLogger(PicoProgressHelper.class);

    public PicoProgressHelper() {
    }

    public PicoProgressHelper(String accumulatorJsonPath) {
        Preconditions.checkNotNull(accumulatorJsonPath, "AccumulatorJsonPath should not be null.");
        this.setAccumulatorJsonPath(accumulatorJsonPath);
    }

    @Getter
    private static class AccumulatorJson {
        private Landmark landmark;
    }

    @Getter
    private static class Landmark {
        private Accumulator accumulator;
    }

    @Getter
    private static class Accumulator {
        private String progress;
    }

    /**
     * Returns null when the file yields no content or when the landmark level is absent; read and
     * parse exceptions are not caught here and go to getProgress.
     */
    private static Accumulator getAccumulator(String accumulatorJsonPath) throws Exception {
        String outputJson = IOUtils.readAccumulatorJsonFile(accumulatorJsonPath);
        if (outputJson == null)
        {
            return null;
        }

        // The date format has no effect here because the mapped classes hold only strings and
        // nested objects.
        Gson gson = new GsonBuilder().setDateFormat("EEE MMM dd HH:mm:ss yyyy z").create();
        AccumulatorJson accJson = gson.fromJson(outputJson, AccumulatorJson.class);
        if (accJson != null)
        {
            Landmark landmark = accJson.getLandmark();
            if (landmark != null)
                return landmark.getAccumulator();
        }

        return null;
    }

    @Override
    public double getProgress() {
        // Guava's Optional.of throws NullPointerException on null, so a null path fails here,
        // outside the try, and is not turned into 0.0.
        Optional.of(accumulatorJsonPath);

        logger.debug("Get progress from accumulator : " + accumulatorJsonPath);
        double progress = 0.0;
        try {
            Accumulator acc = getAccumulator(accumulatorJsonPath);
            // A missing progress string makes parseFloat throw, which the catch below turns into
            // 0.0.
            progress = (acc == null) ? 0.0 : Float.parseFloat(acc.getProgress());
            // Only the upper end is capped: "1.3" becomes 1.0, while values below 1, negatives
            // included, pass through unchanged.
            progress = (progress < 1.0) ? progress : 1.0;
            logger.debug("Progress: " + progress);
            return progress;

        } catch (Exception e) {
            logger.info("Accumulator json not ready!", e);
        }
        return progress;
    }
}
