package com.dravetor.nodesdk;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The main class of the jar that the RunJar test runs: writes its other arguments to the file
 * named by the first.
 */
public class RunJarMain {
    public static void main(String[] args) throws Exception {
        Files.write(Paths.get(args[0]), String.join(" ", args).substring(args[0].length() + 1)
                .getBytes(StandardCharsets.UTF_8));
    }
}
