/*
 * Builds the LogResult upload record for one inspected device. It merges the task result, the
 * first stored device with the same serial, the customer's contact details and the rule results
 * sorted into problem, risk and to-be-confirmed lists. A private regex helper splits version
 * output into per-slot sub-module records and drops modules whose serial equals the device's. The
 * last built LogResult is kept in a field that the sub-module parser reads for the device serial.
 * So collectLogResult must run first, and one instance should not build two results at the same
 * time.
 */
package com.prirarix.pctool.inspect.service;

import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.inspect.dto.upload.DeviceSubModuleDto;
import com.prirarix.pctool.inspect.dto.upload.LogResult;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResult;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResultSummary;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 上传巡检数据服务。
 *
 */
@Creatable
public class UploadDataService {

    @Inject
    private DeviceService deviceService;

    @Inject
    private CustomerService customerService;

    /**
     * 上传数据的实体。
     */
    private LogResult logResult;

    /**
     * 采集终端数据。
     * @param taskResult 任务结果
     * @param collectResultMap 采集数据结果集合
     * @param ruleResultSummary 规则结果项
     * @param customer 客户
     * @return 上传的数据实体
     * @throws Exception
     *             异常
     */
    public LogResult collectLogResult(TaskResult taskResult,
        Map<String, String> collectResultMap, RuleResultSummary ruleResultSummary
        , Customer customer) throws Exception {
        // Each call creates a new record that replaces the one held from the previous call.
        logResult = new LogResult();

        // The bulk copy runs before the explicit setters below, so those setters take precedence
        // over any copied values with the same name.
        BeanUtilsExt.copyProperties(logResult, taskResult);

        // 设置巡检设备
        List<Device> deviceList = deviceService.selectByColumnValue("SERIAL_NUMBER"
            , taskResult.getSerialNumber());
        Device device = null;
        if (deviceList != null && !deviceList.isEmpty()) {
            device = deviceList.get(0);
        }
        if (device != null) {
            logResult.setConnectType(device.getProtocol());
            logResult.setConnectPort(device.getPort());
        }

        // 设置设备信息
        logResult.setDeviceSerialNumber(taskResult.getSerialNumber());
        logResult.setDeviceSoftwareVersion(taskResult.getSoftwareVersion());
        logResult.setDeviceHardwareVersion(taskResult.getHardwareVersion());

        // 设置客户信息
        logResult.setCustomerContactPhone(customer.getContactPersonPhone());
        logResult.setCustomerContactPerson(customer.getContactPerson());

        // 设置规则项 则需要进行分类
        List<RuleResult> ruleProblemList = new ArrayList<RuleResult>();
        List<RuleResult> ruleRiskList = new ArrayList<RuleResult>();
        List<RuleResult> ruleToBeComfiredList = new ArrayList<RuleResult>();

        // A result whose type is none of the three is left out of every list. Example: three
        // PROBLEM results and one RISK result give lists of sizes 3, 1 and 0.
        for (RuleResult ruleResult : ruleResultSummary.getResultItems()) {
            if (ruleResult.getRuleResultType() == RuleResultType.PROBLEM) {
                ruleProblemList.add(ruleResult);
            } else if (ruleResult.getRuleResultType() == RuleResultType.RISK) {
                ruleRiskList.add(ruleResult);
            } else if (ruleResult.getRuleResultType() == RuleResultType.TO_BE_CONFIRMED) {
                ruleToBeComfiredList.add(ruleResult);
            }
        }

        logResult.setRuleProblemList(ruleProblemList);
        logResult.setRuleRiskList(ruleRiskList);
        logResult.setRuleToBeComfiredList(ruleToBeComfiredList);

        return logResult;
    }

    /**
     * 获取设备信息。
     * 
     * @param pluginId
     *            执行插件
     * @param showVerText
     *            执行结果
     */
    private void getDeviceInfo(String pluginId, String showVerText) {
        // 从交换机脚本文件中中读取
        PluginLoaderUtils.getPluginLoaderExt().getDriver(pluginId).getScript();
    }

    /**
     * 通过正则表达式获取子模块信息。
     * 
     * @param versionDetailText
     *            需要通过正则解析子模块的数据
     * @return 子模块信息
     */
    private List<DeviceSubModuleDto> getSubModule(String versionDetailText) {
        List<DeviceSubModuleDto> deviceSubModuleList = new ArrayList<DeviceSubModuleDto>();
        // 通过正则表达式进行分割
        String[] inputs = versionDetailText.split(
            "(?: *Slot .+? : *)|(?: *Slot-.+? *: *)");
        // The split removes each "Slot … :" or "Slot-… :" header, and inputs[0] holds the text
        // before the first header, so the loop skips it. Example: "Board\nSlot 1 : LPU\nSerial
        // number : X" gives ["Board\n", "LPU\nSerial number : X"].
        for (int i = 1; i < inputs.length; i++) {
            String subVersion = inputs[i];
            DeviceSubModuleDto subModule = new DeviceSubModuleDto();

            // 子模块名
            String moduleName = matchString("(.+)", subVersion, 1);
            subModule.setSubModuleName(moduleName);

            // 硬件版本
            String hardwareVersion = matchString("Hardware *version *: *(.+)"
                , subVersion, 1);
            subModule.setSubModuleHardwareVersion(hardwareVersion);

            // Boot 版本
            String bootVersion = matchString("Boot *version *: *(.+)"
                , subVersion, 1);
            subModule.setSubModuleBootVersion(bootVersion);

            // 软件版本
            String softwareVersion = matchString("Software  *version *: *(.+)"
                , subVersion, 1);
            subModule.setSubModuleSoftwareVersion(softwareVersion);

            // 软件序列号
            String softwareSerial = matchString("Software *(?:(?:serial)|(?:number)) *: *(.+)"
                , subVersion, 1);
            subModule.setSubModuleSoftwareSerail(softwareSerial);

            // 子模块序列号
            String serialNumber = matchString("Serial *number *: *(.+)"
                , subVersion, 1);
            subModule.setSubModuleSerial(serialNumber);

            // 仅当子模块序列号与设备序列号不同时才存储到上传数据里面
            if (!logResult.getDeviceSerialNumber().trim().equals(
                subModule.getSubModuleSerial().trim())) {
                // 因为要求模块序列号与设备一致则不需要改模块信息
                deviceSubModuleList.add(subModule);
            }
        }
        return deviceSubModuleList;
    }

    /**
     * 匹配正则表达式。
     * 
     * @param pattern 正则
     * @param input 匹配目标
     * @param group 返回哪个组
     * @return 返回匹配的字符串
     */
    private String matchString(String pattern, String input, int group) {
        // The pattern is compiled on each call and matched case-insensitively. find returns the
        // first match anywhere in the input, and no match returns "" rather than null.
        Pattern compiled = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiled.matcher(input);
        if (matcher.find()) {
            return matcher.group(group).trim();
        }
        return "";
    }
}
