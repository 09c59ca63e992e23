/*
 * Runs a YARN job in this process by calling Hadoop's RunJar with the jar path, the main class and
 * the application arguments. Any throwable from RunJar is logged and rethrown wrapped in an
 * Exception. When RunJar returns normally, launch returns null instead of a job id.
 */
package com.dravetor.nodesdk.launcher;

import com.dravetor.nodesdk.executable.YarnApp;
import com.dravetor.nodesdk.executable.YarnExecutable;
import com.dravetor.nodesdk.job.JobId;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.util.RunJar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnLauncher extends Launcher<YarnExecutable> {

    private Logger logger = LoggerFactory.getLogger(YarnLauncher.class);

    @Override
    public JobId launch(YarnExecutable applicable) throws Exception {
        YarnApp app = applicable.buildYarnApplication();
        List<String> runJarArg = buildRunJarArgs(app);
        logger.info("RunJar arg is: {}", Joiner.on(" ").join(runJarArg));
        try {
            logger.info("Hadoop classpath is: {}", System.getenv("HADOOP_CLASSPATH"));
            List<String> runJarArgs = buildRunJarArgs(app);
            new RunJar().run(runJarArgs.toArray(new String[runJarArgs.size()]));
            return null;
        } catch (Throwable throwable) {
            logger.error("Failed to run jar", new Exception(throwable));
            throw new Exception(throwable);
        }
    }

    /**
     * The list holds the jar, then the class, then each app argument in order; for example, jar
     * "j.jar", class "M" and args ["x"] give ["j.jar","M","x"].
     */
    private List<String> buildRunJarArgs(YarnApp app) {
        List<String> args = new ArrayList<String>();
        args.add(app.getJar());
        args.add(app.getClazz());
        for (String arg : app.getAppArgs()) {
            args.add(arg);
        }
        return args;
    }

}
