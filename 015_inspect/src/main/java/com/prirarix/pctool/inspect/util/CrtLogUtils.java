/*
 * Turns a raw terminal session log into an ordered map from command text to output, stores that
 * map as XML and reads it back. The log is cut into blocks at each occurrence of a separator
 * declared on a "splitter:" line, and each block is keyed by its first line. convert2XmlFile
 * writes the map as command elements under a commands root, and readAsMap rebuilds the map from
 * them.
 */
package com.prirarix.pctool.inspect.util;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultCDATA;

/**
 * Crt日志处理工具类
 */
public class CrtLogUtils {
	/**
	 * 将crt日志的原始内容转换为结构化的XML文件
	 * 
	 * @param rawLogText，原始的log内容
	 * @param xmlFile
	 * @throws Exception
	 */
	public static void convert2XmlFile(String rawLogText, File xmlFile)
			throws Exception {
		Map<String, String> commandResultMap = getCommandResultMapFromRawLog(rawLogText);

		Document document = DocumentHelper.createDocument();

		Element root = DocumentHelper.createElement("commands");
		document.setRootElement(root);

		// Map order is kept, so commands appear in log order, and the "splitter" and "welcome
		// message" entries are written as command elements too.
		commandResultMap.entrySet().forEach((entry) -> {
			Element item = DocumentHelper.createElement("command");
			root.add(item);

			item.addAttribute("text", entry.getKey());
			// The regex strips the control characters that XML 1.0 forbids but keeps tab, LF and
			// CR. The leading CRLF puts the body on its own line.
			CDATA cdata = new DefaultCDATA(new StringBuilder().append("\r\n")
					.append(entry.getValue().replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]", ""))
					.toString());
			
			item.add(cdata);
		});

		// 美化格式
		OutputFormat format = new OutputFormat("\t", true);
		format.setEncoding("utf-8");
		XMLWriter xmlWriter = new XMLWriter(new FileOutputStream(xmlFile),
				format);
		xmlWriter.write(document);
		xmlWriter.close();
	}

	/**
	 * 从crt日志的原始内容构建结果集
	 * 
	 * @param rawLogText
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> getCommandResultMapFromRawLog(
			String rawLogText) throws Exception {

		Map<String, String> map = new LinkedHashMap<String, String>();

		String trimmedLog = trimAppendInfo(rawLogText);

		String splitter = null;
		String expression = "splitter:(.*)";
		Pattern pattern = Pattern.compile(expression, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(trimmedLog);
		if (matcher.find()) {
			// The first "splitter:" line wins. With MULTILINE, the dot stops at the line end, so
			// the group takes the rest of that line: "splitter:###" gives "###".
			splitter = matcher.group(1).trim();
			map.put("splitter", splitter);
		} else {
			throw new Exception("log中找不到splitter");
		}

		// splitter之前
		int index = trimmedLog.indexOf(splitter);
		// The splitter text first occurs no later than its own declaration line, so the welcome
		// text ends there at the latest.
		String welcomeMessage = trimmedLog.substring(0, index);
		map.put("welcome message", welcomeMessage);

		// The splitter is quoted, so it is matched as literal text by split.
		String[] array = trimmedLog.split(Pattern.quote(splitter));// 使用splitter，把原始内容切分
		for (String block : array) {
			String[] lines = block.split("\\r\\n|\\n|\\r");// 使用回车换行，把各段内容切分

			// A block with no lines, a blank first line or a first line of exactly "splitter:" is
			// skipped whole, including its later lines.
			if (lines.length == 0 || StringUtils.isBlank(lines[0])
					|| "splitter:".equals(lines[0])) {
				continue;
			}

			// 把块的第1行作为key
			String key = lines[0].trim();

			StringBuilder sbValue = new StringBuilder();
			// 把块的第2行到最后1行组成块的值
			for (int i = 1; i < lines.length; i++) {
				// Only truly empty lines are dropped, and whitespace-only lines stay. For example,
				// the block "show ver\nA\n\nB" gives key "show ver" and value "A\r\nB\r\n".
				if (!lines[i].equals("")) {
					sbValue.append(new StringBuilder().append(lines[i])
							.append("\r\n").toString());
				}
			}

			// A repeated key overwrites the earlier value but keeps the position where it was
			// first inserted.
			map.put(key, sbValue.toString());
		}

		return map;
	}

	private static String trimAppendInfo(String rawLogText) {
		// Everything from the first append marker on is cut off, and the log comes back unchanged
		// when the marker is absent.
		int index = rawLogText.indexOf("riip append patrol result");
		if (index == -1) {
			return rawLogText;
		} else {
			return rawLogText.substring(0, index);
		}
	}

	/**
	 * 读xml文件中的结构化内容，并以map的形式返回
	 * 
	 * @param xmlFile
	 * @return Map<String, String> <命令、执行结果>
	 * @throws Exception
	 */
	public static Map<String, String> readAsMap(File xmlFile) throws Exception {

		SAXReader reader = new SAXReader();
		// 禁止DOCTYPE声明，防止外部实体注入
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = reader.read(xmlFile);
		Element root = doc.getRootElement();

		HashMap<String, String> map = new LinkedHashMap<String, String>();

		Iterator iter = root.elementIterator("command");
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			String commandText = element.attribute("text")
					.getValue();

			// getStringValue returns the CDATA text, so each value still begins with the line
			// break that convert2XmlFile added.
			String commadnValue = element.getStringValue();
			map.put(commandText, commadnValue);
		}

		return map;
	}

	/**
	 * 从crt日志文件中得到设备的插件id
	 * 
	 * @param logFile
	 * @return
	 * @throws Exception
	 */
	public static String getPluginId(File logFile) throws Exception {
		String logText = Files.toString(logFile, Charsets.UTF_8);
		String expression = "_pluginId_:(.*)";
		Pattern pattern = Pattern.compile(expression, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(logText);
		// Takes the rest of the first "_pluginId_:" line, trimmed. Unlike the raw-log parsing,
		// nothing after the append marker is cut here.
		if (matcher.find()) {
			return matcher.group(1).trim();
		} else {
			throw new Exception("log中找不到pluginId");
		}
	}

	/**
	 * 读取crt日志文件的原始内容
	 * 
	 * @param logFile
	 * @return
	 * @throws IOException
	 */
	public static String logStructured(File logFile) throws IOException {
		String logText = Files.toString(logFile, Charsets.UTF_8);

		return logText;
	}
}
