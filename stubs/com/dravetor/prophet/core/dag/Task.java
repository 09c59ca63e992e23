/*
 * Stand-in for the platform's task: what the host hands a node to run.
 */
package com.dravetor.prophet.core.dag;

import lombok.Data;

@Data
public class Task {
    private UserInfo userInfo;
    private Integer dagId;
    private Integer nodeId;
    private String requestId;
    private String nodeOutputDir;
    private String nodeTempDir;

    @Data
    public static class UserInfo {
        private Integer userId;
    }
}
