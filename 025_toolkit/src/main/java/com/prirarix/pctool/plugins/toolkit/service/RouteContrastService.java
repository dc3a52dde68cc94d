/*
 * Compares the routing tables captured under each "show ip route" command in two text dumps and
 * writes the result to an .xls workbook. contrast collects the command lines in each dump. For
 * every command found in both, it cuts out each block from that command to the next '#' and parses
 * the block with a TextFSM template through one Jython interpreter, giving 7-field records keyed
 * by route prefix. Records are paired by prefix and tagged as exact match, difference (with digit
 * codes naming the differing fields), unmatched (first dump only) or added (second dump only).
 * buildExcel turns each command's rows into one sheet, coloured by tag; setJython must write the
 * template before any parse step runs.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import com.prirarix.pctool.plugins.toolkit.util.PythonToolUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.python.core.PyList;
import org.python.util.PythonInterpreter;

public class RouteContrastService {


    /**
     * Jython source run once by PythonToolUtils.setJython. It writes a TextFSM template to
     * prirarix_os_show_ip_route.template in the working directory, which the parse steps below read
     * back by relative path. Value order fixes the column order of each parsed record: 0 Protocol,
     * 1 Type, 2 Prefix, 3 Gateway, 4 Distance, 5 Metric, 6 Interface. Prefix at index 2 is the key
     * used for matching.
     */
    private static final String model = "sttr='''Value Protocol (\\S+)\n" +
            "Value Type (\\S\\S)\n" +
            "Value Prefix (\\S+)\n" +
            "Value List Gateway (\\S+)\n" +
            "Value List Distance (\\d+)\n" +
            "Value List Metric (\\d+)\n" +
            "Value List Interface (\\S+ \\S+)\n" +
            "\n" +
            "Start\n" +
            "  ^\\S+ (\\S+|\\s+)\\s+\\S+ -> Continue.Record\n" +
            "  ^${Protocol} (${Type}|\\s+)\\s+${Prefix}\\s+\\[${Distance}/${Metric}\\] via ${Gateway},( \\S+,\\S+,| \\S+,|) ${Interface}\n" +
            "  ^\\s+\\[${Distance}/${Metric}\\] via ${Gateway},( \\S+,\\S+,| \\S+,|) ${Interface}\n" +
            "  ^${Protocol} (${Type}|\\s+)\\s+${Prefix}\\s+\\[${Distance}/${Metric}\\] via ${Gateway}\n" +
            "  ^${Protocol}\\s+${Prefix} is directly connected, ${Interface}\n" +
            "'''\n" +
            "with open('prirarix_os_show_ip_route.template','w') as f:\n" +
            "    f.write(sttr)";

    /**
     * file1 and file2 hold dump text, not paths. Only commands present in both dumps get a sheet;
     * a command seen in just one dump is ignored entirely.
     */
    public static void contrast(File xlsFile, String file1, String file2) throws IOException {
        // 拿到所有的命令
        Pattern compileSheet = Pattern.compile("(show ip route.*?)\\r\\n");

        // Each match includes the trailing \r\n, so a dump with bare \n line endings yields no
        // commands and hence no sheets. The full matched text, CRLF included, later serves as both
        // the block anchor and the sheet name.
        Matcher matcherSheet1 = compileSheet.matcher(file1);
        List<String> sheetList1 = new ArrayList<>();
        while (matcherSheet1.find()) {
            sheetList1.add(matcherSheet1.group());
        }


        // Duplicates are kept, so a command repeated in a dump appears more than once in its list.
        Matcher matcherSheet2 = compileSheet.matcher(file2);
        List<String> sheetList2 = new ArrayList<>();
        while (matcherSheet2.find()) {
            sheetList2.add(matcherSheet2.group());
        }

        // 创建python解释器
        PythonInterpreter interpreter = PythonToolUtils.setJython(model);

        // 循环处理每一个命令页
        // 每个命令页对应的excel行
        Map<String, List<String[]>> contentMap = new HashMap<>();
        // Pairs identical command lines. If a command repeats in either list, the whole parse runs
        // again and contentMap.put replaces the earlier list for that command with an identical
        // one.
        for (String str1 : sheetList1) {
            for (String str2 : sheetList2) {
                if (Objects.equals(str1, str2)) {
                    // Maps route prefix to the parsed 7-field record from the first dump.
                    Map<String, String[]> contentMap1 = new HashMap<>();
                    // 为第一个文件的命令页创建map
                    Pattern pattern1 = Pattern.compile("(?<=)(" + Pattern.quote(str1) + ".*?)#", Pattern.DOTALL);
                    // The lazy DOTALL match runs from the command text to the first '#' after it,
                    // taken as the next prompt. Each occurrence of the command in file1 gives one
                    // block, and all blocks feed the same map.
                    Matcher matcher1 = pattern1.matcher(file1);
                    while (matcher1.find()) {
                        try {
                            // Both dumps reuse the same Python variable names. Each exec reassigns
                            // show_ip_route_list2, so the value read right after it belongs to the
                            // current block.
                            interpreter.set("show_ip_route_strr2", matcher1.group(0));
                            // The template is opened by relative path, so the interpreter's
                            // working directory must be where setJython wrote it. TextFSM must be
                            // defined in the interpreter's namespace; otherwise exec throws and
                            // the catch below skips the block.
                            interpreter.exec("with open('./prirarix_os_show_ip_route.template', 'r') as f:\n" +
                                    "                    fsm = TextFSM(f)\n" +
                                    "                    show_ip_route_list2 = fsm.ParseText(show_ip_route_strr2)");
                            // ParseText returns one list per record with values in template order.
                            // Values declared as List come back as nested PyLists.
                            List<PyList> show_ip_route_list2 = (List) interpreter.get("show_ip_route_list2").__tojava__(List.class);
                            for (PyList ls : show_ip_route_list2) {
                                // Seven slots match the seven template Values; any slot a record
                                // does not fill stays null.
                                String[] content = new String[7];
                                for (int i = 0; i < ls.size(); ++i) {
                                    if (ls.get(i) instanceof PyList) {
                                        PyList get1 = (PyList) ls.get(i);
                                        String tmp = "";
                                        for (Object s : get1) {
                                            tmp = String.join("\n", tmp, s.toString());
                                        }
                                        content[i] = tmp.trim();
                                    } else {
                                        // Scalar values such as Protocol, Type and Prefix are
                                        // stored as their string form.
                                        content[i] = ls.get(i).toString();
                                    }
                                }
                                // Keyed by prefix (index 2). When several records share a prefix,
                                // across one block or several, only the last one parsed survives.
                                contentMap1.put(content[2], content);
                            }
                        } catch (Exception e) {
                            // A failure is printed and the rest of that block's records are
                            // dropped. Records already put stay in the map, and the loop moves on
                            // to the next block.
                            e.printStackTrace();
                        }
                    }


                    // 为第二个文件的命令页创建map
                    Pattern pattern2 = Pattern.compile("(?<=)(" + Pattern.quote(str2) + ".*?)#", Pattern.DOTALL);
                    // The second dump is cut and parsed exactly like the first, into contentMap2.
                    Matcher matcher2 = pattern2.matcher(file2);
                    Map<String, String[]> contentMap2 = new HashMap<>();
                    while (matcher2.find()) {
                        try {
                            interpreter.set("show_ip_route_strr2", matcher2.group(0));
                            interpreter.exec("with open('./prirarix_os_show_ip_route.template', 'r') as f:\n" +
                                    "                    fsm = TextFSM(f)\n" +
                                    "                    show_ip_route_list2 = fsm.ParseText(show_ip_route_strr2)");
                            List<PyList> show_ip_route_list2 = (List) interpreter.get("show_ip_route_list2").__tojava__(List.class);
                            for (PyList ls : show_ip_route_list2) {
                                String[] content = new String[7];
                                for (int i = 0; i < ls.size(); ++i) {
                                    if (ls.get(i) instanceof PyList) {
                                        PyList get1 = (PyList) ls.get(i);
                                        String tmp = "";
                                        for (Object s : get1) {
                                            tmp = String.join("\n", tmp, s.toString());
                                        }
                                        content[i] = tmp.trim();
                                    } else {
                                        content[i] = ls.get(i).toString();
                                    }

                                }
                                contentMap2.put(content[2], content);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    // 根据文件2来取数据，根据路由前缀查找文件一的内容，之后将可以对应上的内容进行比较
                    List<String> keyList = new ArrayList<>(contentMap2.keySet());
                    // Walks the second dump's prefixes. A prefix missing from the first dump is
                    // skipped here and left in contentMap2, where it later becomes an added row.
                    List<String[]> contentList = new ArrayList<>();
                    for (String key : keyList) {
                        String[] content1 = contentMap1.get(key);
                        String[] content2 = contentMap2.get(key);
                        if (content1 != null) {
                            // Row layout: 0-6 are the first dump's fields, 7 is the comparison
                            // tag, 8-14 are the second dump's fields in the same order.
                            String[] content = new String[15];
                            content[0] = content1[0];
                            content[1] = content1[1];
                            content[2] = content1[2];
                            content[3] = content1[3];
                            content[4] = content1[4];
                            content[5] = content1[5];
                            content[6] = content1[6];
                            // Both records were looked up with the same key, and each map's key is
                            // the record's own index-2 value, so the prefixes compare equal here.
                            if (Objects.equals(content1[2], content2[2])) {
                                content[8] = content2[0];
                                content[9] = content2[1];
                                content[10] = content2[2];
                                content[11] = content2[3];
                                content[12] = content2[4];
                                content[13] = content2[5];
                                content[14] = content2[6];

                                // Prefix (index 2) is left out because it is already known to be
                                // equal.
                                if (Objects.equals(content1[0], content2[0]) && Objects.equals(content1[1], content2[1]) && Objects.equals(content1[3], content2[3]) && Objects.equals(content1[4], content2[4]) && Objects.equals(content1[5], content2[5]) && Objects.equals(content1[6], content2[6])) {
                                    content[7] = "完全匹配";
                                } else {
                                    // Each differing field appends its 1-based position. Example:
                                    // protocol and metric differ, giving "差异16"; buildExcel reads
                                    // these digits to turn cells 8 and 13 red.
                                    content[7] = "差异";
                                    if (!Objects.equals(content1[0], content2[0])) {
                                        content[7] += "1";
                                    }
                                    if (!Objects.equals(content1[1], content2[1])) {
                                        content[7] += "2";
                                    }
                                    if (!Objects.equals(content1[3], content2[3])) {
                                        content[7] += "4";
                                    }
                                    if (!Objects.equals(content1[4], content2[4])) {
                                        content[7] += "5";
                                    }
                                    if (!Objects.equals(content1[5], content2[5])) {
                                        content[7] += "6";
                                    }
                                    if (!Objects.equals(content1[6], content2[6])) {
                                        content[7] += "7";
                                    }
                                }
                            } else {
                                content[7] = "未匹配";
                            }
                            // Pairing by prefix means one output row per prefix found in both
                            // dumps.
                            contentList.add(content);
                            // Removing both sides of a pair leaves only one-sided records in each
                            // map for the loops below. This is safe because iteration runs over
                            // the keyList copy.
                            contentMap1.remove(key);
                            contentMap2.remove(key);
                        }
                    }
                    // Records found only in the first dump get 8-element rows tagged unmatched.
                    // buildExcel writes exactly 8 cells for that tag, so the shorter array is
                    // enough.
                    List<String[]> contentList1 = new ArrayList<>(contentMap1.values());
                    for (String[] content1 : contentList1) {
                        String[] content = new String[8];
                        content[0] = content1[0];
                        content[1] = content1[1];
                        content[2] = content1[2];
                        content[3] = content1[3];
                        content[4] = content1[4];
                        content[5] = content1[5];
                        content[6] = content1[6];
                        content[7] = "未匹配";
                        contentList.add(content);
                    }
                    List<String[]> contentList2 = new ArrayList<>(contentMap2.values());
                    for (String[] content2 : contentList2) {
                        // Records found only in the second dump leave indices 0-6 null and fill
                        // 8-14.
                        String[] content = new String[15];
                        content[7] = "新增";
                        content[8] = content2[0];
                        content[9] = content2[1];
                        content[10] = content2[2];
                        content[11] = content2[3];
                        content[12] = content2[4];
                        content[13] = content2[5];
                        content[14] = content2[6];
                        contentList.add(content);
                    }
                    // Per command, rows come in three groups: paired prefixes, then
                    // first-dump-only, then second-dump-only. Each group follows HashMap order,
                    // not dump order.
                    contentMap.put(str1, contentList);
                }
            }
        }
        buildExcel(xlsFile, contentMap, interpreter);
    }

    /**
     * Writes one sheet per command: row 0 holds headers, and each later row is styled by the tag
     * at index 7. The interpreter argument is not read here.
     */
    public static void buildExcel(File excelFile, Map<String, List<String[]>> contentMap, PythonInterpreter interpreter) throws IOException {
        // Files.newOutputStream creates or truncates the file before any sheet is built. An
        // exception afterwards therefore leaves an empty or partial file.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(excelFile.toPath()))) {
            HSSFWorkbook workbook = new HSSFWorkbook();
            // Sheets follow HashMap key order, not the order of commands in the dumps. An empty
            // map gives a workbook with no sheets.
            for (String sheetName : contentMap.keySet()) {
                // 创建sheet
                HSSFSheet sheet = workbook.createSheet(sheetName);
                // The font and styles are created anew for each sheet, so every sheet adds its own
                // style objects to the workbook.
                HSSFFont font = PythonToolUtils.createDefaultFont(workbook);
                HSSFCellStyle greenHead = PythonToolUtils.createHeaderStyle(workbook, font, IndexedColors.LIGHT_GREEN.index);
                HSSFCellStyle orangeHead = PythonToolUtils.createHeaderStyle(workbook, font, IndexedColors.LIGHT_ORANGE.index);
                // style is plain white. style1 (red) marks unmatched rows and differing fields,
                // style2 (pink) marks the tag cell of a differing row, and style3 (green) marks
                // added rows.
                HSSFCellStyle style = PythonToolUtils.createBodyStyle(workbook, font, IndexedColors.WHITE.index);
                HSSFCellStyle style1 = PythonToolUtils.createBodyStyle(workbook, font, IndexedColors.RED.index);
                HSSFCellStyle style2 = PythonToolUtils.createBodyStyle(workbook, font, IndexedColors.PINK.index);
                HSSFCellStyle style3 = PythonToolUtils.createBodyStyle(workbook, font, IndexedColors.LIGHT_GREEN.index);
                int[] headCols = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
                // Widths are in characters; each is multiplied by 256 below because POI column
                // widths use units of 1/256 of a character.
                int[] headColsWidth = new int[]{10, 10, 20, 20, 10, 10, 25, 10, 10, 10, 20, 20, 10, 10, 25};
                // Headers mirror the row layout: first-dump fields, the comparison column, then
                // second-dump fields in the same order.
                String[] headLines = new String[]{"路由协议", "协议类型", "路由前缀", "下一跳", "cost", "metric", "出接口", "比对", "路由协议", "协议类型", "路由前缀", "下一跳", "cost", "metric", "出接口"};
                HSSFRow row = PythonToolUtils.getOrCreateRow(sheet, 0);
                List<String[]> contentList = contentMap.get(sheetName);
                // The seven first-dump headers are green; the comparison and second-dump headers
                // (7-14) are orange.
                for (int i = 0; i < 7; i++) {
                    sheet.setColumnWidth((short) headCols[i], (short) (headColsWidth[i] * 256));
                    HSSFCell col0 = row.createCell((short) headCols[i]);
                    col0.setCellStyle(greenHead);
                    PythonToolUtils.setCellValue(col0, headLines[i]);
                }
                for (int i = 7; i < 15; i++) {
                    sheet.setColumnWidth((short) headCols[i], (short) (headColsWidth[i] * 256));
                    HSSFCell col0 = row.createCell((short) headCols[i]);
                    col0.setCellStyle(orangeHead);
                    PythonToolUtils.setCellValue(col0, headLines[i]);
                }
                // Data rows start directly below the header row.
                int rowNum = 1;
                //完全匹配，差异，未匹配，新增

                for (String[] content : contentList) {
                    row = PythonToolUtils.getOrCreateRow(sheet, rowNum++);
                    // Each row carries one tag, so exactly one of these blocks runs. The
                    // difference tag also carries digit codes, which is why it is tested with
                    // contains rather than equals.
                    if (Objects.equals(content[7], "未匹配")) {
                        for (short i = 0; i < 8; i++) {
                            HSSFCell col0 = row.createCell(i);
                            col0.setCellStyle(style1);
                            PythonToolUtils.setCellValue(col0, content[i]);
                        }
                    }
                    if (StringUtils.contains(content[7], "差异")) {
                        for (short i = 0; i < 7; i++) {
                            HSSFCell col0 = row.createCell(i);
                            col0.setCellStyle(style);
                            PythonToolUtils.setCellValue(col0, content[i]);
                        }
                        // The tag cell shows only "差异" without the digit codes; the codes appear
                        // only as red fields on the second-dump side.
                        HSSFCell col0 = row.createCell(7);
                        col0.setCellStyle(style2);
                        PythonToolUtils.setCellValue(col0, "差异");
                        // Each second-dump cell starts white and turns red when its field's digit
                        // is in the tag. Column 10 (prefix) never turns red because paired
                        // prefixes are equal.
                        col0 = row.createCell(8);
                        col0.setCellStyle(style);
                        if (StringUtils.contains(content[7], "1")) {
                            col0.setCellStyle(style1);
                        }
                        PythonToolUtils.setCellValue(col0, content[8]);
                        col0 = row.createCell(9);
                        col0.setCellStyle(style);
                        if (StringUtils.contains(content[7], "2")) {
                            col0.setCellStyle(style1);
                        }
                        PythonToolUtils.setCellValue(col0, content[9]);
                        col0 = row.createCell(10);
                        col0.setCellStyle(style);
                        PythonToolUtils.setCellValue(col0, content[10]);
                        col0 = row.createCell(11);
                        col0.setCellStyle(style);
                        if (StringUtils.contains(content[7], "4")) {
                            col0.setCellStyle(style1);
                        }
                        PythonToolUtils.setCellValue(col0, content[11]);
                        col0 = row.createCell(12);
                        col0.setCellStyle(style);
                        if (StringUtils.contains(content[7], "5")) {
                            col0.setCellStyle(style1);
                        }
                        PythonToolUtils.setCellValue(col0, content[12]);
                        col0 = row.createCell(13);
                        col0.setCellStyle(style);
                        if (StringUtils.contains(content[7], "6")) {
                            col0.setCellStyle(style1);
                        }
                        PythonToolUtils.setCellValue(col0, content[13]);
                        col0 = row.createCell(14);
                        col0.setCellStyle(style);
                        if (StringUtils.contains(content[7], "7")) {
                            col0.setCellStyle(style1);
                        }
                        PythonToolUtils.setCellValue(col0, content[14]);
                    }
                    // An exact match writes all 15 cells in white, including the tag.
                    if (Objects.equals(content[7], "完全匹配")) {
                        for (short i = 0; i < content.length; i++) {
                            HSSFCell col0 = row.createCell(i);
                            col0.setCellStyle(style);
                            PythonToolUtils.setCellValue(col0, content[i]);
                        }
                    }

                    // Added rows write only columns 7-14 in green, leaving the first-dump columns
                    // empty.
                    if (Objects.equals(content[7], "新增")) {
                        for (int i = 7; i < content.length; i++) {
                            HSSFCell col0 = row.createCell((short) i);
                            col0.setCellStyle(style3);
                            PythonToolUtils.setCellValue(col0, content[i]);
                        }
                    }

                }
            }
            // 保存数据到excel
            workbook.write(outputStream);
        }
    }

}
