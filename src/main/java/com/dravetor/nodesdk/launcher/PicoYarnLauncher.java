/*
 * Submits a Pico executable to YARN through a launcher client built on the Kerberos-aware Hadoop
 * configuration. The executable's app description is given the configured default queue and turned
 * into command-line style arguments for the client. The YARN application id that the client
 * returns becomes the job id.
 */
package com.dravetor.nodesdk.launcher;

import com.dravetor.nodesdk.executable.PicoApp;
import com.dravetor.nodesdk.executable.PicoExecutable;
import com.dravetor.nodesdk.job.JobId;
import com.dravetor.nodesdk.job.Platform;
import com.dravetor.prophet.common.configuration.ConfigKey;
import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;
import com.dravetor.prophet.common.utils.KerberosUtils;
import com.tfp.hadoop.yarn.launcher.Client;

import lombok.Data;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class PicoYarnLauncher extends Launcher<PicoExecutable> {

    private Logger logger = LoggerFactory.getLogger(PicoYarnLauncher.class);

    private ProphetConfiguration configClient = ProphetConfigurationFactory.getConfigClient();

    @Override
    public JobId launch(PicoExecutable applicable) throws Exception {
        logger.info("Ready for launch");
        Configuration conf = new KerberosUtils(configClient).getHadoopConf();
        try {
            Client client = new Client(conf);
            logger.info("Initializing Client");
            // The configured default queue replaces whatever queue the built app context held.
            String queue = configClient.get(ConfigKey.YarnDefaultQueue.getLongKey());
            PicoApp appContext = applicable.buildPicoApplication();
            appContext.setQueue(queue);
            logger.info("pico app context: {}" , appContext);
            // A false result from init stops the launch with an exception before run is called;
            // the catch below logs that exception and rethrows it.
            boolean doRun = client.init(appContext.toStringArray());
            if (!doRun) {
                throw new Exception("failed to initialize yarn client arguments.");
            }
            ApplicationId appId = client.run();
            JobId jobId = new JobId(Platform.YARN, appId.toString());
            return jobId;
        } catch (IllegalArgumentException e) {
            logger.error(e.getLocalizedMessage());
            throw new Exception(e.getLocalizedMessage(), e);
        } catch (Exception e) {
            logger.error("Failed to launch job", e);
            throw e;
        }
    }
}
