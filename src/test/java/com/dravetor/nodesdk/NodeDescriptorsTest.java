/*
 * Checks the plain descriptors a node builds, none of which needs the cluster. These are the
 * argument array PicoApp gives its launcher, how SparkApp splits its extra-settings text, and the
 * pattern of JobName. The tests also cover the JSON names of InputTokenType and the fields
 * NodeContext takes from a Task and a NodeConf.
 */
package com.dravetor.nodesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravetor.nodesdk.executable.PicoApp;
import com.dravetor.nodesdk.executable.SparkApp;
import com.dravetor.nodesdk.job.common.JobName;
import com.dravetor.nodesdk.node.NodeConf;
import com.dravetor.nodesdk.node.NodeContext;
import com.dravetor.nodesdk.prerun.InputTokenType;
import com.dravetor.prophet.core.dag.Task;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

public class NodeDescriptorsTest {

    @Test
    public void picoAppGivesTheLauncherArguments() {
        PicoApp app = new PicoApp();
        app.setAppName("app");
        app.setQueue("q");
        app.setJar("a.jar");
        app.setShellCommand("run");
        app.setContainerMemory(512);
        app.setNumContainers(2);
        app.setContainerVirtualCores(1);
        app.setTempWorkingDir("/tmp/w");
        // Maps and lists with one entry keep the expected order fixed, with --shell_env and --file
        // first.
        app.setShellEnvs(new HashMap<>(Collections.singletonMap("K", "V")));
        app.setFilelist(new ArrayList<>(Collections.singletonList("f.txt")));

        // The expected array ends with an empty string, a second --queue, and --temp_root carrying
        // the working dir. assertArrayEquals needs every element and position to match.
        assertArrayEquals(new String[]{"--shell_env", "K=V", "--file", "f.txt", "--appname", "app", "--queue", "q",
                "--jar", "a.jar", "--shell_command", "run", "--container_memory", "512", "--num_containers", "2",
                "--container_vcores", "1", "", "--queue", "q", "--temp_root", "/tmp/w"}, app.toStringArray());
    }

    @Test
    public void sparkExtraSettingsSplitIntoCliAndSparkSettings() {
        SparkApp app = new SparkApp();
        // Lines of the form --name=value become CLI settings, and other name=value lines become
        // Spark settings. The split is at the first equals sign, so --queue keeps x=y=z. The line
        // with no equals sign lands in neither map, which leaves two CLI settings and one Spark
        // setting.
        app.parseAndSetExtraSettings("--conf=a=b\nspark.executor.memory=2g\nno-equals-sign\n--queue=x=y=z");

        assertEquals("a=b", app.getCliArgumentSetting("--conf"));
        assertEquals("x=y=z", app.getCliArgumentSetting("--queue"));
        assertEquals("2g", app.getSparkConfigSetting("spark.executor.memory"));
        assertEquals(2, app.getCliArgumentSettings().size());
        assertEquals(1, app.getSparkConfigSettings().size());
    }

    @Test
    public void jobNameCarriesNodeTimestampDagNodeAndExtra() {
        // The expected form is the name, a run of 14 digits and then one to five more, then
        // _DAG_3_NODE_7, and _x when an extra part is given.
        assertTrue(new JobName(3, 7, "train").toString().matches("train_\\d{14}\\d{1,5}_DAG_3_NODE_7"));
        assertTrue(new JobName(3, 7, "train", "x").toString().matches("train_\\d{14}\\d{1,5}_DAG_3_NODE_7_x"));
    }

    @Test
    public void inputTokenTypeIsWrittenAndReadByItsValue() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // PARAM is written as parameter rather than its constant name, and bracket reads back by
        // its value. An unknown value gives null instead of throwing.
        assertEquals("\"parameter\"", mapper.writeValueAsString(InputTokenType.PARAM));
        assertEquals(InputTokenType.BRACKET, mapper.readValue("\"bracket\"", InputTokenType.class));
        assertNull(mapper.readValue("\"unknown\"", InputTokenType.class));
    }

    @Test
    public void nodeContextIsBuiltFromTheTask() {
        Task task = new Task();
        Task.UserInfo user = new Task.UserInfo();
        user.setUserId(5);
        task.setUserInfo(user);
        task.setDagId(3);
        task.setNodeId(7);
        task.setRequestId("req-1");
        task.setNodeOutputDir("hdfs:///out");
        task.setNodeTempDir("hdfs:///tmp");
        NodeConf conf = new NodeConf();

        NodeContext context = NodeContext.buildFromTaskAndNodeConf(task, conf);

        assertEquals(5, context.getUserId());
        assertEquals(3, context.getDagId());
        assertEquals(7, context.getNodeId());
        assertEquals(conf, context.getNodeConf());
        // The local temp dir is named after the request id and must already exist as a directory
        // once the context is built.
        File localTempDir = new File(context.getLocalTempDir());
        assertEquals("req-1", localTempDir.getName());
        assertTrue(localTempDir.isDirectory());
        assertEquals("hdfs:///out", context.getRemoteOutputDir());
        assertEquals("hdfs:///tmp", context.getRemoteTempDir());
    }
}
