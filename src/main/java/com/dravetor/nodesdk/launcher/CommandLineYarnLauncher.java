/*
 * Submits a YARN application by running its launch command through bash on a background thread,
 * then polls YARN by application name until an application id appears or sixty seconds pass. When
 * Kerberos is not switched off, the command gets a kinit prefix. The caller's request id is copied
 * from the logging context onto the worker thread, so that thread's log lines stay tagged. launch
 * returns as soon as the id is found and does not wait for the command to exit; the command's exit
 * code and output are only logged.
 */
package com.dravetor.nodesdk.launcher;

import com.dravetor.nodesdk.executable.CommandLineYarnApp;
import com.dravetor.nodesdk.executable.CommandLineYarnExecutable;
import com.dravetor.nodesdk.job.JobId;
import com.dravetor.nodesdk.job.Platform;
import com.dravetor.nodesdk.util.YarnUtils;
import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;
import com.dravetor.prophet.common.utils.KerberosUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.jboss.netty.handler.timeout.TimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CommandLineYarnLauncher extends Launcher<CommandLineYarnExecutable> {

    /**
     * Polling limit in seconds, compared against the whole seconds that have passed in
     * keepPollingApplicationId.
     */
    private static final long pollingTimeout = 60L;

    private Logger logger = LoggerFactory.getLogger(CommandLineYarnLauncher.class);

    private final ProphetConfiguration configClient = ProphetConfigurationFactory.getConfigClient();

    @Override
    public JobId launch(final CommandLineYarnExecutable applicable) throws Exception {
        final CommandLineYarnApp app = applicable.buildCommandLineYarnApplication();
        logger.info("Start to launch yarn job, command: \n" + app.getLaunchCommand());
        // run the command
        final String command = getCommandWithKerberos(app.getLaunchCommand());
        // MDC values belong to one thread, so the request id is read here and set again inside the
        // worker.
        final String requestId = MDC.get("requestId");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MDC.put("requestId", requestId);
                ExecutorResult result = executeCommand("/bin/bash", "-c", command);
                logger.info("Application {} exit code: {}", app.getApplicationName(), result.getExitCode());
                logger.info("Application {} stdout: \n {}", app.getApplicationName(), result.getStdOut());
                if (result.getExitCode() != 0) {
                    logger.error("Failed to execute command : {}\n, error message: {}", command, result.getStdErr());
                }
            }
        });
        // The worker thread ends once the command exits.
        executor.shutdown();
        ApplicationId appId = null;
        try {
            // Looks the application up by its name while the command may still be running; any
            // exception from polling is logged and then passed on to the caller.
            appId = getYarnApplicationId(app.getApplicationName());
        } catch (Exception e) {
            logger.error("Failed to get applicationid of app: {} ", app.getApplicationName());
            throw e;
        }
        // appId cannot be null here, because getYarnApplicationId throws when polling ends without
        // finding an id.
        final JobId jobId = new JobId(Platform.YARN, appId.toString());
        return jobId;
    }

    /**
     * Holds one command's exit code and its captured standard output and error, with each line
     * ending in a newline.
     */
    @Data
    public static class ExecutorResult {

        private int exitCode;

        private String stdOut;

        private String stdErr;

    }

    /**
     * Attention: this method will block until the command exits.
     * If the command will run for a very long time, you must use another thread to execute this method.
     *
     * @param command command to be executed.
     * @return [exit code] + [stdOut] + [stdErr]; if an exception occurs, the exit code stays 0 and the outputs stay null.
     */
    private ExecutorResult executeCommand(String... command) {
        ExecutorResult result = new ExecutorResult();
        StringBuffer stdOutBuffer = new StringBuffer();
        StringBuffer stdErrBuffer = new StringBuffer();
        try {
            Process p = Runtime.getRuntime().exec(command);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                 final BufferedReader errReader = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                // Standard error is read on a thread of its own while standard output is read
                // here, so a command that fills one pipe before closing the other does not block.
                Thread errThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String line;
                            while ((line = errReader.readLine()) != null) {
                                stdErrBuffer.append(line + "\n");
                                logger.error(line);
                            }
                        } catch (IOException e) {
                            logger.error("Failed to read the command's standard error.", e);
                        }
                    }
                });
                errThread.start();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    stdOutBuffer.append(line + "\n");
                    logger.info(line);
                }
                // Joining before the try-with-resources closes errReader means the error thread
                // never reads a closed stream, and stdErrBuffer is complete before it is copied.
                errThread.join();
            }
            // Both streams have reached end of file by now, so waitFor returns once the process
            // exits, and exitValue then has a value to report.
            p.waitFor();
            result.setStdOut(stdOutBuffer.toString());
            result.setStdErr(stdErrBuffer.toString());
            result.setExitCode(p.exitValue());
        } catch (Exception e) {
            logger.error("Command execution failed.", e);
        }
        return result;
    }

    private ApplicationId getYarnApplicationId(final String yarnAppName) throws Exception {
        ApplicationId appId = null;
        long startTime = System.currentTimeMillis();
        logger.debug("[{}] Start to get application id for app: {}", startTime, yarnAppName);
        // A null result or an exception leads straight to another attempt through continue; break
        // is reached only on the first non-null id.
        while (keepPollingApplicationId(startTime)) {
            try {
                appId = YarnUtils.getApplicationId(yarnAppName);
                if (null == appId) {
                    continue;
                }
            } catch (Exception e) {
                logger.info("Could not get application id of {} for now", yarnAppName);
                continue;
            }
            break;
        }
        if (null == appId) {
            throw new TimeoutException("Polling timeout, failed to get application id for app:" + yarnAppName);
        }
        return appId;
    }

    private boolean keepPollingApplicationId(long startTime) {
        logger.debug("[{}] Polling application id)", System.currentTimeMillis());
        // Integer division truncates the elapsed time, so polling goes on while fewer than 60000
        // ms have passed; for example, 59999 ms gives 59, which is still below 60.
        return (System.currentTimeMillis() - startTime) / 1000 < pollingTimeout;
    }

    private String getCommandWithKerberos(final String command) {
        if (command == null) {
            return command;
        }
        Boolean kerberosEnabled = KerberosUtils.kerberosEnabled();
        // A null from kerberosEnabled counts as enabled, so only an explicit false skips kinit.
        if (kerberosEnabled != null && !kerberosEnabled) {
            return command;
        }
        final String kerberosUser = configClient.get("kerberos.user");
        final String kerberosKeytabFilePath = configClient.get("kerberos.keytab-file-path");
        // Example: user "svc", keytab "/k/svc.keytab" and command "run.sh" give "kinit svc -k -t
        // /k/svc.keytab; run.sh"; the semicolon lets the command run whatever kinit returns.
        String finalCommand = String.format("kinit %s -k -t %s; %s",
                kerberosUser, kerberosKeytabFilePath, command);
        return finalCommand;
    }

}
