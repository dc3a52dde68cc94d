/*
 * Analyses a captured switch command-line log and produces VLAN trimming suggestions as an Excel
 * report and a text configuration. analyseLog drives the work: it reads the hostname, then parses
 * the output of "show mac-address-table", "show run" and "show arp detail", each taken as the text
 * between the command and the next "hostname#" prompt. The default route's next hop is traced
 * through the ARP table to a MAC and then through the MAC table to an interface, which is treated
 * as the uplink. Per-interface sets of active VLANs are compared with each interface's trunk
 * allowed list to fill the report, and the same sets become the suggested "allowed vlan only"
 * lines. The log file is read again from the start for each section.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * VLAN裁剪
 *
 */
public class VlanTrimService {

    /**
     * Label written in the trim-status column whenever the interface equals the gateway interface
     * found by analyseLog, whatever the allowed-list comparison gives.
     */
    private static final String UPLINK_PORT = "上联口不建议修剪";

    /**
     * Holds only static members, so no instances are made.
     */
    private VlanTrimService() {
    }

    //hostname 172.26.2.81
    private static final Pattern REGEX_HOST_NAME = Pattern.compile("hostname\\s+(\\S.*)");

    //3         184c.868a.9b62   DYNAMIC     HundredGigE2/0/26
    private static final Pattern REGEX_MAC_TABLE = Pattern.compile("(\\d+)\\s+([a-f0-9]{4}\\.[a-z0-9]{4}\\.[a-z0-9]{4})\\s+\\w+\\s+(\\w+\\s\\d*/?\\d*/?\\d*)");
    //ip route 0.0.0.0 0.0.0.0 172.30.0.1
    private static final Pattern REGEX_IP_ROUTE = Pattern.compile("ip route 0.0.0.0 0.0.0.0 (.*)", Pattern.MULTILINE);
    //172.30.0.1      001e.1305.7baa  ARPA    65535 ACTIVE     GigabitEthernet1/0/10
    private static final Pattern REGEX_ARP = Pattern.compile("(\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4})\\s*([a-z0-9]{4}\\.[a-z0-9]{4}\\.[a-z0-9]{4})\\s [SDO]\\w+\\s+[-0-9]+\\s+([VGTA][a-zA-Z]+[\\s|\\d].*)\\s");


    /**
     * Captures each interface block of the running config: the word "interface" directly after a
     * CR or LF, up to just before the next '!'. getFirstConfig appends CRLF after every line,
     * which supplies the line break the lookbehind needs.
     */
    private static final Pattern REGEX_MAC_INTERFACE_META = Pattern.compile("((?<=[\r\n])interface [^!]*)", Pattern.DOTALL);
    //实例 ((?<=[\r\n])interface HundredGigE4/0/13[^!]*)
    private static final String STR_MAC_INTERFACE = "((?<=[\r\n])interface %s[^!]*)";
    //switchport trunk allowed vlan 2-74,76-100,1000
    private static final Pattern REGEX_TRUNK_ALLOWED_VLAN = Pattern.compile("switchport trunk allowed vlan.*?([\\d\\-,]+)");


    /**
     * Writes both output files and returns the text written to the config file. The log must
     * contain a default route line in its "show run" section, otherwise IllegalStateException is
     * thrown.
     */
    public static String analyseLog(File logFile, File outputConfigFile, File outputExcel, String charsetName) throws IOException {

        // A blank charset name leaves this null, and each later read then detects the encoding
        // itself through getSimpleEncoding.
        Charset charset = null;

        if (StringUtils.isNotBlank(charsetName)) {
            charset = Charset.forName(charsetName);
        }

        //获取host，后面需要用到
        String hostname = getHostName(logFile, charset);
        //[vlan, mac, 接口]
        List<String[]> macList = getMacTableList(logFile, charset, hostname);
        //<k:接口，v:vlan>
        Map<String, Set<String>> macMap = macList.stream().collect(Collectors.groupingBy(it -> it[2], LinkedHashMap::new, Collectors.mapping(it -> it[0], Collectors.toCollection(LinkedHashSet::new))));


        // Running config text, ending at the next line that contains the hostname followed by '#'.
        String showRun = getFirstConfig(logFile, charset, "show run", hostname + "#");

        // Empty defaults mean that if the next hop is missing from the ARP output, or its MAC from
        // the MAC table, no interface equals the gateway and none gets the uplink label or is
        // skipped as the uplink.
        String gatewayMac = "";
        String gatewayInterface = "";
        Matcher ipRouterMatcher = REGEX_IP_ROUTE.matcher(showRun);
        if (ipRouterMatcher.find()) {
            // Group 1 is the rest of the route line after the destination and mask fields, trimmed
            // to the next-hop address.
            String gatewayIp = ipRouterMatcher.group(1).trim();

            List<String[]> arpList = getArpList(logFile, charset, hostname);

            // The first ARP entry with that IP gives the gateway MAC.
            for (String[] arp : arpList) {
                if (gatewayIp.equals(arp[0])) {
                    gatewayMac = arp[1];
                    break;
                }
            }

            // The first MAC table row with the gateway MAC gives the uplink interface.
            for (String[] mac : macList) {
                if (gatewayMac.equals(mac[1])) {
                    gatewayInterface = mac[2];
                    break;
                }
            }
        } else {
            // Without a default route the analysis stops here, before either output file is
            // written.
            throw new IllegalStateException();
        }

        // The report is written before the config file, so an exception while building it means no
        // config file is produced.
        buildExcel(outputExcel, hostname, gatewayInterface, showRun, macList, macMap);

        return buildVlanConfigTxt(outputConfigFile, macMap, hostname, gatewayInterface, showRun);
    }

    /**
     * One font shared by the header and body styles. Font height is in twentieths of a point, so
     * 220 gives 11 points.
     */
    public static HSSFFont createDefaultFont(HSSFWorkbook workbook) {
        HSSFFont font = workbook.createFont();
        //加粗
        font.setBold(true);
        font.setColor((short) 0);
        //不倾斜
        font.setItalic(false);
        //等线字体
        font.setFontName("等线");
        //11号
        font.setFontHeight((short) 220);
        return font;
    }

    /**
     * Starts from the body style so headers keep its centring, wrapping, borders and font, then
     * adds a solid light green fill.
     */
    public static HSSFCellStyle createHeaderStyle(HSSFWorkbook workbook, HSSFFont font) {
        HSSFCellStyle cellStyle = createBodyStyle(workbook, font);
        //填充单元格颜色为绿色
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_GREEN.index);
        //设置为单色填充
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFillBackgroundColor(IndexedColors.LIGHT_GREEN.index);
        return cellStyle;
    }

    /**
     * Called once per workbook and the returned style is reused for every body cell rather than
     * made per cell.
     */
    public static HSSFCellStyle createBodyStyle(HSSFWorkbook workbook, HSSFFont font) {
        HSSFCellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        //自动换行
        cellStyle.setWrapText(true);
        //边框
        //设置左边边框
        cellStyle.setBorderLeft(BorderStyle.THIN);
        //设置顶部边框
        cellStyle.setBorderTop(BorderStyle.THIN);
        //设置右边边框
        cellStyle.setBorderRight(BorderStyle.THIN);
        //设置底部边框
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setFont(font);

        return cellStyle;
    }

    /**
     * Needed because the MAC table and the per-interface summary are written into the same rows
     * side by side, so the second pass must reuse rows the first pass made.
     */
    private static HSSFRow getOrCreateRow(HSSFSheet sheet, int num) {
        HSSFRow row = sheet.getRow(num);
        if (row == null) {
            row = sheet.createRow(num);
        }
        return row;
    }

    private static void setCellValue(HSSFCell cell, String value) {
        cell.setCellValue(new HSSFRichTextString(value));
    }

    /**
     * Row 0 holds headers; columns 0 to 2 list every MAC table row, and columns 7 to 11 list one
     * summary row per interface from macGroups. The hostname becomes the sheet name, so it must be
     * a name POI accepts.
     */
    public static void buildExcel(File excelFile, String hostname, String gatewayInterface, String showRun, List<String[]> macList, Map<String, Set<String>> macGroups) throws IOException {

        try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(excelFile.toPath()))) {

            HSSFWorkbook workbook = new HSSFWorkbook();
            HSSFSheet sheet = workbook.createSheet(hostname);

            HSSFFont defaultFont = createDefaultFont(workbook);
            HSSFCellStyle headerStyle = createHeaderStyle(workbook, defaultFont);
            HSSFCellStyle bodyStyle = createBodyStyle(workbook, defaultFont);

            // Parallel arrays: column index, width and header text at the same position; columns 3
            // to 6 stay empty as a gap between the two tables.
            int[] headerColIndex = new int[]{0, 1, 2, 7, 8, 9, 10, 11};
            int[] headerColWidth = new int[]{10, 40, 40, 40, 60, 40, 40, 80};
            String[] headers = new String[]{"Vlan", "Mac", "Interface", "汇总接口", "活跃VLAN", "接口配置", "VLAN修剪", "放行但无活跃VLAN"};

            HSSFRow row = getOrCreateRow(sheet, 0);
            for (int i = 0; i < headerColIndex.length; i++) {
                // POI widths are in 1/256 of a character, so 40 gives about 40 characters.
                sheet.setColumnWidth((short) headerColIndex[i], (short) (headerColWidth[i] * 256));
                HSSFCell cell = row.createCell((short) headerColIndex[i]);
                cell.setCellStyle(headerStyle);
                setCellValue(cell, headers[i]);
            }

            int rowNum = 1;

            for (String[] mac : macList) {
                row = getOrCreateRow(sheet, rowNum++);
                // Each MAC row has three entries, filling columns 0 to 2 as VLAN, MAC and
                // interface.
                for (short i = 0; i < mac.length; i++) {
                    HSSFCell cell = row.createCell(i);
                    cell.setCellStyle(bodyStyle);
                    setCellValue(cell, mac[i]);
                }
            }

            // Resets to row 1 so the summary table starts next to the first one; when there are
            // more interfaces than MAC rows, getOrCreateRow makes the extra rows.
            rowNum = 1;
            Map<String, List<String>> interfaceMeta = getInterfaceMeta(showRun);
            for (Map.Entry<String, Set<String>> entry : macGroups.entrySet()) {
                String macKey = entry.getKey();
                Set<String> value = entry.getValue();

                HSSFRow sheetRow = getOrCreateRow(sheet, rowNum);
                HSSFCell macCell = sheetRow.createCell((short) 7);
                setCellValue(macCell, macKey);
                macCell.setCellStyle(bodyStyle);
                HSSFCell activeVlanCell = sheetRow.createCell((short) 8);
                // Active VLANs are shown compressed, for example {7, 3, 4, 5} becomes "3-5,7".
                setCellValue(activeVlanCell, StringUtils.join(covertVlanGroup(value).iterator(), ","));
                activeVlanCell.setCellStyle(bodyStyle);
                // Fills columns 9 to 11 for this interface from its running config block.
                interfaceMetaFor(gatewayInterface, showRun, bodyStyle, interfaceMeta, macKey, value, sheetRow);
                rowNum++;
            }

            // The workbook is written only once, after all rows are filled; the try block closes
            // the stream.
            workbook.write(outputStream);
        }
    }

    /**
     * Meta keys are block headers such as "interface X", so endsWith compares against the
     * interface name from the MAC table; every matching key fills the same row's cells.
     */
    private static void interfaceMetaFor(String gatewayInterface, String showRun, HSSFCellStyle bodyStyle, Map<String, List<String>> interfaceMeta, String macKey, Set<String> value, HSSFRow sheetRow) {
        for (Map.Entry<String, List<String>> ifc : interfaceMeta.entrySet()) {
            String ifcKey = ifc.getKey();
            List<String> ifcValue = ifc.getValue();

            if (ifcKey.endsWith(macKey)) {
                dealWithCellVal(gatewayInterface, showRun, bodyStyle, macKey, value, sheetRow, ifcValue);
            }
        }
    }

    private static void dealWithCellVal(String gatewayInterface, String showRun, HSSFCellStyle bodyStyle, String macKey, Set<String> value, HSSFRow sheetRow, List<String> ifcValue) {
        // Full block text from the running config, while ifcValue holds only its filtered
        // switchport lines.
        String interfaceConfig = getInterfaceConfig(showRun, macKey);

        List<String> trunkAllowedVlan = getTrunkAllowedVlan(interfaceConfig);
        // After removal the list holds allowed VLANs that had no MAC entry on this interface; for
        // allowed "2-4" and active {2, 3} it leaves [4]. Both sides compare as decimal strings.
        if (!trunkAllowedVlan.isEmpty()) {
            trunkAllowedVlan.removeAll(value);
        }

        // Column 9 shows the filtered switchport lines one per line; the wrap setting of the body
        // style displays them on separate lines.
        String configText = StringUtils.join(ifcValue.iterator(), "\n");
        HSSFCell configCell = sheetRow.createCell((short) 9);


        configCell.setCellStyle(bodyStyle);
        setCellValue(configCell, configText);

        HSSFCell removeCell = sheetRow.createCell((short) 10);

        removeCell.setCellStyle(bodyStyle);
        // An explicit allowed list means the interface was already trimmed, so it is checked
        // against the active VLANs; otherwise only trunk or access mode decides the status.
        if (configText.contains("switchport trunk allowed vlan")) {
            writeTrunkTrimResult(gatewayInterface, bodyStyle, macKey, sheetRow, trunkAllowedVlan, removeCell);
        } else {
            // Looks up the whole block again because ifcValue may lack the mode line; no
            // "switchport mode trunk" in it means an access port, labelled as not applicable.
            Pattern pattern = Pattern.compile(String.format(STR_MAC_INTERFACE, macKey), Pattern.DOTALL);
            Matcher matcher = pattern.matcher(showRun);
            if (matcher.find() && matcher.group().contains("switchport mode trunk")) {
                //判断上联口
                if (macKey.equals(gatewayInterface)) {
                    setCellValue(removeCell, UPLINK_PORT);
                } else {
                    setCellValue(removeCell, "未修剪");
                }
            } else {
                setCellValue(removeCell, "ACCESS接口，不涉及");
            }

        }
    }

    /**
     * Status for a trunk with an allowed list: uplink label for the gateway; otherwise a mismatch
     * label when allowed VLANs remain without activity, or the completed label when none remain.
     */
    private static void writeTrunkTrimResult(String gatewayInterface, HSSFCellStyle bodyStyle, String macKey, HSSFRow sheetRow, List<String> trunkAllowedVlan, HSSFCell removeCell) {
        if (!trunkAllowedVlan.isEmpty()) {
            if (macKey.equals(gatewayInterface)) {
                setCellValue(removeCell, UPLINK_PORT);
            } else {
                setCellValue(removeCell, "已经修剪，但是修剪与活跃不一致，请校准");
            }
            // Column 11 is only created in the mismatch case, listing the leftover VLANs as
            // compressed ranges.
            List<String> vlanGroup = covertVlanGroup(trunkAllowedVlan);
            HSSFCell vlanRemoveCell = sheetRow.createCell((short) 11);
            vlanRemoveCell.setCellStyle(bodyStyle);
            setCellValue(vlanRemoveCell, StringUtils.join(vlanGroup.listIterator(), ","));
        } else {
            if (macKey.equals(gatewayInterface)) {
                setCellValue(removeCell, UPLINK_PORT);
            } else {
                setCellValue(removeCell, "修剪完成");
            }
        }
    }

    /**
     * Sorts the VLAN strings numerically and joins consecutive runs into ranges. For
     * "5","3","4","7": sorted 3,4,5,7; 4 and 5 extend a run from 3, 7 breaks it and emits "3-5",
     * and the last element emits "7", giving ["3-5", "7"]. Empty input gives an empty list; a
     * non-numeric entry throws NumberFormatException.
     */
    public static List<String> covertVlanGroup(Collection<String> list) {

        List<Integer> integers = list.stream()
                .map(Integer::parseInt)
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.toList());

        List<String> output = new ArrayList<>();

        Integer start = null;
        Integer last = null;

        for (Iterator<Integer> iterator = integers.iterator(); iterator.hasNext(); ) {
            Integer next = iterator.next();

            // The first value only starts tracking; nothing is emitted until a gap or the end.
            if (last == null) {
                last = next;
            } else {
                // A difference of exactly 1 extends the run, remembering its first value in start.
                if (next - last == 1) {
                    if (start == null) {
                        start = last;
                    }
                    last = next;
                } else {
                    // Any other difference, including 0 for a repeated value, closes the pending
                    // run or single value before moving on.
                    if (start != null) {
                        output.add(start + "-" + last);
                        start = null;
                    } else {
                        output.add(last.toString());
                    }
                    last = next;
                }
            }

            // After the last element the still-open run or value is flushed.
            if (!iterator.hasNext()) {
                start = dealOutput(output, start, last);
            }

        }

        return output;
    }

    /**
     * Emits a range when a run is open, else the single value, and returns null in both cases,
     * which the caller stores back into start.
     */
    private static Integer dealOutput(List<String> output, Integer start, Integer last) {
        if (start != null) {
            output.add(start + "-" + last);
            start = null;
        } else {
            output.add(last.toString());
        }
        return start;
    }

    /**
     * Returns the trimmed block text for one interface, or an empty string when no block matches.
     * The name is inserted into the regex as it stands.
     */
    public static String getInterfaceConfig(String showRun, String ifc) {

        Pattern pattern = Pattern.compile(String.format(STR_MAC_INTERFACE, ifc), Pattern.DOTALL);
        Matcher matcher = pattern.matcher(showRun);
        if (matcher.find()) {
            return matcher.group().trim();
        }
        return "";
    }


    /**
     * Expands the first allowed-vlan list into single VLAN strings in numeric order; "2-4,10"
     * gives ["2", "3", "4", "10"]. The capture is the first run of digits, hyphens and commas
     * after the keyword.
     */
    public static List<String> getTrunkAllowedVlan(String interfaceConfig) {

        Matcher matcher = REGEX_TRUNK_ALLOWED_VLAN.matcher(interfaceConfig);

        if (matcher.find()) {
            String[] ports = matcher.group(1).split(",");
            List<Integer> list = new ArrayList<>(ports.length);
            for (String port : ports) {
                // A range yields every number from its start to its end inclusive; a reversed
                // range yields nothing.
                if (port.contains("-")) {
                    String[] split = port.split("-");
                    int start = Integer.parseInt(split[0].trim());
                    int end = Integer.parseInt(split[1].trim());
                    while (start <= end) {
                        list.add(start);
                        start++;
                    }
                } else {
                    list.add(Integer.parseInt(port));
                }
            }

            list.sort(Comparator.naturalOrder());

            return list.stream().map(Object::toString).collect(Collectors.toList());
        }

        // With no allowed-vlan line the result is empty, which callers read as "not trimmed".
        return Collections.emptyList();
    }

    /**
     * Maps each interface header line, in config order, to its switchport lines, skipping blank
     * lines and any line mentioning "protected".
     */
    public static Map<String, List<String>> getInterfaceMeta(String showRun) {

        Map<String, List<String>> map = new LinkedHashMap<>();

        Matcher matcher = REGEX_MAC_INTERFACE_META.matcher(showRun);

        while (matcher.find()) {
            String group = matcher.group();
            // Splitting on runs of CR and LF makes element 0 the header and the rest the block's
            // body lines.
            String[] split = group.split("[\r\n]+");
            List<String> list = new ArrayList<>(split.length - 1);

            for (int i = 1; i < split.length; i++) {
                String value = split[i];

                if (StringUtils.isNotBlank(value) && value.contains("switchport") && !value.contains("protected")) {
                    list.add(value);
                }
            }
            // A repeated header replaces the earlier entry.
            map.put(split[0].trim(), list);
        }
        return map;
    }


    /**
     * Builds one block per non-uplink trunk interface, setting its allowed list to exactly its
     * active VLANs, between two separator lines, and writes the same text it returns.
     */
    public static String buildVlanConfigTxt(File configTxt, Map<String, Set<String>> macMap, String hostname, String gatewayInterface, String showRun) throws IOException {
        // No charset is given to the writer, so the platform default is used for the file.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(configTxt.toPath())))) {
            StringBuilder sb = new StringBuilder();
            sb.append(hostname).append(" VLAN修剪配置如下（配置仅供参考！！！！修剪前务必要进行VLAN核准，否则可能会导致VLAN被误剪、漏剪，引发业务中断）");

            sb.append("\r\n");

            sb.append("===========================================================");
            sb.append("\r\n");
            for (Map.Entry<String, Set<String>> entry : macMap.entrySet()) {
                String ifc = entry.getKey();
                Set<String> ports = entry.getValue();
                // The uplink is left out so its allowed list is never narrowed.
                if (ifc.equals(gatewayInterface)) {
                    continue;
                }
                Pattern pattern = Pattern.compile(String.format(STR_MAC_INTERFACE, ifc), Pattern.DOTALL);
                Matcher matcher = pattern.matcher(showRun);
                // Interfaces whose block lacks "switchport mode trunk" get no configuration.
                if (matcher.find() && matcher.group().contains("switchport mode trunk")) {
                    sb.append("interface ").append(ifc);
                    sb.append("\r\n");
                    // VLANs are listed in the order they first appeared in the MAC table, neither
                    // sorted nor compressed into ranges.
                    sb.append("switchport trunk allowed vlan only ").append(StringUtils.join(ports.toArray(new String[0]), ","));
                    sb.append("\r\n");
                    sb.append('!');
                    sb.append("\r\n");
                }
            }

            sb.append("===========================================================");
            sb.append("\r\n");

            String data = sb.toString();
            writer.write(data);
            return data;
        }
    }

    /**
     * Returns one [VLAN, MAC, interface] array per matching line in the MAC table section; other
     * lines are skipped.
     */
    public static List<String[]> getMacTableList(File file, Charset charset, String hostname) throws IOException {

        List<String[]> macList = new ArrayList<>();

        forEachLineOnFirstConfig(file, charset, "show mac-address-table", hostname + "#", (num, line) -> {
            Matcher matcher = REGEX_MAC_TABLE.matcher(line);

            String[] list = new String[3];
            if (matcher.find()) {
                list[0] = matcher.group(1).trim();
                list[1] = matcher.group(2).trim();
                list[2] = matcher.group(3).trim();
                macList.add(list);
            }

            // Always continuing means the walk ends only at the closing prompt or end of file.
            return true;
        });
        return macList;
    }

    /**
     * Returns one [IP, MAC, interface] array per matching line in the ARP section.
     */
    public static List<String[]> getArpList(File file, Charset charset, String hostname) throws IOException {

        List<String[]> macList = new ArrayList<>();

        forEachLineOnFirstConfig(file, charset, "show arp detail", hostname + "#", (num, line) -> {
            Matcher matcher = REGEX_ARP.matcher(line);

            String[] list = new String[3];
            if (matcher.find()) {
                list[0] = matcher.group(1).trim();
                list[1] = matcher.group(2).trim();
                list[2] = matcher.group(3).trim();
                macList.add(list);
            }

            return true;
        });
        return macList;
    }


    /**
     * Returns the text between the first line containing startString and the next line containing
     * endString, lines joined with CRLF, keeping text after the command and before the prompt. If
     * startString is never found the result is empty.
     */
    public static String getFirstConfig(File file, Charset charset, String startString, String endString) throws IOException {
        // Single-element arrays hold state the lambda must change, since captured locals must be
        // effectively final.
        boolean[] foundStart = new boolean[1];

        StringBuilder sb = new StringBuilder();

        forEachLine(file, charset, (num, line) -> {
            if (!foundStart[0]) {
                int start = line.indexOf(startString);
                // The command must appear after column 0, usually behind a prompt; a line
                // beginning with the command text does not open the section.
                if (start > 0) {
                    foundStart[0] = true;

                    start = start + startString.length();
                    // Text after the command on the same line is kept only when there is some.
                    if (start != line.length()) {
                        sb.append(line, start, line.length());
                        sb.append("\r\n");
                    }
                }
            } else {
                // The closing line ends the walk once its text before the prompt has been
                // appended.
                if (doElse(endString, sb, line)) {
                    return false;
                }
            }
            return true;
        });

        return sb.toString();
    }

    private static boolean doElse(String endString, StringBuilder sb, String line) {
        int end = line.indexOf(endString);
        if (end >= 0) {
            // A prompt at column 0 adds nothing from that line.
            if (end != 0) {
                sb.append(line, 0, end);
                sb.append("\r\n");
            }
            return true;
        }
        sb.append(line);
        sb.append("\r\n");
        return false;
    }


    /**
     * Passes each line of the first section after startString to lineConsumer, numbered from 0 for
     * the remainder of the command line; returning false stops early. The section ends at the
     * first later line containing endString.
     */
    public static void forEachLineOnFirstConfig(File file, Charset charset, String startString, String endString, BiPredicate<Integer, String> lineConsumer) throws IOException {
        boolean[] foundStart = new boolean[1];
        int[] lineNum = new int[1];

        forEachLine(file, charset, (num, line) -> {
            if (!foundStart[0]) {
                int start = line.indexOf(startString);
                if (start > 0) {
                    foundStart[0] = true;
                    lineNum[0] = 0;
                    start = start + startString.length();
                    if (start != line.length()) {
                        // When the command ends its line, nothing is passed for it and numbering
                        // continues from 1 on the next line.
                        return lineConsumer.test(lineNum[0], line.substring(start));
                    }
                }
            } else {
                return dealWithLineConsumer(endString, lineConsumer, lineNum, line);
            }

            return true;
        });
    }

    /**
     * On the closing line the text before the prompt is still passed, but its result is ignored
     * and the walk stops.
     */
    private static boolean dealWithLineConsumer(String endString, BiPredicate<Integer, String> lineConsumer, int[] lineNum, String line) {
        int end = line.indexOf(endString);
        lineNum[0]++;
        if (end >= 0) {
            if (end != 0) {
                lineConsumer.test(lineNum[0], line.substring(0, end));
            }
            return false;
        } else {
            return lineConsumer.test(lineNum[0], line);
        }
    }

    /**
     * Returns the trimmed value of the first line containing "hostname" followed by text, or null
     * when no line has one.
     */
    public static String getHostName(File file, Charset charset) throws IOException {

        if (charset == null) {
            charset = getSimpleEncoding(file);
        }

        String[] hostName = new String[1];

        forEachLine(file, charset, (num, line) -> {
            Matcher matcher = REGEX_HOST_NAME.matcher(line);
            if (matcher.find()) {
                hostName[0] = matcher.group(1).trim();
                return false;
            }
            return true;
        });

        return hostName[0];
    }


    /**
     * 遍历每一行，如果lineConsumer返回false，则停止遍历
     *
     * @param file         文件
     * @param charset      文件编码
     * @param lineConsumer 行处理者
     * @throws IOException IO异常
     */
    public static void forEachLine(File file, Charset charset, BiPredicate<Integer, String> lineConsumer) throws IOException {
        // A null charset is resolved per call from the file's leading bytes.
        if (charset == null) {
            charset = getSimpleEncoding(file);
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), charset))) {

            String line;
            // Starts at -1 so the first line is numbered 0.
            int lineNum = -1;
            while ((line = reader.readLine()) != null) {
                lineNum++;
                if (!lineConsumer.test(lineNum, line)) {
                    break;
                }
            }
        }
    }

    /**
     * Checks the first three bytes for the UTF-16 LE, UTF-16 BE and UTF-8 byte order marks; every
     * other case, including an empty file or a read error, falls back to UTF-8.
     */
    public static Charset getSimpleEncoding(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] bom = new byte[3];
            int read = input.read(bom, 0, bom.length);
            // Fewer than three bytes are still checked; unread slots stay zero.
            if (read <= 0) {
                return StandardCharsets.UTF_8;
            }
            if (bom[0] == (byte) 0xff &&
                    bom[1] == (byte) 0xfe) {
                return StandardCharsets.UTF_16LE;
            }
            if ((bom[0] == (byte) 0xfe) &&
                    (bom[1] == (byte) 0xff)) {
                return StandardCharsets.UTF_16BE;
            }
            if (bom[0] == (byte) 0xef &&
                    bom[1] == (byte) 0xbb &&
                    bom[2] == (byte) 0xbf) {
                return StandardCharsets.UTF_8;
            }
            return StandardCharsets.UTF_8;
        } catch (IOException e) {
            return StandardCharsets.UTF_8;
        }
    }

}
