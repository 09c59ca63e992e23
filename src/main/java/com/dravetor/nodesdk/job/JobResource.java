/*
 * Holds a job's resource figures: virtual cores, memory and used containers.
 */
package com.dravetor.nodesdk.job;

import lombok.Data;

@Data
public class JobResource {
    private int vCores;
    private int memory;
    private int numUsedContainers;
}
