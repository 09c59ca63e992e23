/*
 * Lombok @Data holder for an application name and a launch command string.
 */
package com.dravetor.nodesdk.executable;

import lombok.Data;

@Data
public class CommandLineYarnApp {
    private String applicationName;
    private String launchCommand;
}
