package com.dravetor.nodesdk.executable;

/**
 * Interface wrapper for the Subnode SDK. Shall implement by NodeService class to describe how to launch a Pico workload via YARN.
 */
public interface PicoExecutable {
    /**
     * Instantiate or fetch an instance of {@link PicoApp} from user code to indicate start information of the application.
     */
    PicoApp buildPicoApplication();
}
