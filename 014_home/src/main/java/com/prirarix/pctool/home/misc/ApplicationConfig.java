/*
 * Loads application properties from the classpath, preferring a file for the active profile, then
 * fills shared static fields in SoftwareContext and LoginConstants with the version, application
 * name and login settings.
 */
package com.prirarix.pctool.home.misc;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.exception.ConfigException;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.login.util.LoginConstants;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

public class ApplicationConfig {

    private ApplicationConfig() {

    }

    public static void config() {
        String url = "/application.properties";
        // With PROFILES_ACTIVE "dev" the path becomes "/application-dev.properties"; if that
        // resource is absent, the default file is used instead.
        if (StringUtils.isNotBlank(Constants.PROFILES_ACTIVE)) {
            url = String.format("/application-%s.properties", Constants.PROFILES_ACTIVE);
            if (Objects.isNull(ApplicationConfig.class.getClassLoader().getResourceAsStream(url))) {
                url = "/application.properties";
            }
        }
        // requireNonNull throws when even the default file is missing, and the catch below turns
        // that into a ConfigException.
        try (InputStreamReader in =
                new InputStreamReader(Objects.requireNonNull(ApplicationConfig.class.getClassLoader().getResourceAsStream(url)),
                        StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(in);
            // initVersion runs inside the try, so its failures also surface as ConfigException.
            initVersion();
            SoftwareContext.APPLICATION_NAME = FrameworkNLSMessage.framework_application_name;
            // A key absent from the file leaves the matching field null.
            LoginConstants.USO_APP_ID = properties.getProperty("uso-app-id");
            LoginConstants.USO_APP_SECRET = properties.getProperty("uso-app-secret");
            LoginConstants.SOURCE_ID = properties.getProperty("source-id");
        } catch (Exception e) {
            throw new ConfigException("Exception loading configuration file");
        }
    }

    private static void initVersion() {
        Bundle bundle = FrameworkUtil.getBundle(ApplicationConfig.class);
        Version bundleVersion = bundle.getVersion();
        // The suffix comes from a JVM system property, for example -Dpctool.version.suffix=beta.
        String versionSuffix = System.getProperty("pctool.version.suffix");
        String suffix = "";
        if (StringUtils.isNotBlank(versionSuffix)) {
            suffix = "_" + versionSuffix;
        }
        // Bundle version 1.2.3 with suffix "beta" yields "v1.2.3_beta" below; any OSGi qualifier
        // is left out.
        String version =
                ((bundleVersion.getMajor() + "." + bundleVersion.getMinor()) + "." + bundleVersion.getMicro()) + suffix;
        SoftwareContext.VERSION = "v" + version;
    }
}
