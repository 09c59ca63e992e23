/*
 * Stand-in for the platform's HDFS access; it hands on to Hadoop's FileSystem. A path without a
 * scheme is on the HDFS at host:port (or at the HA name service when one is set); a path with one
 * goes to that file system. Signing in with the keytab is not rebuilt.
 */
package com.dravetor.prophet.common.storage;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Builder;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

@Builder
public class HdfsDataProvider implements DataProvider {
    private String host;
    private int port;
    private String haCluster;
    private String kerberosUser;
    private String kerberosKeytabFilePath;

    private FileSystem getFileSystem(Path path) throws Exception {
        URI uri = haCluster != null && !haCluster.isEmpty() ? new URI("hdfs://" + haCluster)
                : new URI("hdfs", null, host, port, null, null, null);
        Configuration conf = new Configuration();
        conf.set("fs.defaultFS", uri.toString());
        return path.getFileSystem(conf);
    }

    @Override
    public boolean exists(String path) throws Exception {
        return getFileSystem(new Path(path)).exists(new Path(path));
    }

    @Override
    public List<InputStream> getRemoteFileStreams(String path) throws Exception {
        FileSystem fs = getFileSystem(new Path(path));
        FileStatus[] statuses = fs.listStatus(new Path(path));
        Arrays.sort(statuses);
        List<InputStream> streams = new ArrayList<>();
        for (FileStatus status : statuses) {
            if (status.isFile()) {
                streams.add(fs.open(status.getPath()));
            }
        }
        return streams;
    }
}
