/*
 * Derives template metadata from file names, builds version-matching regular expressions from
 * device version strings, extracts a platform string from device version text and composes on-disk
 * template paths. The directory builders nest: the base template directory joins the customer
 * template root with the name and generation time, and the driver, feature, collect, statistic and
 * state check directories are appended beneath it. Versions and ids come from the file name and
 * from the entry names inside the encrypted archive, matched against patterns held in
 * TemplateConstants.
 */
package com.prirarix.pctool.crt.template.utils;

import com.prirarix.pctool.crt.template.constants.TemplateConstants;
import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.enums.TemplateNamed;

import java.io.File;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.IllegalFormatFlagsException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.model.FileHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板内方法集合
 */
public class TemplateUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateUtil.class);
    private TemplateUtil() {

    }

    /**
     * Versions are lowercased before lookup, so the literals are written in lowercase; the two
     * localized messages match only if their own text is lowercase. The messages are looked up
     * once, when the class is loaded.
     */
    private static final List<String> PLATFORM_KEYWORDS = Arrays.asList("all",
            I18nUtils.getMessage("pctool_riip_template_all"),
            I18nUtils.getMessage("pctool_riip_template_app_software"),
            "openswitch", "openwrt", "scos", "iot",
            "5GNR".toLowerCase(), "microswitch",
            "NTOS".toLowerCase());

    //从文件名称获得版本
    public static OptionalInt getVersion(File templateFile)
            throws NoSuchFileException, IllegalFormatFlagsException {
        //文件检测
        TemplateFileManager.getInstance().checkFileSuffixExistException(templateFile);

        // The suffix check above lets its exception propagate; then the second group of the
        // pattern, found anywhere in the name, is parsed as the integer version. No match gives an
        // empty result rather than an error.
        Matcher matcher = TemplateConstants.pattern.matcher(templateFile.getName());
        if (matcher.find()) {
            return OptionalInt.of(Integer.valueOf(matcher.group(2)));
        } else {
            return OptionalInt.empty();
        }
    }

    //从bson文件名称获得ID
    public static Optional<String> getTemplateId(File templateFile) {
        // Unlike getVersion, any failure here, including the suffix check, is logged and turned
        // into an empty result.
        try {
            //文件检测
            TemplateFileManager.getInstance().checkFileSuffixExistException(templateFile);

            // Only entry headers of the archive are read; the first header name matching the bson
            // pattern supplies the id from its first group, and later headers are ignored.
            List<FileHeader> cipherHeaderList = Zip4jCipherUtil.extractCipherHeaders(templateFile);
            for (FileHeader cipherHeader : cipherHeaderList) {
                Matcher matcher = TemplateConstants.bsonPattern.matcher(cipherHeader.getFileName());
                if (matcher.find()) {
                    return Optional.ofNullable(matcher.group(1));
                }
            }
        } catch (Exception e) {
            LOGGER.error("getTemplateId exception", e);
        }
        return Optional.empty();
    }

    //从设备版本获得版本正则表达式
    public static String getVersionRegex(String version) {
        //匹配点号及其后的任意字符
        String pathMatch = "\\..*";
        // A version matching the platform pattern gives a case-insensitive regex of its first
        // group followed by a literal dot and anything.
        Matcher matcher = TemplateConstants.REG_VER_PLATFORM.matcher(version);
        if (matcher.find()) {
            return "(?i).*" + matcher.group(1) + pathMatch;
        }

        // Generic keywords, such as "ALL" lowercased to "all", accept any version with ".*".
        if (PLATFORM_KEYWORDS.contains(version.toLowerCase())) {
            return ".*";
        }

        if (TemplateConstants.REG_VER_V_NUM.matcher(version).matches()) {
            // Any ".*" in the input is first widened to a literal dot followed by anything;
            // slash-separated alternatives then become one group each, so "A/B" turns into
            // "((A)|(B))", while a single item is kept as is.
            String[] split = version.replace(".*", pathMatch).split("/");
            if (split.length == 1) {
                version = split[0];
            } else {
                version = String.join(")|(", split);
                version = "((" + version + "))";
            }
        } else if (TemplateConstants.REG_VER_SIMPLE.matcher(version).matches()) {
            // Simple versions only get ".*" rewritten to the escaped-dot form.
            version = version.replace(".*", pathMatch);
        } else {
            // Any other version gets a literal dot appended, so "V" matches only where a dot
            // follows it.
            version = version + "\\.";
        }
        // Every result is case-insensitive and may start anywhere in the text; a remaining ".x"
        // becomes ".*", so "11.x" accepts anything after "11".
        return "(?i).*" + version.replace(".x", ".*");
    }

    /**
     * 从设备版本获得平台版本
     *
     * @param deviceVersion 字符串 设备版本
     * @param isLastReplace boolean 是否以x结尾
     * @return java.lang.String
     **/
    public static String getPlatformByVersion(String deviceVersion, boolean isLastReplace) {
        // Null or empty input has no platform and returns null, as does text in which the pattern
        // finds nothing.
        if ((deviceVersion == null) || ("".equalsIgnoreCase(deviceVersion))) {
            return null;
        }
        // The lookbehind requires a fixed marker just before the optional spaces. For text where
        // the marker is followed by " 11.4", group 0 is " 11.4" and trimming gives "11.4"; with
        // isLastReplace the shorter pattern stops at "11." and the result is "11.x".
        Pattern versionPattern = Pattern.compile("(?<=RGOS)\\s*(\\d+.\\d+)");
        if (isLastReplace) {
            versionPattern = Pattern.compile("(?<=RGOS)\\s*(\\d+.)");
        }
        Matcher versionMatcher = versionPattern.matcher(deviceVersion);
        if (versionMatcher.find()) {
            String platform = versionMatcher.group(0).trim();
            if (isLastReplace) {
                return platform + "x";
            }
            return platform;
        }
        return null;
    }

    /**
     * 根据模板名称格式化为模板版本文件名称
     *
     * @param templateName         字符串 模板名称
     * @param templateGenerateTime int 模板生成时间
     * @return java.lang.String
     **/
    public static String formatVersionByTemplateName(String templateName, int templateGenerateTime, boolean isRjTplFormat) {
        // "base" with time 20 gives "base_v20", or "base_v20.rjtpl" when isRjTplFormat is set.
        if (isRjTplFormat) {
            return templateName + "_v" + templateGenerateTime + ".rjtpl";
        } else {
            return templateName + "_v" + templateGenerateTime;
        }
    }


    /**
     * 根据模板版本文件名称格式化为模板名称
     *
     * @param templateVersionName 字符串 模板版本文件名称
     * @return java.lang.String 模板名称
     **/
    public static String formatTemplateNameSplitVersion(String templateVersionName) {
        // split always returns at least one element here, so the null branch is never taken. Only
        // the last "_v" starts the version suffix, so a name that contains "_v" itself is kept whole.
        String[] arrays = templateVersionName.split("_v(?!.*_v)");
        if (arrays.length > 0) {
            return arrays[0];
        }
        return null;
    }

    /**
     * 根据模板名称构建模板目录
     *
     * @param templateName 字符串 模板名称
     * @return java.lang.String
     **/
    public static String buildTemplateDir(String templateName, int templateGenerateTime) {
        // Base directory that the other builders extend: the customer template root joined with
        // the versioned name without the extension, such as root/base_v20.
        return Paths.get(TemplateConstants.CUSTOMER_TEMPLATE_DIR.toString(), formatVersionByTemplateName(templateName, templateGenerateTime, false)).toString();
    }
    /**
     * 根据模板名称构建统计规则目录
     *
     * @param templateName         字符串 模板名称
     * @param templateGenerateTime int 模板生成时间
     * @return java.lang.String
     **/
    public static String buildStatisticTemplateDir(String templateName, int templateGenerateTime) {
        // Statistic rules live in their own subdirectory of the base template directory.
        return Paths.get(TemplateConstants.CUSTOMER_TEMPLATE_DIR.toString(),
                formatVersionByTemplateName(templateName, templateGenerateTime, false),
                TemplateNamed.STATISTICS_BASE_DIR.getNamed()).toString();
    }
    /**
     * 根据模板名称构建状态检测规则目录
     *
     * @param templateName         字符串 模板名称
     * @param templateGenerateTime int 模板生成时间
     * @return java.lang.String
     **/
    public static String buildStateCheckTemplateDir(String templateName, int templateGenerateTime) {
        // State check rules sit in a sibling subdirectory of the same base directory.
        return Paths.get(TemplateConstants.CUSTOMER_TEMPLATE_DIR.toString(),
                formatVersionByTemplateName(templateName, templateGenerateTime, false),
                TemplateNamed.STATE_CHECK_BASE_DIR.getNamed()).toString();
    }

    /**
     * 根据模板名称构建模板目录
     *
     * @param templateName 字符串 模板名称
     * @return java.lang.String
     **/
    public static String buildTemplateDir(String templateName, int templateGenerateTime, boolean isRjTplFormat) {
        // With isRjTplFormat set, the last path element carries the template file extension
        // instead of the plain versioned name.
        return Paths.get(TemplateConstants.CUSTOMER_TEMPLATE_DIR.toString(), formatVersionByTemplateName(templateName, templateGenerateTime, isRjTplFormat)).toString();
    }

    /**
     * 根据模板名称构建驱动目录
     *
     * @param templateName         字符串 模板名称
     * @param templateGenerateTime int 模板生成时间
     * @return java.lang.String
     **/
    public static String buildDriverDir(String templateName, int templateGenerateTime) {
        // The driver directory sits directly under the base directory from the two-argument
        // buildTemplateDir.
        return Paths.get(buildTemplateDir(templateName, templateGenerateTime), TemplateNamed.DRIVER_DIR.getNamed()).toString();
    }

    /**
     * 根据模板名称构建特征目录
     *
     * @param templateName         字符串 模板名称
     * @param templateGenerateTime int 模板生成时间
     * @return java.lang.String
     **/
    public static String buildFeatureDir(String templateName, String model, int templateGenerateTime) {
        // Feature files are grouped per model beneath the features directory, with model used as
        // given.
        return Paths.get(buildTemplateDir(templateName, templateGenerateTime), TemplateNamed.FEATURES_DIR.getNamed(), model).toString();
    }
    /**
     * 根据模板名称构建后台扫描目录
     *
     * @param templateName         字符串 模板名称
     * @param templateGenerateTime int 模板生成时间
     * @return java.lang.String
     **/
    public static String buildStatisticFeatureDir(String templateName, String model, int templateGenerateTime) {
        // Same per-model layout, but under the statistic tree's second-level directory.
        return Paths.get(buildStatisticTemplateDir(templateName, templateGenerateTime), TemplateNamed.STATISTIC_SECOND_DIR.getNamed(), model).toString();
    }
    /**
     * 根据模板名称构建状态检测目录
     *
     * @param templateName         字符串 模板名称
     * @param templateGenerateTime int 模板生成时间
     * @return java.lang.String
     **/
    public static String buildStateCheckFeatureDir(String templateName, String model, int templateGenerateTime) {
        // Per-model directory under the state check tree's second-level directory.
        return Paths.get(buildStateCheckTemplateDir(templateName, templateGenerateTime), TemplateNamed.STATE_CHECK_SECOND_DIR.getNamed(), model).toString();
    }

    /**
     * 根据模板名称构建信息采集目录
     *
     * @param templateName         字符串 模板名称
     * @param templateGenerateTime int 模板生成时间
     * @return java.lang.String
     **/
    public static String buildCollectDir(String templateName, int templateGenerateTime) {
        // Collect directory of the regular template tree.
        return Paths.get(buildTemplateDir(templateName, templateGenerateTime), TemplateNamed.COLLECT_DIR.getNamed()).toString();
    }
    
    /**
     * 根据模板目录构建信息采集目录
     *
     * @param templateName         字符串 模板名称
     * @param templateGenerateTime int 模板生成时间
     * @return java.lang.String
     */
    public static String buildStatisticCollectDir(String templateName, int templateGenerateTime) {
        // Uses the same collect directory name as buildCollectDir but under the statistic tree, so
        // the two collect sets stay apart.
        return Paths.get(buildStatisticTemplateDir(templateName, templateGenerateTime), TemplateNamed.COLLECT_DIR.getNamed()).toString();
    }
}
