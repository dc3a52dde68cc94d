/*
 * Builds the plain-text summary that LogService attaches to an exported .logx file. createLogInfo
 * writes a header block: a marker line, then labelled customer, operator, device, tool-version and
 * rule-count lines between SPLIT rules, each ending in CRLF. createInspectionResult puts that
 * block first, then a rule-info heading, then one semicolon-separated line per non-zero rule
 * result, closed by another SPLIT. getPctoolVersion supplies the version shown in the header. The
 * class keeps no per-call state, so calls are independent.
 */
package com.prirarix.pctool.plugins.inspect.service;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class LogTailService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogTailService.class);
    /**
     * A horizontal rule that separates the header, the rule section and the end of the summary.
     */
    private static final String SPLIT = "---------------------------------------------------------------------------------------------------";

    /**
     * ruleResultSummary must be non-null because it is iterated directly. An empty list leaves
     * just the header, the rule-info heading and the closing rule.
     */
    public String createInspectionResult(Customer customer, TaskResult taskResult, UserDto user,
            List<CmdFeatureResult> ruleResultSummary) {
        StringBuilder sb = new StringBuilder();
        String logInfo = createLogInfo(customer, taskResult, user);
        sb.append(logInfo);
        sb.append(InspectNLSMessage.inspect_rule_info_format);
        for (CmdFeatureResult result : ruleResultSummary) {
            // Entries with result 0 are left out. Every other entry becomes featureId;result
            // text;fault type;description;suggestion;;;deducted score, so the three semicolons
            // leave two empty fields before the score. For example, feature F1 with a deduction of
            // 5 ends in ;;;5 followed by CRLF.
            if (result.getResult() != 0) {
                sb.append(result.getFeatureId()).append(";");
                sb.append(CmdFeatureResult.getResultText(result.getResult())).append(";");
                sb.append(result.getFaultType()).append(";");
                sb.append(result.getDescription()).append(";");
                sb.append(result.getSuggestion()).append(";;;");
                sb.append(result.getDeductedScore()).append("\r\n");
            }
        }

        sb.append(SPLIT);
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Drops a leading "v" from SoftwareContext.VERSION, so "v" followed by digits returns only the
     * digits. The length check keeps a bare "v" as it is.
     */
    public String getPctoolVersion() {
        String version = SoftwareContext.VERSION;
        if (version.startsWith("v") && version.length() > 1) {
            return version.substring(1);
        }
        return version;
    }

    public String createLogInfo(Customer customer, TaskResult taskResult, UserDto user) {
        // The date pattern comes from the NLS messages, so the execution-time format follows the
        // active language. A fresh formatter per call avoids sharing a SimpleDateFormat across
        // threads.
        SimpleDateFormat df = new SimpleDateFormat(InspectNLSMessage.inspect_date_format);
        StringBuilder sb = new StringBuilder();
        String pctoolVersion = getPctoolVersion();
        // The first line is a fixed English marker rather than a localized message.
        sb.append("pctool append patrol result\r\n");
        sb.append(SPLIT);
        sb.append("\r\n");
        sb.append(InspectNLSMessage.inspect_customer_id).append(customer.getCustomerCode()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_customer_name).append(customer.getName()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_customer_type).append(customer.getType()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_device_group_colon).append(taskResult.getGroupName()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_customer_contact).append(customer.getContactPerson()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_contact_phone).append(customer.getContactPersonPhone()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_contact_role).append(customer.getContactPersonRole()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_province_city).append(customer.getProvince()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_name).append(user.getUserName()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_username).append(user.getAccount()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_phone_number).append(user.getMobilephone()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_email).append(user.getEmail()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_device_name_colon).append(taskResult.getDeviceName()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_ip_address_exclamation).append(taskResult.getDeviceIp()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_device_type_exclamation).append(taskResult.getDeviceType()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_device_model_colon).append(taskResult.getDeviceModel()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_serial_number_colon).append(taskResult.getSerialNumber()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_hardware_version_colon).append(taskResult.getHardwareVersion()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_software_version_colon).append(taskResult.getSoftwareVersion()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_rule_template).append(taskResult.getAppPluginId()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_region).append(taskResult.getDeviceRegion()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_pctool_software_version).append(pctoolVersion).append("\r\n");
        // The PC hardware code label is written with no value after it.
        sb.append(InspectNLSMessage.inspect_pc_hardware_code).append("\r\n");
        // The source line always holds the constant device label, not data from the task.
        sb.append(InspectNLSMessage.inspect_source).append(InspectNLSMessage.inspect_device).append("\r\n");
        sb.append(InspectNLSMessage.inspect_issue_count).append(taskResult.getRuleResultProblemItemsCount()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_risk_item_count).append(taskResult.getRuleResultRiskItemsCount()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_pending_items).append(taskResult.getRuleResultToBeConfirmedItemsCount()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_normal_item_count).append(taskResult.getRuleResultOkItemsCount()).append("\r\n");
        sb.append(InspectNLSMessage.inspect_score).append(taskResult.getRuleResultScore()).append("\r\n");
        // Requires a non-null task creation date, because the date is formatted here without the
        // null check that the file-name builders use.
        String dfString = df.format(taskResult.getTaskCreatedDate());
        sb.append(InspectNLSMessage.inspect_execution_time).append(dfString).append("\r\n");
        sb.append(SPLIT);
        sb.append("\r\n");
        return sb.toString();
    }

}
