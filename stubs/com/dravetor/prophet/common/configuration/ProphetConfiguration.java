/*
 * Stand-in for the platform's configuration client. It reads the settings from a properties file:
 * the one named by the system property "prophet.config", else prophet.properties on the class path
 * (shipped in stubs/, pointing at this machine). A changed "prophet.config" is read anew.
 */
package com.dravetor.prophet.common.configuration;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

public class ProphetConfiguration {
    public static final String PATH_PROPERTY = "prophet.config";

    private String loadedPath;
    private Properties properties;

    public String get(String key) {
        return properties().getProperty(key);
    }

    public int getInt(String key) {
        return Integer.parseInt(get(key).trim());
    }

    private synchronized Properties properties() {
        String path = System.getProperty(PATH_PROPERTY);
        if (properties == null || !Objects.equals(path, loadedPath)) {
            Properties loaded = new Properties();
            try (InputStream in = path != null ? new FileInputStream(path)
                    : ProphetConfiguration.class.getClassLoader().getResourceAsStream("prophet.properties")) {
                loaded.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("Failed to read the settings from " + path, e);
            }
            properties = loaded;
            loadedPath = path;
        }
        return properties;
    }
}
