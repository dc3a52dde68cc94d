package com.prirarix.pctool.plugins.inspect.constants;

import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 新版（poi-tl）巡检报告的常量
 */
public final class ReportV2Constants {

    private ReportV2Constants() {
    }

    /**
     * 故障类问题汇总中各故障类型的说明，键为故障类型（与 TotalReportService.RANK 相同的文字）
     */
    public static final Map<String, String> FAULT_CLASS_DESCRIPTION_MAP;

    static {
        Map<String, String> map = new HashMap<>(16);
        map.put(InspectNLSMessage.inspect_hardware_warning, "设备硬件（电源、风扇、板卡、光模块等）存在告警。");
        map.put(InspectNLSMessage.inspect_hardware_warning_vulnerability, "设备硬件存在已知缺陷或隐患。");
        map.put(InspectNLSMessage.inspect_software_warning_vulnerability, "设备软件版本存在已知缺陷或安全漏洞。");
        map.put(InspectNLSMessage.inspect_resource_utilization, "CPU、内存、表项等资源利用率偏高。");
        map.put(InspectNLSMessage.inspect_hardware_operational_status, "设备硬件运行状态异常。");
        map.put(InspectNLSMessage.inspect_software_running_status, "设备软件运行状态（进程、协议、日志等）异常。");
        map.put(InspectNLSMessage.inspect_reliability_inspection, "设备或网络的冗余、备份等可靠性设计存在不足。");
        map.put(InspectNLSMessage.inspect_configuration_check, "设备配置不符合规范或推荐配置。");
        map.put(InspectNLSMessage.inspect_environment_check, "设备运行环境（温度、电压等）异常。");
        map.put(InspectNLSMessage.inspect_security_compliance, "设备的安全配置不符合安全合规要求。");
        map.put(InspectNLSMessage.inspect_product_limitation, "设备的使用超出了产品规格限制。");
        map.put(InspectNLSMessage.inspect_network_health, "网络运行健康度（环路、震荡、丢包等）存在问题。");
        map.put("EOX", "设备已停产或停止服务。");
        map.put(InspectNLSMessage.inspect_compatibility_check, "设备软硬件或与周边设备之间存在兼容性问题。");
        FAULT_CLASS_DESCRIPTION_MAP = Collections.unmodifiableMap(map);
    }
}
