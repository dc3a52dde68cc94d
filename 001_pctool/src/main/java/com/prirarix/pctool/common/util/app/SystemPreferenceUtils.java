/*
 * Reads and writes settings in the "system.preference" group through PreferenceUtils. The typed
 * getters fall back to a JVM system property of the same key when the stored value is blank, then
 * to a default. Parse failures also give the default. Thread-count getters derive a default from
 * the processor count and cap it when the JVM reports 32 bits.
 */
package com.prirarix.pctool.common.util.app;

import com.prirarix.pctool.framework.util.properties.PreferenceUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 系统配置工具类
 *
 */
public class SystemPreferenceUtils {

    private SystemPreferenceUtils() {
    }

    public static final String GROUP = "system.preference";

    public static final String PCTOOL_DEBUG = "pctool.debug";

    public static final String PLUGIN_UPDATE = "pctool.basic.plugin.update";

    public static final String TEST_CONCURRENT_COUNT = "pctool.basic.connectTestConcurrentNumbers";

    public static final String TEST_CONCURRENT_PERIOD = "pctool.basic.connectTestConcurrentPeriod";

    public static final String COLLECT_THREAD_COUNT = "pctool.inspect.collectThread";

    public static final String RULE_THREAD_COUNT = "pctool.inspect.ruleThread";

    public static final String APP_EXIT_SETTING = "app.exit.setting";

    public static final String APP_EXIT_NOT_TIPS = "app.exit.not-tips";

    public static final String SSH_SESSION_CONNECT_TIMEOUT = "ssh.session.connect.timeout";

    public static final String SSH_CHANNEL_CONNECT_TIMEOUT = "ssh.channel.connect.timeout";

    public static final String PCTOOL_MODEL_TYPE = "pctool.modelType";

    public static final String PCTOOL_CUSTOMERNAME = "pctool.customerName";

    public static final String PCTOOL_CUSTOMERCONTACTPERSON = "pctool.customerContactPerson";

    public static final String PCTOOL_CUSTOMERCONTACTPHONE = "pctool.customerContactPhone";

    /**
     * String form of MODELTYPE_OFFLINE, for comparison with model types stored as text.
     */
    public static final String OFFLINE_MODEL_TYPE = "2";

    public static final int MODELTYPE_ONLINE = 1;

    public static final int MODELTYPE_OFFLINE = 2;

    public static boolean getPctoolDebug() {
        return getAsBoolean(PCTOOL_DEBUG, false);
    }

    public static boolean getPluginUpdate() {
        return getAsBoolean(PLUGIN_UPDATE, true);
    }

    public static int getJvmBit() {
        // Goes through getAsInt, so a stored preference with this key takes precedence over the
        // JVM's own property. Any value other than 32 or 64, or a missing one, is treated as 32,
        // which turns on the 32-bit caps below.
        int bit = getAsInt("sun.arch.data.model", 32);
        if (bit != 32 && bit != 64) {
            bit = 32;
        }
        return bit;
    }

    public static boolean getAppExitSetting() {
        return getAsBoolean(APP_EXIT_SETTING, true);
    }

    public static int getSshSessionConnectTimeout() {
        return getAsInt(SSH_SESSION_CONNECT_TIMEOUT, 30000);
    }

    public static int getSshChannelConnectTimeout() {
        return getAsInt(SSH_CHANNEL_CONNECT_TIMEOUT, 30000);
    }

    /**
     * 获取线程数
     * 在32位jvm下线程数最多为80
     *
     * @return 连通性测试并发数
     */
    public static int getTestConcurrentCount() {
        // Default is ten per processor; for example, 8 processors give 80. On a 32-bit JVM even a
        // configured 200 is cut to 80, while a 64-bit JVM keeps it.
        int testConcurrentNumbers = Runtime.getRuntime().availableProcessors() * 10;
        testConcurrentNumbers = getAsInt(TEST_CONCURRENT_COUNT, testConcurrentNumbers);
        if (testConcurrentNumbers > 80 && getJvmBit() == 32) {
            testConcurrentNumbers = 80;
        }
        return testConcurrentNumbers;
    }

    public static int getTestConcurrentPeriod() {
        return getAsInt(TEST_CONCURRENT_PERIOD, 0);
    }

    public static int getCollectThreadCount() {
        // Default is twenty per processor, so 8 processors give 160; on a 32-bit JVM anything
        // above 160 is cut to 160.
        int inspectCollectThread = Runtime.getRuntime().availableProcessors() * 20;
        inspectCollectThread = getAsInt(COLLECT_THREAD_COUNT, inspectCollectThread);
        if (inspectCollectThread > 160 && getJvmBit() == 32) {
            inspectCollectThread = 160;
        }
        return inspectCollectThread;
    }

    public static int getRuleThreadCount() {
        // Default is one more than the processor count, so 8 processors give 9; on a 32-bit JVM it
        // is capped at 16.
        int inspectRuleThread = Runtime.getRuntime().availableProcessors() + 1;
        inspectRuleThread = getAsInt(RULE_THREAD_COUNT, inspectRuleThread);
        if (inspectRuleThread > 16 && getJvmBit() == 32) {
            inspectRuleThread = 16;
        }
        return inspectRuleThread;
    }

    public static void putAsString(String key, String value) {
        PreferenceUtils.put(GROUP, key, value);
    }

    public static void putAsBoolean(String key, Boolean value) {
        // Stored as "true" or "false"; a null value throws NullPointerException from toString.
        PreferenceUtils.put(GROUP, key, value.toString());
    }

    public static boolean getAsBoolean(String key, boolean defaultVal) {
        try {
            String value = PreferenceUtils.get(GROUP, key);
            if (StringUtils.isBlank(value)) {
                // 读取JVM选项，-Dapp.something=value
                value = System.getProperty(key);
                if (StringUtils.isNotBlank(value)) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case; any
                    // other non-blank text gives false, not the default.
                    return Boolean.parseBoolean(value);
                }
                return defaultVal;
            }
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    public static int getAsInt(String key, int defaultVal) {
        try {
            String value = PreferenceUtils.get(GROUP, key);
            if (StringUtils.isBlank(value)) {
                // 读取JVM选项，-Dapp.something=value
                value = System.getProperty(key);
                if (StringUtils.isNotBlank(value)) {
                    // A non-numeric value throws NumberFormatException, and the catch below
                    // returns the default.
                    return Integer.parseInt(value);
                }
                return defaultVal;
            }
            // A non-numeric stored value goes straight to the default; the system property is not
            // consulted in that case.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    public static String getAsString(String key, String defaultVal) {
        try {
            // Unlike the other getters, this has no system property fallback. defaultVal is used
            // only when PreferenceUtils.get throws; otherwise its result, blank or not, is
            // returned.
            return PreferenceUtils.get(GROUP, key);
        } catch (Exception e) {
            return defaultVal;
        }
    }
}
