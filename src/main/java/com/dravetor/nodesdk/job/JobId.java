package com.dravetor.nodesdk.job;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Id of a launched job on its platform: a YARN application id or an in-place id.
 */
@Data
@AllArgsConstructor
public class JobId {
    private Platform platform;
    private String id;

    /**
     * The id string alone: job log folders and file names are built from it.
     */
    @Override
    public String toString() {
        return id;
    }
}
