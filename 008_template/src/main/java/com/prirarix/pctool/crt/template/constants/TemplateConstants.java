/*
 * Holds the fixed file-name patterns, suffixes and directory paths for template files and their
 * data, all rooted under workspace/public/template inside the JVM working directory (user.dir).
 */
package com.prirarix.pctool.crt.template.constants;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

/**
 * <p>description: 模板常量<p>
 *
 */
public class TemplateConstants {

    private TemplateConstants() {
    }

    /**
     * <p>模板文件匹配正则</p>
     */
    public static final Pattern pattern = Pattern
            .compile("(.+)_v(\\d+).rjtpl");

    /**
     * Same split for .bson files, e.g. bar_v3.bson gives bar and 3.
     */
    public static final Pattern bsonPattern = Pattern.compile("(.+)_v(\\d+).bson");

    public static final String CUSTOM = "custom/";

    public static final String STANDARD = "standard/";

    public static final String __DATA = "__data/";

    /**
     * <p>模板文件地址</p>
     */
    public static final Path TEMPLATE_DIR = Paths
            .get(System.getProperty("user.dir") + File.separator + "workspace" + File.separator + "public"
                    + File.separator + "template");


    public static final Path CUSTOMER_TEMPLATE_DIR = Paths
            .get(TemplateConstants.TEMPLATE_DIR.toString() + File.separator + CUSTOM);

    public static final Path STANDARD_TEMPLATE_DIR = Paths
            .get(TemplateConstants.TEMPLATE_DIR.toString() + File.separator + STANDARD);

    /**
     * <p>存放模板数据地址</p>
     */
    public static final Path TEMPLATE__DATA_DIR = Paths
            .get(TemplateConstants.TEMPLATE_DIR.toString() + File.separator + __DATA);

    /**
     * <p>获取模板文件正则</p>
     */
    public static final String TEMPLATE_SUFFIX_REG = ".*.rjtpl";

    /**
     * <p>模板文件结尾</p>
     */
    public static final String SUFFIX = ".rjtpl";

    public static final String BSON_SUFFIX = ".bson";

    public static final String RJTPL__RENAME_SUFFIX = "___rename";

    public static final Pattern REG_VER_V_NUM = Pattern
            .compile("(v?\\d+\\.\\*/)*(v?\\d+\\.\\*)", Pattern.CASE_INSENSITIVE);

    public static final Pattern REG_VER_SIMPLE = Pattern
            .compile("\\d+\\.\\*");

    /**
     * Group 1 takes the number before .X or .x, e.g. 8.x gives 8.
     */
    public static final Pattern REG_VER_PLATFORM = Pattern
            .compile("(\\d+)\\.X", Pattern.CASE_INSENSITIVE);
}
