/*
 * Stand-in for the platform's storage access: a path's existence, its files' streams and text.
 */
package com.dravetor.prophet.common.storage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;

public interface DataProvider {
    boolean exists(String path) throws Exception;

    /**
     * One stream for a file; one for each file of a folder, in name order.
     */
    List<InputStream> getRemoteFileStreams(String path) throws Exception;

    default String readAllText(String path) throws Exception {
        StringBuilder text = new StringBuilder();
        for (InputStream stream : getRemoteFileStreams(path)) {
            try (InputStream in = stream) {
                text.append(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }
}
