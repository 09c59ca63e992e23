/*
 * Holds the launch settings of a Pico workload and renders them as command-line options, either as
 * a token array or as one string. Both methods emit the optional env maps and file list first, one
 * flag-value pair per entry, and skip any that are null. HashMap iteration fixes the order of env
 * flags. Lombok's @Data supplies the accessors, and the toString here replaces its generated one.
 */
package com.dravetor.nodesdk.executable;

import java.util.ArrayList;
import java.util.HashMap;

import lombok.Data;

@Data
public class PicoApp {
    private String appName;
    private String jar;
    private String shellCommand;
    private HashMap<String, String> shellEnvs;
    private HashMap<String, String> amEnvs;
    private ArrayList<String> filelist;
    private int numContainers;
    private int containerMemory;
    private int containerVirtualCores;
    private String hadoopArgs = "";
    private String queue;
    private String tempWorkingDir;

    /**
     * Builds an argv-style array with each option and its value as separate elements; for example
     * shellEnvs {A=1} yields "--shell_env", "A=1". Scalar fields are appended unconditionally, so
     * a null field becomes a null element.
     */
    public String[] toStringArray() {
        ArrayList<String> params = new ArrayList<>();
        if (shellEnvs != null) {
            for (HashMap.Entry<String, String> pair : shellEnvs.entrySet()) {
                params.add("--shell_env");
                params.add(String.format("%s=%s", pair.getKey(), pair.getValue()));
            }
        }
        if (amEnvs != null) {
            for (HashMap.Entry<String, String> pair : amEnvs.entrySet()) {
                params.add("--am_env");
                params.add(String.format("%s=%s", pair.getKey(), pair.getValue()));
            }
        }
        if (filelist != null) {
            for (String file : filelist) {
                params.add("--file");
                params.add(file);
            }
        }
        params.add("--appname");
        params.add(appName);

        params.add("--queue");
        params.add(queue);

        params.add("--jar");
        params.add(jar);

        params.add("--shell_command");
        params.add(shellCommand);

        params.add("--container_memory");
        // Numeric settings go through String.valueOf, so an unset int field emits "0".
        params.add(String.valueOf(containerMemory));

        params.add("--num_containers");
        params.add(String.valueOf(numContainers));

        params.add("--container_vcores");
        params.add(String.valueOf(containerVirtualCores));
        // hadoopArgs is appended as a single element with no flag and defaults to the empty
        // string; it is not split into separate tokens.
        params.add(hadoopArgs);

        params.add("--queue");
        params.add(queue);

        params.add("--temp_root");
        params.add(tempWorkingDir);
        return params.toArray(new String[params.size()]);
    }

    /**
     * Produces one space-separated string; the shell command is wrapped in double quotes, and
     * numeric options use the --name=value form instead of a separate token.
     */
    public String toString() {
        String shellEnvStr = "";
        String amEnvStr = "";
        String filelistStr = "";
        if (shellEnvs != null) {
            for (HashMap.Entry<String, String> pair : shellEnvs.entrySet()) {
                String env = String.format(" --shell_env %s=%s", pair.getKey(), pair.getValue());
                shellEnvStr += env;
            }
        }
        if (amEnvs != null) {
            for (HashMap.Entry<String, String> pair : amEnvs.entrySet()) {
                String env = String.format(" --am_env %s=%s", pair.getKey(), pair.getValue());
                amEnvStr += env;
            }
        }

        if (filelist != null) {
            for (String file : filelist) {
                filelistStr += " --file " + file;
            }
        }
        // The last four %s slots take shell envs, AM envs, files and hadoopArgs in that order;
        // each built string starts with a space, so an empty one leaves only extra spaces.
        String argsTpl = " --appname %s --queue %s --jar %s --shell_command \"%s\" --container_memory=%d --num_containers=%d --container_vcores=%d %s %s %s %s";
        Object[] argsObj = {appName, queue, jar, shellCommand, containerMemory, numContainers, containerVirtualCores,
                shellEnvStr, amEnvStr, filelistStr, hadoopArgs};
        return String.format(argsTpl, argsObj);
    }
}
