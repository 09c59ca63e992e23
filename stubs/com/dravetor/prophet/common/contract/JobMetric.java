/*
 * Stand-in for the platform's job metric contract: the fields the SDK sets.
 */
package com.dravetor.prophet.common.contract;

import lombok.Data;

@Data
public class JobMetric {
    private Integer id;
    private Integer dagId;
    private Integer nodeId;
    private String jobId;
    private Integer platform;
    private String name;
    private Integer status;
    private Long startTime;
    private Long endTime;
    private Double progress;
    private Integer vCores;
    private Integer memory;
    private Integer containers;
    private String errorCode;
    private String trackUrl;
    private String accumulatorJsonPath;
}
