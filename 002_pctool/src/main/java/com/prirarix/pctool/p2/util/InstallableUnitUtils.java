package com.prirarix.pctool.p2.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Optional;

import javafx.scene.image.Image;

import org.eclipse.equinox.internal.p2.metadata.OSGiVersion;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.osgi.framework.Version;

/**
 * IInstallableUnit的工具类
 */
public class InstallableUnitUtils {
    /**
     * 获取iu名字
     * @param iu installableUnit
     * @return iu名字
     */
    public static String getName(IInstallableUnit iu) {
        // Returns null when the IU has no name property.
        return iu.getProperty("org.eclipse.equinox.p2.name");
    }

    /**
     * 获取license
     * @param iu installableUnit
     * @return license
     */
    public static String getLicense(IInstallableUnit iu) {
        // Null or empty license collections both give null, so the findFirst().get() below never
        // sees an empty stream.
        if (iu.getLicenses() == null || iu.getLicenses().size() == 0) {
            return null;
        }

        Optional<ILicense> optional = iu.getLicenses().stream().findFirst();
        // Only the first license is returned when several exist; which one is first depends on the
        // collection's iteration order.
        return optional.get().getBody();
    }

    /**
     * 获取版权信息
     * @param iu installableUnit
     * @return 版权信息
     */
    public static String getCopyright(IInstallableUnit iu) {
        if (iu.getCopyright() == null) {
            return null;
        }

        return iu.getCopyright().getBody();
    }

    /**
     * 获取iu描述信息
     * @param iu installableUnit
     * @return iu描述信息
     */
    public static String getDescription(IInstallableUnit iu) {
        // Returns null when the IU has no description property.
        return iu.getProperty("org.eclipse.equinox.p2.description");
    }

    /**
     * base64编码的迭代描述信息，返回null说明无迭代描述信息
     * @param iu installableUnit
     * @return base64编码的迭代描述信息，返回null说明无迭代描述信息
     */
    public static String getChangelog(IInstallableUnit iu) {
        // This is a custom property, not a standard p2 key. Callers decode it as Base64 text
        // wrapping XML.
        return iu.getProperty("basalt.changelog");
    }

    /**
     * 获取一个32*32像素的图片
     * @param iu installableUnit
     * @return 一个32*32像素的图片
     */
    public static Image getIcon32(IInstallableUnit iu) {
        // If the icon property is absent, no image is returned.
        return loadImageFromBase64(iu.getProperty("basalt.icon-32"));
    }

    /**
     * 获取该iu的版本（只保留主版本号、次版本号和微版本号）
     * @param iu installableUnit
     * @return OSGi标准库类型的版本
     */
    public static Version getFrameworkVersion(IInstallableUnit iu) {
        // 将p2的OSGiVersion转化成标准库的类型Version
        OSGiVersion osgiVersion = (OSGiVersion) iu.getVersion();
        // The qualifier is dropped, so 1.2.3.v2 and 1.2.3.v5 compare equal. The cast requires the
        // IU to carry an OSGi-style version.
        return new Version(osgiVersion.getMajor(), osgiVersion.getMinor(), osgiVersion.getMicro());
    }

    private static Image loadImageFromBase64(String base64Str) {
        if (base64Str == null) {
            return null;
        }
        // Surrounding whitespace is trimmed because Base64.getDecoder() rejects any character
        // outside the Base64 alphabet.
        byte[] bytes = Base64.getDecoder().decode(base64Str.trim().getBytes());
        InputStream is = new ByteArrayInputStream(bytes);
        // JavaFX decodes the image from the stream; the stream is not closed here.
        return new Image(is);
    }

}
