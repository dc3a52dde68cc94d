package com.prirarix.pctool.p2.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Optional;

import javafx.scene.image.Image;

import org.eclipse.equinox.internal.p2.metadata.OSGiVersion;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.osgi.framework.Version;

public class InstallableUnitUtils {

    private InstallableUnitUtils() {
        // tool class;

    }


    public static String getName(IInstallableUnit iu) {
        return iu.getProperty("org.eclipse.equinox.p2.name");
    }

    /**
     * Returns the body of the first license the collection yields, or null when the unit has none.
     */
    public static String getLicense(IInstallableUnit iu) {
        if (iu.getLicenses() == null || iu.getLicenses().isEmpty()) {
            return null;
        }
        Optional<ILicense> optional = iu.getLicenses().stream().findFirst();
        return optional.map(ILicense::getBody).orElse(null);
    }

    public static String getCopyright(IInstallableUnit iu) {
        if (iu.getCopyright() == null) {
            return null;
        }
        return iu.getCopyright().getBody();
    }

    public static String getDescription(IInstallableUnit iu) {
        return iu.getProperty("org.eclipse.equinox.p2.description");
    }

    public static String getChangelog(IInstallableUnit iu) {
        return iu.getProperty("basalt.changelog");
    }

    /**
     * The property key is the feature ID plus a fixed suffix, so ID a.b gives key a.b.changelog;
     * ChangelogUtils reads changelogs through this overload.
     */
    public static String getChangelog(IInstallableUnit iu, String featureId) {
        String iuModule = featureId + ".changelog";
        return iu.getProperty(iuModule);
    }

    public static Image getIcon32(IInstallableUnit iu) {
        return loadImageFromBase64(iu.getProperty("basalt.icon-32"));
    }

    /**
     * Drops the qualifier, so 1.2.3.v2 becomes 1.2.3. The cast requires the unit's version to be
     * an OSGiVersion; any other implementation throws ClassCastException.
     */
    public static Version getFrameworkVersion(IInstallableUnit iu) {

        OSGiVersion osgiVersion = (OSGiVersion) iu.getVersion();
        return new Version(osgiVersion.getMajor(), osgiVersion.getMinor(), osgiVersion.getMicro());
    }

    private static Image loadImageFromBase64(String base64Str) {
        if (base64Str == null) {
            return null;
        }
        // Leading and trailing whitespace is trimmed because the basic decoder rejects characters
        // outside the base64 alphabet, and invalid input throws IllegalArgumentException.
        byte[] bytes = Base64.getDecoder().decode(base64Str.trim().getBytes());
        InputStream is = new ByteArrayInputStream(bytes);
        return new Image(is);
    }

}
