/*
 * Chooses a storage backend from the scheme of a data URI. hdfs builds an HdfsDataProvider from
 * the URI's host and port plus cluster and Kerberos settings read from the shared configuration
 * client on each call. file returns a LocalDataProvider, and any other scheme, or a URI with no
 * scheme, raises an exception.
 */
package com.dravetor.nodesdk.util;

import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;
import com.dravetor.prophet.common.storage.DataProvider;
import com.dravetor.prophet.common.storage.HdfsDataProvider;
import com.dravetor.prophet.common.storage.LocalDataProvider;

import java.net.URI;

public class DataProviderPicker {

    /**
     * Pickup the {@link DataProvider} for the given data uri.
     */
    public static DataProvider pickupDataProvider(String dataUri) throws Exception {
        // Malformed text fails here with URISyntaxException, before any scheme check.
        URI uri = new URI(dataUri);
        String scheme = uri.getScheme();

        if (scheme == null) {
            throw new Exception("couldn't determine scheme from the uri: " + uri);
        }

        scheme = scheme.toLowerCase();

        if (scheme.equals("hdfs")) {
            ProphetConfiguration configClient = ProphetConfigurationFactory.getConfigClient();
            String haCluster = configClient.get("common.hdfs.ha-cluster");
            String kerberosUser = configClient.get("kerberos.user");
            String kerberosKeytabFilePath = configClient.get("kerberos.keytab-file-path");


            return HdfsDataProvider.builder()
                .host(uri.getHost())
                .port(uri.getPort())
                    .haCluster(haCluster)
                .kerberosUser(kerberosUser)
                .kerberosKeytabFilePath(kerberosKeytabFilePath)
                .build();
        } else if (scheme.equals("file")) {
            return new LocalDataProvider();
        } else {
            throw new Exception("no provider available for scheme: " + scheme);
        }
    }
}
