/*
 * Stand-in for the platform's error codes: the ones this SDK raises or reports.
 */
package com.dravetor.prophet.common.exception;

public enum ProphetErrorCode {
    FAILED_TO_CONNECT_TO_TIMELINE_SERVER,
    LOG_SIZE_EXCEED_LIMIT,
    EXCEED_MEMORY
}
