/*
 * Renders a .doc-named report for each finished task of a package from a FreeMarker template.
 * createReport walks the package's task folders and reads each task-result.xml to build a file
 * name through generateFileName. It fills the template with the detection-report.xml values, the
 * package end date, the AP field definitions from loadApFields and a combined customer and device
 * name. Reports that already exist are kept, and the reports folder can be opened afterwards.
 */
package com.prirarix.pctool.toolkit.medical.service;

import com.google.common.io.Files;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.toolkit.medical.domain.CustomField;
import com.prirarix.pctool.toolkit.medical.domain.DetectionReport;
import com.prirarix.pctool.toolkit.medical.misc.TaskResult;
import com.prirarix.pctool.toolkit.medical.util.FreemarkerTemplateUtil;
import com.prirarix.pctool.toolkit.medical.util.MedicalPathUtils;
import com.prirarix.pctool.toolkit.medical.util.XmlUtils;
import com.prirarix.pctool.toolkit.medical.vo.TaskPackageHistoryVo;

import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络优化专家 | 报告服务
 */
@Creatable
public class ReportService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);

	@Inject
	private IEclipseContext context;

	@Inject
	private UserService userService;

	@Inject
	public ReportService() {
	}

	/**
	 * A missing file or empty XML for one task shows an error dialog and skips that task. Any
	 * exception instead ends the whole loop, is logged, and also skips opening the folder.
	 */
	public void createReport(TaskPackageHistoryVo taskPackageHistoryVo, boolean isOpenDir) {
		try {
			File taskDir = MedicalPathUtils.getTasksDir(taskPackageHistoryVo.getId());
			String reportDir = MedicalPathUtils.getReportsDir(taskPackageHistoryVo.getId()) + "/";

			File[] files = taskDir.listFiles();
			for (File item : files) {
				File taskResultFile = new File(item.getAbsolutePath() + "/task-result.xml");
				if (!taskResultFile.exists()) {
					DialogUtils.error("生成报告错误,task-result.xml 文件缺失！");
					continue;
				}
				TaskResult taskResult = TaskResult.fromXmlFile(taskResultFile);

				String docName = generateFileName(taskResult);
				File docFile = new File(reportDir + docName);
				// An existing report is never regenerated, so running again only fills in the
				// missing ones.
				if (docFile.exists()) {
					continue;
				}

				Map<String, Object> map = new HashMap<>();

				Template template = FreemarkerTemplateUtil.getTemplate("medical-report-template.ftl");

				File reportXmlFile = new File(item.getAbsolutePath() + "/detection-report.xml");
				if (reportXmlFile.exists()) {
					DetectionReport detectionReport = (DetectionReport) XmlUtils.xmlToJava(reportXmlFile,
							DetectionReport.class);
					if (detectionReport != null) {
						map.putAll(detectionReport.getReportMap());
						// The date comes from the package end time, not the task's, formatted with
						// Chinese year, month and day markers.
						map.put("createDate", DateFormatUtils.format(taskPackageHistoryVo.getEndTime(), "yyyy年MM月dd日"));
						Map<String, CustomField> apFieldMap = loadApFields();
						map.put("apFieldMap", apFieldMap);
						// deviceName joins the customer name and the device name with no
						// separator.
						map.put("deviceName", taskResult.getCustomerName() + taskResult.getDeviceName());
						// createParentDirs makes the reports folder if needed; the writer replaces
						// any earlier content and encodes the output as UTF-8.
						Files.createParentDirs(docFile);
						OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(docFile, false), "UTF-8");
						template.process(map, writer);
						writer.close();
					} else {
						DialogUtils.error("生成报告错误,xml文件没有内容！");
					}
				} else {
					DialogUtils.error("生成报告错误,文件缺失！");
				}
			}
			if (isOpenDir) {
				RuntimeUtils.openDir(new File(reportDir));
			}

		} catch (Exception e) {
			LOGGER.error("生成零漫游报告错误！", e);
		}
	}

	/**
	 * The name holds the login or default user's email and the task creation time to the
	 * millisecond, so two reports for the same device differ by their timestamp.
	 */
	private String generateFileName(TaskResult taskResult) throws Exception {
		String email = this.userService.getLoginUserOrDefault().getEmail();
		String customerName = taskResult.getCustomerName();
		String createDate = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS").format(taskResult.getTaskCreatedDate());
		String fileName = String.format("客户(%s)_设备(%s)_IP(%s)_网络优化报告_邮件(%s)_巡检时间(%s).doc", customerName,
				taskResult.getDeviceName(), taskResult.getDeviceIp(), email, createDate);
		// replace characters that are not allowed in file names
		fileName = fileName.replaceAll("/|:|\\*|\\?|\"|<|>|\\||\\\\", "_");
		return fileName;

	}

	private Map<String, CustomField> loadApFields() {

		Map<String, CustomField> apFieldMap = new HashMap<>();
		// Tries ap-field-01.xml through ap-field-99.xml, since the 00 pattern pads 1 to 01 and
		// every name gets two digits. Files that fail to load or are blank are skipped, and each
		// parsed field is stored under its name without the extension, such as ap-field-07.
		DecimalFormat df = new DecimalFormat("00");
		for (int i = 1; i < 100; i++) {
			String apId = df.format(i);
			String text = "";
			try {
				text = MedicalPathUtils.loadFile("ap-field-" + apId + ".xml");
			} catch (Exception e) {
				continue;
			}

			if (StringUtils.isNotBlank(text)) {
				CustomField customField = (CustomField) XmlUtils.xmlStringToJava(text, CustomField.class);
				apFieldMap.put("ap-field-" + apId, customField);
			}

		}

		return apFieldMap;
	}

}
