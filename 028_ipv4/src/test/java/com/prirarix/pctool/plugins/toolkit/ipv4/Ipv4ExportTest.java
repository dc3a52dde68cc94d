package com.prirarix.pctool.plugins.toolkit.ipv4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The subnet table export as the binder hands it on after the save dialog: Ipv4Service runs
 * Ipv4GenerateFileTask, which evaluates the bundle's web/ipv4/js/ipv4.js and writes the rows the
 * script passes back. The part's classes are loaded by a loader that, like Equinox's bundle class
 * loader, finds "/web/..." in the bundle root (a plain class loader does not take a leading slash).
 */
class Ipv4ExportTest {

    static final String PKG = "com.prirarix.pctool.plugins.toolkit.ipv4.";

    static ClassLoader bundleLoader;

    @BeforeAll
    static void startBundle() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        bundleLoader = new BundleLikeLoader(Ipv4ExportTest.class.getClassLoader());
        Class<?> activator = bundleLoader.loadClass(PKG + "activator.Ipv4Activator");
        // the bundle's activator loads the sheet name and headers
        activator.getMethod("start", org.osgi.framework.BundleContext.class).invoke(activator.getConstructor().newInstance(), (Object) null);
    }

    static String download(File file, String ipv4Val, String prefix) throws Exception {
        Class<?> service = bundleLoader.loadClass(PKG + "service.Ipv4Service");
        return (String) service.getMethod("downloadSubnetData", File.class, String.class, String.class)
                .invoke(service.getConstructor().newInstance(), file, ipv4Val, prefix);
    }

    @Test
    void networkIsDividedIntoSubnetsOfTheNewPrefix(@TempDir Path dir) throws Exception {
        File file = dir.resolve("subnets.xlsx").toFile();

        assertEquals("", download(file, "192.168.1.77/24", "26"));

        try (ExcelReader reader = ExcelUtil.getReader(file)) {
            List<List<Object>> rows = reader.read();
            assertEquals(5, rows.size());
            assertEquals(Arrays.asList("序号", "网络地址", "广播地址", "第一可用地址", "最后可用地址", "最大地址数", "可用地址数"),
                    rows.get(0));
            assertEquals(Arrays.asList(1L, "192.168.1.0", "192.168.1.63", "192.168.1.1", "192.168.1.62", "64", "62"), rows.get(1));
            assertEquals(Arrays.asList(4L, "192.168.1.192", "192.168.1.255", "192.168.1.193", "192.168.1.254", "64", "62"),
                    rows.get(4));
        }
    }

    @Test
    void prefixShorterThanTheNetworkIsReportedAsAFailedDownload(@TempDir Path dir) throws Exception {
        assertEquals("下载失败，请检查文件是否被占用", download(dir.resolve("bad.xlsx").toFile(), "10.0.0.0/16", "8"));
    }

    /** child-first for the part's own classes; resource names may start with "/" as in Equinox */
    static class BundleLikeLoader extends ClassLoader {

        BundleLikeLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                if (!name.startsWith(PKG)) {
                    return super.loadClass(name, resolve);
                }
                Class<?> c = findLoadedClass(name);
                if (c == null) {
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        c = defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return c;
            }
        }

        @Override
        public URL getResource(String name) {
            return super.getResource(name.startsWith("/") ? name.substring(1) : name);
        }
    }
}
