package com.prirarix.pctool.plugins.inspect;

import static org.junit.jupiter.api.Assertions.*;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import static com.prirarix.pctool.plugins.inspect.constants.EngineerReportConstants.*;
import com.prirarix.pctool.plugins.inspect.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.inspect.entity.*;
import com.prirarix.pctool.plugins.inspect.enums.ReportExportOption;
import com.prirarix.pctool.plugins.inspect.service.*;
import com.prirarix.pctool.plugins.inspect.service.report.v2.TotalReportService;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/** Reports of a finished package as ReportBuildTask makes them: FreeMarker .doc, poi-tl .docx, engineer .xlsx. */
class ReportJobTest {

    @Test
    void wordAndEngineerReports() throws Exception {
        String packageId = OfflineInspectJobTest.inspectedPackage();
        List<TaskResult> results = ReportService.getTaskResults(packageId);
        TaskPackageHistory history = InspectTestEnv.make(TaskPackageHistoryDao.class).getById(packageId);
        File dir = new File(InspectPathUtilsExt.getTaskPackagesDir(), packageId + "/reports");
        dir.mkdirs();
        Customer customer = new Customer();
        customer.setName("Acme");

        // the FreeMarker summary: a Word 2003 XML document
        File doc = new File(dir, "summary.doc");
        List<String> options = Arrays.stream(ReportExportOption.values()).map(ReportExportOption::getText).collect(Collectors.toList());
        ReportService.generateMainReport(history, customer, results, List.of(InspectService.getRuleResult(packageId, "1")), doc, options);
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(doc);
        String docText = Files.readString(doc.toPath());
        assertTrue(docText.contains("Acme网络设备巡检报告") && docText.contains("R1") && docText.contains("版本过旧"), docText);

        // the poi-tl summary: every tag filled, the table of contents built from the headings
        File docx = new File(dir, "summary.docx");
        InspectTestEnv.make(TotalReportService.class).generateReport(packageId, null, docx.getPath(), history, results);
        try (XWPFDocument document = new XWPFDocument(new FileInputStream(docx));
             XWPFWordExtractor extractor = new XWPFWordExtractor(document)) {
            String text = extractor.getText();
            assertTrue(text.contains("Acme网络设备巡检报告") && text.contains("G1ABC123") && text.contains("版本过旧"), text);
            assertFalse(text.contains("{{") || text.contains("[name]"), text);
            assertEquals("1 设备概况", document.getParagraphs().get(3).getText());
        }

        // the engineer workbook: one sheet per chosen part, message echo and check item detail beside it
        File xlsx = new File(dir, "engineer.xlsx");
        Set<String> parts = new HashSet<>(List.of("deviceVersionInfo", "problemSummary", "problemItemSummary", "checkedItemDesc"));
        List<String> steps = new ArrayList<>();
        EngineerReportGenerator.generateEngineerReport(results, xlsx, parts, InspectTestEnv.make(DeviceDao.class), history,
                (msg, step) -> steps.add(step), 0, dir);
        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx)) {
            List<String> sheets = new ArrayList<>();
            workbook.forEach(sheet -> sheets.add(sheet.getSheetName()));
            assertEquals(List.of(HOME_PAGE, DEVICE_VERSION_INFO, PROBLEM_SUMMARY, PROBLEM_ITEM_SUMMARY, CHECKED_ITEM_DESC), sheets);
            String home = new XSSFExcelExtractor(workbook).getText();
            assertTrue(home.contains("客户名称\t\tAcme"), home);
        }
        // one progress step per part, two for the summaries with files beside the workbook
        assertEquals(6, steps.stream().filter(s -> !s.isEmpty()).count());
        assertTrue(new File(dir, MESSAGE_ECHO).isDirectory());
        assertTrue(new File(dir, CHECKED_ITEM_DETAIL).list().length > 0);
    }

    /** Each export section is found again by its number. */
    @Test
    void exportOptionsResolveByValue() {
        for (ReportExportOption option : ReportExportOption.values()) {
            assertSame(option, ReportExportOption.get(option.getValue()));
        }
    }
}
