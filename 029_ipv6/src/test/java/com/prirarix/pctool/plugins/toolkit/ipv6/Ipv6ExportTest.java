package com.prirarix.pctool.plugins.toolkit.ipv6;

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
 * The subnet table export as the binder hands it on after the save dialog: Ipv6Service runs
 * GenerateFileTask, which evaluates the bundle's web/ipv6/js/ipv6.js and writes each subnet the
 * script passes back to a compressed and an expanded sheet. The part's classes are loaded by a
 * loader that, like Equinox's bundle class loader, finds "/web/..." in the bundle root.
 */
class Ipv6ExportTest {

    static final String PKG = "com.prirarix.pctool.plugins.toolkit.ipv6.";

    static ClassLoader bundleLoader;

    @BeforeAll
    static void startBundle() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        bundleLoader = new BundleLikeLoader(Ipv6ExportTest.class.getClassLoader());
        Class<?> activator = bundleLoader.loadClass(PKG + "activator.Ipv6Activator");
        // the bundle's activator loads the sheet names and headers
        activator.getMethod("start", org.osgi.framework.BundleContext.class).invoke(activator.getConstructor().newInstance(), (Object) null);
    }

    static String download(File file, String ipv6Val, String prefix) throws Exception {
        Class<?> service = bundleLoader.loadClass(PKG + "service.Ipv6Service");
        return (String) service.getMethod("downSubnetData", File.class, String.class, String.class)
                .invoke(service.getConstructor().newInstance(), file, ipv6Val, prefix);
    }

    @Test
    void networkIsDividedIntoCompressedAndExpandedSubnets(@TempDir Path dir) throws Exception {
        File file = dir.resolve("subnets.xlsx").toFile();

        assertEquals("", download(file, "2001:DB8:0:0:1::/32", "34"));

        try (ExcelReader compressed = ExcelUtil.getReader(file, "压缩地址");
                ExcelReader expanded = ExcelUtil.getReader(file, "扩展地址")) {
            List<List<Object>> rows = compressed.read();
            assertEquals(5, rows.size());
            assertEquals(Arrays.asList("序号", "新子网", "第一可用地址", "最后可用地址", "可用地址数"), rows.get(0));
            // 2^94 addresses in each /34
            assertEquals(Arrays.asList(2L, "2001:db8:4000::/34", "2001:db8:4000::", "2001:db8:7fff:ffff:ffff:ffff:ffff:ffff",
                    "19807040628566084398385987584"), rows.get(2));
            assertEquals(Arrays.asList(2L, "2001:0db8:4000:0000:0000:0000:0000:0000/34", "2001:0db8:4000:0000:0000:0000:0000:0000",
                    "2001:0db8:7fff:ffff:ffff:ffff:ffff:ffff", "19807040628566084398385987584"), expanded.read().get(2));
        }
    }

    @Test
    void badAddressIsReportedAsAFailedDownload(@TempDir Path dir) throws Exception {
        assertEquals("下载失败，请检查文件是否被占用", download(dir.resolve("bad.xlsx").toFile(), "2001:db8::1::/48", "64"));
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
