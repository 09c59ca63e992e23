/*
 * Stand-in for the platform's local file access, over java.nio; takes file: URIs and plain paths.
 */
package com.dravetor.prophet.common.storage;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalDataProvider implements DataProvider {

    @Override
    public boolean exists(String path) {
        return Files.exists(toPath(path));
    }

    @Override
    public List<InputStream> getRemoteFileStreams(String path) throws Exception {
        Path root = toPath(path);
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(root)) {
                for (Path child : children) {
                    if (Files.isRegularFile(child)) {
                        files.add(child);
                    }
                }
            }
            Collections.sort(files);
        } else {
            files.add(root);
        }
        List<InputStream> streams = new ArrayList<>();
        for (Path file : files) {
            streams.add(Files.newInputStream(file));
        }
        return streams;
    }

    private static Path toPath(String path) {
        return path.startsWith("file:") ? Paths.get(URI.create(path)) : Paths.get(path);
    }
}
