package com.dravetor.nodesdk.executable;

/**
 * Interface wrapper for the Subnode SDK. Shall implement by NodeService class to describe how to run a workload in place.
 */
public interface InPlaceExecutable {
    /**
     * Method executed in place to run the workload.
     */
    void executeInPlace() throws Exception;
}
