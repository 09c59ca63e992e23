package com.dravetor.nodesdk.executable;

/**
 * Interface wrapper for the Subnode SDK. Shall implement by NodeService class to describe how to launch a command line base application via YARN.
 */
public interface CommandLineYarnExecutable {
    /**
     * Instantiate or fetch an instance of {@link CommandLineYarnApp} from user code to indicate start information of the application.
     */
    CommandLineYarnApp buildCommandLineYarnApplication();
}
