/*
 * Holds the fixed settings for the home page's quick-function list: a two-value open/closed status
 * code and an enum of the three functions, each with its plugin id, localized title and optional
 * module id. getDefaultList turns the enum into FunctionSetting rows that all start open.
 * getModuleIdByTitle maps a saved title back to a module id, so the version table's visibility can
 * follow the setting.
 */
package com.prirarix.pctool.home.constants;

import com.prirarix.pctool.home.entity.FunctionSetting;
import com.prirarix.pctool.home.i18n.HomeNLSMessage;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 首页设置相关配置常量
 *
 */
public class HomeSettingConstant {

    /**
     * home key
     */
    public static String homeKey = "com.prirarix.pctool.home";

    /**
     * 设置状态 0-关闭 1-打开
     */
    public enum SettingStatus {
        /**
         * The int values are what FunctionSetting.status stores; callers compare against getValue,
         * not the ordinal.
         */
        CLOSE(0),
        OPEN(1);
        private final int value;

        SettingStatus(int status) {
            this.value = status;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * 功能设置-插件id及插件标题枚举
     */
    public enum FunctionEnum {
        /**
         * Titles are copied from HomeNLSMessage when this enum class initializes, so they hold
         * whatever messages are loaded at that moment; HEALTHY_INSPECT has no module id, so
         * toggling it changes no version row.
         */
        CUSTOM_DEVICE("com.prirarix.pctool.plugins.device", HomeNLSMessage.home_module_device, "pctool-device", SettingStatus.OPEN.getValue()),
        HEALTHY_INSPECT("com.prirarix.pctool.plugins.inspect", HomeNLSMessage.home_module_inspect, null, SettingStatus.OPEN.getValue()),
        TOOL("com.prirarix.pctool.plugins.toolkit", HomeNLSMessage.home_module_toolkit, "pctool-toolkit", SettingStatus.OPEN.getValue());

        private final String id;
        private final String title;
        private final String moduleId;
        private final Integer status;

        FunctionEnum(String key, String title, String moduleId, Integer status) {
            this.id = key;
            this.title = title;
            this.moduleId = moduleId;
            this.status = status;
        }

        public static String getModuleIdByTitle(String title) {
            for (FunctionEnum item : values()) {
                // Compares titles ignoring case and returns the first match; an unmatched title
                // returns null, which saveAllSetting treats as nothing to update.
                if (item.getTitle().equalsIgnoreCase(title)) {
                    return item.getModuleId();
                }
            }
            return null;
        }

        /**
         * 获取初始化设置的插件展示 默认列表
         */
        public static List<FunctionSetting> getDefaultList() {
            // Every default entry starts with OPEN (1); the id is the plugin id that 033 matches
            // against the navigation keys; moduleId is not copied into the settings.
            return Arrays.stream(values())
                    .map(s -> {
                        FunctionSetting func = new FunctionSetting();
                        func.setId(s.getId());
                        func.setStatus(s.getStatus());
                        func.setTitle(s.getTitle());
                        return func;
                    })
                    .collect(Collectors.toList());
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getModuleId() {
            return moduleId;
        }

        public Integer getStatus() {
            return status;
        }

    }

}
