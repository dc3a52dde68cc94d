package com.prirarix.pctool.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.crt.extension.inspect.enums.RuleResultType;
import com.prirarix.pctool.crt.template.plugin.domain.enums.RuleType;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResult;
import com.prirarix.pctool.crt.template.plugin.misc.RuleResultSummary;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.inspect.service.ReportService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Inspection reports as the page makes them (InspectMainPage.createAllReport): the Word (XML) reports of
 * one device, of all devices and by rule, from the task and rule result files of a package's tasks folder.
 */
class ReportJobTest {

    private static void task(Path tasksDir, String id, String name, int score, RuleResult... rules) throws Exception {
        File dir = Files.createDirectories(tasksDir.resolve(id)).toFile();
        TaskResult taskResult = new TaskResult();
        taskResult.setTaskId(id);
        taskResult.setDeviceName(name);
        taskResult.setDeviceIp("10.0.0." + id);
        taskResult.setDeviceModel("S5750");
        taskResult.setDeviceType("交换机");
        taskResult.setTaskCreatedDate(new Date());
        TaskResult.toXmlFile(taskResult, new File(dir, "task-result.xml"));
        RuleResultSummary summary = new RuleResultSummary();
        summary.setScore(score);
        for (RuleResult rule : rules) {
            summary.getResultItems().add(rule);
            summary.setAllItemsCount(summary.getAllItemsCount() + 1);
            if (rule.getRuleResultType() == RuleResultType.OK) {
                summary.setOkItemsCount(summary.getOkItemsCount() + 1);
            } else {
                summary.setRiskItemsCount(summary.getRiskItemsCount() + 1);
            }
        }
        RuleResultSummary.toXmlFile(summary, new File(dir, "rule-result.xml"));
    }

    private static RuleResult rule(String id, RuleResultType type, String description) {
        RuleResult rule = new RuleResult(type);
        rule.setRuleId(id);
        rule.setRuleName("规则" + id);
        rule.setRuleType(RuleType.SOFTWARE_STATUS);
        rule.setDescription(description);
        rule.setSuggestion("升级 <11.9> & 重启");
        rule.setScoreDeduction(type == RuleResultType.OK ? 0 : 20);
        return rule;
    }

    /** The report is a Word 2003 XML document: it must parse, and the text is returned. */
    private static String wordText(File doc) throws Exception {
        assertTrue(doc.length() > 0, doc + " is empty");
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(doc).getDocumentElement().getTextContent();
    }

    @Test
    void makesTheDeviceSummaryAndRuleReports(@TempDir Path packageDir) throws Exception {
        Path tasksDir = packageDir.resolve("tasks");
        task(tasksDir, "1", "核心<1>", 100, rule("R1", RuleResultType.OK, ""));
        task(tasksDir, "2", "接入&2", 80, rule("R1", RuleResultType.OK, ""), rule("R2", RuleResultType.RISK, "温度 > 70 & 风扇 <停转>"));
        File reportsDir = packageDir.resolve("reports").toFile();
        reportsDir.mkdirs();
        ReportService reportService = new ReportService();

        File single = new File(reportsDir, "2.doc");
        reportService.gernerateReport(tasksDir.resolve("2/task-result.xml").toFile(), tasksDir.resolve("2/rule-result.xml").toFile(), single);
        String text = wordText(single);
        assertTrue(text.contains("接入&2网络优化报告"), text);
        assertTrue(text.contains("升级 <11.9> & 重启"), text);

        File summary = new File(reportsDir, "汇总报告.doc");
        reportService.gernerateSummaryReport(tasksDir.toFile(), "/task-result.xml", "/rule-result.xml", summary);
        text = wordText(summary);
        assertTrue(text.contains("设备数：2，平均得分：90"), text);

        File byRule = new File(reportsDir, "规则汇总报告.doc");
        reportService.gernerateSummaryReportByH3C(tasksDir.toFile(), "/task-result.xml", "/rule-result.xml", byRule);
        text = wordText(byRule);
        // the OK rule is counted on both devices; the risk keeps its (unescaped) description and its device
        assertTrue(text.contains("规则R12"), text);
        assertTrue(text.contains("问题描述：温度 > 70 & 风扇 <停转>"), text);
        assertEquals(1, text.split("接入&2", -1).length - 1, text);
    }
}
