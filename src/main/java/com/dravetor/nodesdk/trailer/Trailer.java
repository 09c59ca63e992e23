package com.dravetor.nodesdk.trailer;

/**
 * Follows a job's accumulator file, to which the job appends one JSON record a line.
 */
public interface Trailer {
    void init(String path) throws Exception;

    /**
     * The newest record, or null when the file holds none yet.
     */
    String getAccumulatorInfoAsString() throws Exception;
}
