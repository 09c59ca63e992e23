/*
 * Checks, against the shared LocalCluster, that DataProviderPicker chooses a storage provider by
 * URI scheme. It also checks that the accumulator reader gives null before a file exists and the
 * newest non-blank record after. The cluster's HDFS file system is fetched once; it builds the
 * hdfs URIs and writes the records.
 */
package com.dravetor.nodesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravetor.nodesdk.util.DataProviderPicker;
import com.dravetor.nodesdk.util.IOUtils;
import com.dravetor.prophet.common.storage.HdfsDataProvider;
import com.dravetor.prophet.common.storage.LocalDataProvider;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataAccessTest {
    /**
     * Two records are followed by a blank line; the reader must skip the blank and return {"n":2}.
     */
    private static final String RECORDS = "{\"n\":1}\n{\"n\":2}\n\n";
    private static FileSystem hdfs;

    @BeforeClass
    public static void startCluster() throws Exception {
        hdfs = TestCluster.get().getDfsCluster().getFileSystem();
    }

    /**
     * Passes only when picking throws; any exception counts as no provider.
     */
    private static void assertNotPicked(String uri) {
        try {
            DataProviderPicker.pickupDataProvider(uri);
            fail("no provider for " + uri);
        } catch (Exception expected) {
            // no provider
        }
    }

    @Test
    public void providerIsPickedByScheme() throws Exception {
        assertTrue(DataProviderPicker.pickupDataProvider(hdfs.getUri() + "/data") instanceof HdfsDataProvider);
        assertTrue(DataProviderPicker.pickupDataProvider("file:/tmp/data") instanceof LocalDataProvider);
        // A bare path with no scheme and an s3 URI both get no provider.
        assertNotPicked("/tmp/data");
        assertNotPicked("s3://bucket/data");
    }

    @Test
    public void accumulatorIsNullBeforeTheFileAndTheNewestRecordAfter() throws Exception {
        // nanoTime makes the name differ from run to run, so the first read finds no file.
        String onHdfs = hdfs.getUri() + "/accumulators/" + System.nanoTime() + ".json";
        assertNull(IOUtils.readAccumulatorJsonFile(onHdfs));
        try (OutputStream out = hdfs.create(new Path(onHdfs))) {
            out.write(RECORDS.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("{\"n\":2}", IOUtils.readAccumulatorJsonFile(onHdfs));

        // Appending .json to the temp file's path names a different file that does not exist yet,
        // so the first local read also sees none.
        File local = new File(File.createTempFile("accumulator", "").getPath() + ".json");
        String onFile = local.toURI().toString();
        assertNull(IOUtils.readAccumulatorJsonFile(onFile));
        java.nio.file.Files.write(local.toPath(), RECORDS.getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"n\":2}", IOUtils.readAccumulatorJsonFile(onFile));
    }
}
