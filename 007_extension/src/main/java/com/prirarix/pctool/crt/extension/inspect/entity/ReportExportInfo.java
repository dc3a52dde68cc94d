/*
 * Builds a report export description from script Bindings: convert reads the version, file name
 * and sheets, and for each sheet its name, row function, header labels, default values and
 * formatters, each formatter holding a condition and named cell styles with foreground and
 * background colors. The nested Sheet, Formatter and CellStyle classes are plain holders filled by
 * convert or by their setters. The scope is not read by convert and changes only through setScope.
 */
package com.prirarix.pctool.crt.extension.inspect.entity;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.crt.utils.CharSeqUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.script.Bindings;

public class ReportExportInfo implements ReportExport<ReportExportInfo> {
	protected Integer version;
	protected String scope;
	protected String filename;
	protected List<Sheet> sheets;

	@Override
	@SuppressWarnings("unchecked")
	public void convert(Bindings bindings) {
		// The version may arrive as any Number, so intValue drops any fraction, turning 2.9 into
		// 2.
		this.version = ((Number) bindings.get("version")).intValue();
		this.filename = (String) bindings.get("filename");

		Bindings bindingSheets = (Bindings) bindings.get("sheets");
		// With no sheets the method returns after setting version and filename, leaving the sheets
		// field at whatever it held before, which is null on a fresh instance.
		if (null == bindingSheets || bindingSheets.isEmpty()) {
			return;
		}

		List<Sheet> sheets = new ArrayList<>();
		// Only the values of the sheets Bindings are used and their keys are ignored; the double
		// cast lets those values be treated as nested Bindings.
		for (Bindings bindingSheet : (Collection<Bindings>) (Collection<?>) bindingSheets.values()) {
			Sheet sheet = new Sheet();
			sheet.name = (String) bindingSheet.get("sheet");
			// The sheet name comes from the key sheet and falls back to name when that is blank,
			// so a script may use either key.
			if (CharSeqUtils.isBlank(sheet.name)) {
				sheet.name = (String) bindingSheet.get("name");
			}
			sheet.rowFunction = (String) bindingSheet.get("rowFunction");
			// Header labels follow the iteration order of the header Bindings values, and a null
			// label becomes an empty string, so the list has one text entry per value.
			sheet.header = ((Bindings) bindingSheet.get("header")).values().stream()
					.map(i -> ObjectUtil.defaultIfNull(i, "").toString()).collect(Collectors.toList());

			// Default values are kept as their toString text; without any, an empty map is stored,
			// so a converted sheet never returns null from getDefaultValues.
			Bindings defaultValues = (Bindings) bindingSheet.get("defaultValue");
			if (MapUtil.isNotEmpty(defaultValues)) {
				Map<String, String> defaultValuesMap = new HashMap<>();

				defaultValues.forEach((k, v) -> {
					defaultValuesMap.put(k, v.toString());
				});

				sheet.defaultValues = defaultValuesMap;
			} else {
				sheet.defaultValues = Collections.emptyMap();
			}

			// Each formatter entry is itself a Bindings whose condition key gives the condition
			// while every other key names a style, so {condition: 'x', warn: {color: 'red'}}
			// yields condition 'x' and styles {warn: color red, bkcolor null}.
			Bindings formatters = (Bindings) bindingSheet.get("formatter");
			if (MapUtil.isNotEmpty(formatters)) {
				Map<String, Formatter> formattersMap = new HashMap<>();

				formatters.forEach((k, v) -> {
					Bindings formatterBindings = (Bindings) v;

					Formatter formatter = new Formatter();
					formatter.condition = (String) formatterBindings.get("condition");
					formatter.styles = new HashMap<>();

					formatterBindings.forEach((k2, v2) -> {
						if ("condition".equals(k2)) {
							return;
						}

						Bindings bindingStyles = (Bindings) v2;

						CellStyle style = new CellStyle();
						style.color = (String) bindingStyles.get("color");
						style.bkcolor = (String) bindingStyles.get("bkcolor");

						formatter.styles.put(k2, style);
					});

					formattersMap.put(k, formatter);
				});

				sheet.formatters = formattersMap;
			} else {
				sheet.formatters = Collections.emptyMap();
			}

			sheets.add(sheet);
		}

		this.sheets = sheets;
	}

	public Integer getVersion() {
		return version;
	}

	public String getScope() {
		return scope;
	}

	public String getFilename() {
		return filename;
	}

	public List<Sheet> getSheets() {
		return sheets;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setSheets(List<Sheet> sheets) {
		this.sheets = sheets;
	}

	public static class Sheet {
		protected String name;
		protected String rowFunction;
		protected List<String> header;
		protected Map<String, Formatter> formatters;
		protected Map<String, String> defaultValues;

		public String getName() {
			return name;
		}

		public List<String> getHeader() {
			return header;
		}

		public String getRowFunction() {
			return rowFunction;
		}

		public Map<String, Formatter> getFormatters() {
			return formatters;
		}

		public Map<String, String> getDefaultValues() {
			return defaultValues;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setHeader(List<String> header) {
			this.header = header;
		}

		public void setRowFunction(String rowFunction) {
			this.rowFunction = rowFunction;
		}

		public void setFormatters(Map<String, Formatter> formatters) {
			this.formatters = formatters;
		}

		public void setDefaultValues(Map<String, String> defaultValues) {
			this.defaultValues = defaultValues;
		}
	}

	public static class Formatter {
		protected String condition;
		protected Map<String, CellStyle> styles;

		public String getCondition() {
			return condition;
		}

		public Map<String, CellStyle> getStyles() {
			return styles;
		}

		public void setCondition(String condition) {
			this.condition = condition;
		}

		public void setStyles(Map<String, CellStyle> styles) {
			this.styles = styles;
		}
	}

	public static class CellStyle {
		protected String bkcolor;
		protected String color;

		public String getBkcolor() {
			return bkcolor;
		}

		public String getColor() {
			return color;
		}

		public void setBkcolor(String bkcolor) {
			this.bkcolor = bkcolor;
		}

		public void setColor(String color) {
			this.color = color;
		}
	}
}
