/*
 * Holds the engineer report's working data as public static collections, so every class that uses
 * this one reads and writes the same lists, maps and set without passing them around. The private
 * constructor leaves the class as a namespace for these fields. Nothing here clears or replaces
 * the collections, so their contents stay for as long as the class is loaded unless a caller
 * empties them.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo.report;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.plugins.inspect.entity.BasicInfoHome;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 工程师报告数据容器
 * (此容器非线程安全)
 */
public class EngineerReportDataContainer {

    /**
     * 禁止实例化
     */
    private EngineerReportDataContainer() {
    }

    /**
     * None of these fields is final, so any caller can reassign one; code that kept a reference to
     * the old list will not see the replacement.
     */
    public static List<BasicInfoHome> basicInfoHomeDataContainer = new ArrayList<>();

    public static List<DeviceVersionInfoHome> deviceVersionInfoHomeDataContainer = new ArrayList<>();

    public static List<ProblemSummaryHome> problemSummaryHomeDataContainer = new ArrayList<>();

    public static List<ProblemItemSummaryHome> problemItemSummaryHomeDataContainer = new ArrayList<>();

    public static List<DeviceVersionInfo> deviceVersionInfoDataContainer = new ArrayList<>();

    public static List<ProblemSummary> problemSummaryDataContainer = new ArrayList<>();

    public static List<ConfigProblemSummary> configProblemSummaryDataContainer = new ArrayList<>();

    /**
     * [故障项汇总]所有数据信息
     */
    public static List<ProblemItemSummary> problemItemSummaryDataContainer = new ArrayList<>();

    public static List<CheckedItemDesc> checkedItemDescDataContainer = new ArrayList<>();

    public static Map<String, List<Map<String, String>>> messageEchoIndexMap = new HashMap<>();

    public static Map<String, List<CmdFeatureResult>> ruleResultSummariesDataContainer = new HashMap<>();

    public static Map<String, List<CmdFeatureResult>> problemItemSummaryDetailRuleDataContainer = new HashMap<>();

    public static Map<String, List<TaskResult>> problemItemSummaryDetailDeviceDataContainer = new HashMap<>();

    public static List<ConfigExceptionSummary> configExceptionSummaryDataContainer = new ArrayList<>();

    public static List<DeviceExceptionSummary> deviceExceptionSummaryDataContainer = new ArrayList<>();

    public static List<CheckSyslogContainer> checkSyslogContainerContainer = new ArrayList<>();

    /**
     * 规则数据对象集合
     */
    public static Set<CmdFeatureResult> cmdFeatureResultSet = new HashSet<>();
}
