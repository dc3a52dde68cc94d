/*
 * Reads text resources from the /script classpath folder and builds the folder layout of a task
 * package under the user folder: one package folder with reports, logs and tasks subfolders.
 * getCustomField chains loadFile with XmlUtils.xmlStringToJava to turn an XML script resource into
 * a CustomField.
 */
package com.prirarix.pctool.toolkit.medical.util;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.toolkit.medical.domain.CustomField;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves classpath scripts and the per-package working folders under the user folder.
 */
public class MedicalPathUtils {
	
	private final static Logger LOGGER = LoggerFactory.getLogger(MedicalPathUtils.class);
	
	/**
	 * Reads the whole resource as UTF-8 text; the path is relative to /script, so "a.xml" resolves
	 * to /script/a.xml.
	 */
	public static String loadFile(String filePath) throws IOException {
		InputStream inputStream = MedicalPathUtils.class.getResourceAsStream(
				new StringBuilder("/script/").append(filePath).toString());
		String text = CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));
		return text;
	}
	/**
	 * 报告目录
	 * @param taskPackageId
	 * @return
	 */
	public static File getReportsDir(String taskPackageId){
		// For example, package id 42 gives userDir/medical/task-package/42/reports/.
		return new File(getTasksPackageDir(taskPackageId)+"/reports/");
	}
	/**
	 * 日志目录
	 * @param taskPackageId
	 * @return
	 */
	public static File getLogsDir(String taskPackageId){
		return new File(getTasksPackageDir(taskPackageId)+"/logs/");
	}
	/**
	 * 任务包的所有task文件
	 * @param taskPackageId
	 * @return
	 */
	public static File getTasksDir(String taskPackageId){
		return new File(getTasksPackageDir(taskPackageId)+"/tasks/");
	}
	/**
	 * 该任务包目录
	 * @param taskPackageId
	 * @return
	 */
	public static File getTasksPackageDir(String taskPackageId){
		// Only builds the path and creates nothing on disk; the reports, logs and tasks getters
		// all build their paths from this one.
		return new File(InspectPathUtilsExt.getUserDir()+"/medical/task-package/"+taskPackageId);
	}
	
	/**
	 * 获得自定义字段,
	 * 
	 * @param xmlName
	 * @return
	 */
	public static CustomField getCustomField(String xmlName) {
		// If loading fails, the error is logged and parsing still runs on this initial value.
		String xmlString = "";
		try {
			 xmlString = MedicalPathUtils.loadFile(xmlName);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
		// A parse failure is logged inside XmlUtils and returns null, so callers can receive null
		// here.
		CustomField customField = (CustomField) XmlUtils.xmlStringToJava(xmlString, CustomField.class);
		
		return customField;
	}
	

}
