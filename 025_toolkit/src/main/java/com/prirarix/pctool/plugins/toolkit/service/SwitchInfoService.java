/*
 * Turns a saved text capture of a switch CLI session into a multi-sheet .xls workbook. The capture
 * holds a running configuration plus the output of several show commands, with CRLF line endings
 * and '#' ending each prompt. collect cuts each command's output out of the text with regexes that
 * start after the command echo and stop at the next '#'. It parses those sections into String
 * arrays, runs the route section through TextFSM inside a Jython interpreter, and then joins
 * everything onto one 24-column row per interface block before handing all lists to buildExcel.
 * The find* helpers each read a single interface block, and findIpAddressMask relies on
 * calculateNetworkSegment and dataHandle to turn a dotted mask into a prefix length.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.plugins.toolkit.util.PythonToolUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.python.core.PyList;
import org.python.util.PythonInterpreter;

/**
 * Every member is static and there are no mutable fields, so separate calls share nothing except
 * the template files that the embedded Python script writes into the interpreter's working
 * directory.
 */
public class SwitchInfoService {
    // 生成TextFSM模板文件的脚本
    private static final String model = "temp = '''Value Protocol (\\S+)\n" +
            "Value Type (\\S\\S)\n" +
            "Value Prefix (\\S+)\n" +
            "Value List Gateway (\\S+)\n" +
            "Value List Distance (\\d+)\n" +
            "Value List Metric (\\d+)\n" +
            "Value List Interface (\\S+ \\S+)\n\n" +

            "Start\n"+
            "  ^\\S+ (\\S+|\\s+)\\s+\\S+ -> Continue.Record\n"+
            "  ^${Protocol} (${Type}|\\s+)\\s+${Prefix}\\s+\\[${Distance}/${Metric}\\] via ${Gateway},( \\S+,\\S+,| \\S+,|) ${Interface}\n"+
            "  ^\\s+\\[${Distance}/${Metric}\\] via ${Gateway},( \\S+,\\S+,| \\S+,|) ${Interface}\n"+
            "  ^${Protocol} (${Type}|\\s+)\\s+${Prefix}\\s+\\[${Distance}/${Metric}\\] via ${Gateway}\n" +
            "  ^${Protocol}\\s+${Prefix} is directly connected, ${Interface}\n" +
            "\n'''\n" +

            "with open('./prirarix_os_show_ip_route.template', 'w') as fp:\n" +
            "    fp.write(temp)\n" +

            "temp1 = '''Value Ap (\\S+)\n"+
            "Value Product (\\S+)\n"+
            "Value Hard_m (\\d+\\.\\d+)\n"+
            "Value Soft_m (RGOS\\s\\S+,\\s+\\S+)\n"+
            "Value Serial_m (\\S+)\n"+
            "Value Mac_m (\\S+)\n"+
            "Value List Slot (\\d+)\n"+
            "Value List Hard (\\d+\\.\\d+)\n"+
            "Value List Soft (AP_RGOS\\s\\S+,\\s+\\S+)\n"+
            "Value List Serial (\\S+)\n"+
            "Value List Mac (\\S+)\n\n"+


            "Start\n"+
            " ^AP\\(\\S+\\)'s version: -> Continue.Record\n"+
            " ^AP\\(${Ap}\\)'s version:\n"+
            " ^  Hardware version    : ${Hard_m}\n"+
            " ^  Software version    : \\S+${Soft_m}\n"+
            " ^  Serial number       : ${Serial_m}\n"+
            " ^  MAC address         : ${Mac_m}\n"+
            " ^  Product ID          : ${Product}" +

            "# This is a sample Python script.\n\n"+

            "# Press Shift+F10 to execute it or replace it with your code.\n"+
            "# Press Double Shift to search everywhere for classes, files, tool windows, actions, and settings.\n\n\n"+


            "def print_hi(name):\n"+
            "    # Use a breakpoint in the code line below to debug your script.\n"+
            "    print(f'Hi, {name}')  # Press Ctrl+F8 to toggle the breakpoint.\n\n\n"+


            "# Press the green button in the gutter to run the script.\n" +
            "if __name__ == '__main__':\n"+
            "    print_hi('PyCharm')\n\n"+

            "# See PyCharm help at https://www.jetbrains.com/help/pycharm/\n\n"+

            " ^    Slot ${Slot}\n"+
            " ^      Hardware version    : ${Hard}\n"+
            " ^      Software version    : ${Soft}\n"+
            " ^      Serial number       : ${Serial}\n"+
            " ^      MAC address         : ${Mac}\n"+
            "'''\n"+

            "temp2 = '''Value Ap (\\S+)\n"+
            "Value List Slot (\\d+)\n"+
            "Value List Speed (\\S+)\n\n\n"+


            "Start\n"+
            " ^AP\\(\\S+\\)'s information -> Continue.Record\n"+
            " ^AP\\(${Ap}\\)'s information\n"+
            " ^.*?\\s.*?\\s+${Slot}.*up\\s+Full\\s+${Speed}\n"+
            "\n\n'''\n"+

            "with open('./prirarix_os_show_ap_summ_slot.template', 'w') as fp:\n"+
            "    fp.write(temp1)\n"+

            "with open('./prirarix_os_show_ap_summ_slot_int.template', 'w') as fp:\n"+
            "    fp.write(temp2)";

    /**
     * 交换机show run转excel
     * @param file 用户选择的文件
     * @return java.lang.String
     */
     public static String collect(String file) throws IOException {
        // 读取show running内容
         final Path path = Paths.get(file);
         // The whole capture is read into memory at once, so the file has to fit in the heap.
         final byte[] bytes = Files.readAllBytes(path);
         // Decoded as UTF-8. Nearly every pattern below requires "\r\n" line endings, so a capture
         // saved with bare LF endings yields empty sections and almost no rows.
         final String text = new String(bytes, "utf-8");
         // The host name becomes both the workbook file name and the name of the first sheet.
         final String hostName = findHostName(text);
         // When the path has no parent directory, getParentFile returns null and new File(null,
         // name) resolves the workbook against the current working directory.
         final File parentFile = new File(file).getParentFile();
         final String xls = hostName + ".xls";
         // The workbook goes next to the input file; Files.newOutputStream in buildExcel creates
         // or truncates it, so an existing file with the same name is overwritten.
         final File xlsFile = new File(parentFile, xls);

         // 找出所有接口配置信息
         final List<String> allInterfaceList = findAllInterface(text);

         // 找出show mac-address-table详细信息
         final Pattern pattern2 = Pattern.compile("(?<=show mac-address-table)\\r\\n(.*?)#", Pattern.DOTALL);
         // The lookbehind keeps the command text out of the match, and the lazy DOTALL body stops
         // at the first '#', which is taken to be the next prompt. group() therefore starts with
         // the CRLF after the echo and ends with the '#'. A '#' inside the output would cut the
         // section short.
         final Matcher matcher2 = pattern2.matcher(text);
         // An empty default means that when the command is missing from the capture, the row
         // pattern below simply finds nothing and the list stays empty.
         String showMacTableStr = "";
         if(matcher2.find()){
             // Only the first occurrence of the command in the capture is used.
             showMacTableStr = matcher2.group();
         }
         // 找出show ip int brief信息
         final Pattern pattern14 = Pattern.compile("(?<=show ip int brief)\\r\\n(.*?)#", Pattern.DOTALL);
         // Same section cut for the brief IP interface listing, whose status column is read below.
         final Matcher matcher14 = pattern14.matcher(text);
         String showMacBriefStr = "";
         if(matcher14.find()){
             showMacBriefStr = matcher14.group();
         }
         final Pattern pattern10 = Pattern.compile("([GTALVM]\\w+ .*?\\s).*(up|down|administratively)");
         final Matcher matcher10 = pattern10.matcher(showMacBriefStr);
         final List<String[]> showIpBriefList = new ArrayList<>();
         while (matcher10.find()){
             // [0] is the interface name, trimmed later when compared with column 1, and [1] is
             // the status that goes into column 16.
             final String[] strings = new String[2];
             strings[0]= matcher10.group(1);
             strings[1]= matcher10.group(2);
             showIpBriefList.add(strings);
         }

         // Cuts the interface status table, which supplies status, VLAN, duplex, speed and media
         // for columns 16 to 20.
         final Pattern pattern16 = Pattern.compile("(?<=show int status)\\r\\n(.*?)#", Pattern.DOTALL);
         final Matcher matcher16 = pattern16.matcher(text);
         String showStatusStr = "";
         if(matcher16.find()){
             showStatusStr = matcher16.group();
         }
         // The name is a word, a space, a run of digits and exactly five more characters.
         // "GigabitEthernet 1/0/1   up   10  Full  1000  copper" captures "GigabitEthernet 1/0/1 "
         // with one trailing space, then the status, an optional lowercase VLAN or "routed", and
         // three word columns.
         final Pattern pattern17 = Pattern.compile("(\\w+\\s[0-9]+.....)\\s+([ud][po][w]?[n]?)\\s+([0-9a-z]+)?\\s+(\\w+)\\s+(\\w+)\\s+(\\w+)");
         final Matcher matcher17 = pattern17.matcher(showStatusStr);
         final List<String[]> showStatusList = new ArrayList<>();
         while (matcher17.find()){
             // [0] name, [1] status, [2] VLAN or "routed", [3] duplex, [4] speed, [5] media,
             // copied in this order into columns 16 to 20.
             final String[] strings = new String[6];
             strings[0] = matcher17.group(1);
             strings[1] = matcher17.group(2);
             strings[2] = matcher17.group(3);
             strings[3] = matcher17.group(4);
             strings[4] = matcher17.group(5);
             strings[5] = matcher17.group(6);
             showStatusList.add(strings);
         }

         // For example, "10  0011.2233.4455  DYNAMIC  GigabitEthernet 0/1" gives ["10",
         // "0011.2233.4455", "GigabitEthernet 0/1"]. The type column is matched but not kept.
         final Pattern pattern3 = Pattern.compile("(\\d+)\\s+([a-f0-9]{4}\\.[a-z0-9]{4}\\.[a-z0-9]{4})\\s+\\w+\\s+(\\w+\\s\\d+\\d??\\/?\\d?\\/?\\d?\\d?)");
         final Matcher matcher3 = pattern3.matcher(showMacTableStr);
         final List<String[]> showMacTableList = new ArrayList<>();
         while (matcher3.find()){
             // [0] VLAN, [1] MAC, [2] interface. The same arrays feed both column 22 and the MAC
             // sheet.
             final String[] strings = new String[3];
             strings[0] = matcher3.group(1);
             strings[1] = matcher3.group(2);
             strings[2] = matcher3.group(3);
             showMacTableList.add(strings);
         }

         // 找出所有ARP表信息
         final Pattern pattern4 = Pattern.compile("(?<=show arp detail)\\r\\n(.*?)#", Pattern.DOTALL);
         // ARP detail section, parsed into IP, MAC and interface below.
         final Matcher matcher4 = pattern4.matcher(text);
         String showArpDetailStr = "";
         if(matcher4.find()){
             showArpDetailStr = matcher4.group();
         }

         // The interface group needs a capitalised letter run followed by a space or digit, and
         // ends at the next whitespace. "VLAN 10 " gives "VLAN 10", and the abbreviated "Gi0/1 "
         // gives "Gi0/1", which the interface loop expands before comparing.
         final Pattern pattern5 = Pattern.compile("(\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4})\\s*([a-z0-9]{4}\\.[a-z0-9]{4}\\.[a-z0-9]{4})\\s [SDO]\\w+\\s+[-0-9]+\\s+([VGTA][a-zA-Z]+[\\s|\\d].*?)\\s");
         final Matcher matcher5 = pattern5.matcher(showArpDetailStr);
         final List<String[]> showArpDetailList = new ArrayList<>();
         while (matcher5.find()){
             // Rows are [IP, MAC, interface]. The ARP sheet writes them under the headers IP, MAC
             // and Vlan.
             final String[] strings = new String[3];
             strings[0] = matcher5.group(1);
             strings[1] = matcher5.group(2);
             strings[2] = matcher5.group(3);
             showArpDetailList.add(strings);
         }
         // 提取ospf邻居
         final Pattern pattern6 = Pattern.compile("(?<=show ip ospf neighbor).*?\\r\\n(.*?)[#]", Pattern.DOTALL);
         // The lazy .*? before the first CRLF skips whatever follows the command on its echo line,
         // so the body begins on the next line.
         final Matcher matcher6 = pattern6.matcher(text);
         String ospfNeigStr = "";
         if(matcher6.find()){
             ospfNeigStr = matcher6.group();
         }
         // Captures neighbour ID, a one-digit priority that is skipped, the state word (only
         // "Full" out of "Full/BDR"), the next dotted address, and the rest of the line as the
         // interface. The interface text may keep trailing spaces, which the trimmed comparison
         // removes.
         final Pattern pattern7 = Pattern.compile("(\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4})\\s+\\d\\s+(\\w+).+?(\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}\\.\\d{1,4})\\s+(\\w+.+)");

         final Matcher matcher7 = pattern7.matcher(ospfNeigStr);
         final List<String[]> ospfNeigList = new ArrayList<>();
         while (matcher7.find()){
             // Rows are [neighbour ID, state, address, interface]. Column 6 gets
             // "id,state,address" for each neighbour whose interface equals the row's name.
             final String[] strings = new String[4];
             strings[0] = matcher7.group(1);
             strings[1] = matcher7.group(2);
             strings[2] = matcher7.group(3);
             strings[3] = matcher7.group(4);
             ospfNeigList.add(strings);
         }
         //交换机switchport
         final Pattern pattern8 = Pattern.compile("(?<=show int switchport).*?\\r\\n(.*?)[#]", Pattern.DOTALL);
         // Switchport table section; it decides ACCESS/TRUNK and the allowed VLAN list.
         final Matcher matcher8 = pattern8.matcher(text);
         String switchportStr = "";
         if(matcher8.find()){
             switchportStr = matcher8.group();
         }
         // A row starts right after a CRLF with a name beginning F/T/A/G, then an enabled/disabled
         // word, a mode word starting A or T, and, after the last word starting D or E, a VLAN
         // list. Because that list's character class includes \s, it can run onto following lines,
         // which is why newlines are later turned into commas.
         final Pattern pattern9 = Pattern.compile("(?<=\\r\\n)([FTAG]\\w+\\s.*?)\\s+[ed]\\w+\\s+([AT]\\w+).*[DE]\\w+\\s+([0-9\\,\\-\\s]{1,}|ALL)");
         final Matcher matcher9 = pattern9.matcher(switchportStr);
         final List<String[]> switchPortList = new ArrayList<>();
         while (matcher9.find()){
             final String[] strings = new String[3];
             strings[0] = matcher9.group(1);
             strings[1] = matcher9.group(2);
             strings[2] = matcher9.group(3);
             switchPortList.add(strings);
         }

         //show version
         final Pattern pattern11 = Pattern.compile("(?<=show version).*?\\r\\n(.*?)[#]", Pattern.DOTALL);
         // Version section, read as "key : value" lines.
         final Matcher matcher11 = pattern11.matcher(text);
         String showVersionStr = "";
         if(matcher11.find()){
             showVersionStr = matcher11.group();
         }
         // Without DOTALL, '.' stops at line terminators, so each match is one line. Group 1 is
         // the text before " :" and group 2 keeps the leading space of the value; both end up side
         // by side under the interface table.
         final Pattern pattern12 = Pattern.compile("(.*?)\\s:(\\s.*)\\r\\n");
         final Matcher matcher12 = pattern12.matcher(showVersionStr);
         final List<String[]> showVersionList = new ArrayList<>();
         while (matcher12.find()){
             final String[] strings = new String[2];
             strings[0] = matcher12.group(1);
             strings[1] = matcher12.group(2);
             showVersionList.add(strings);
         }

         //提取show ip route内容
         final Pattern pattern13 = Pattern.compile("(?<=show ip route).*?\\r\\n(.*?)[#]", Pattern.DOTALL);
         // The raw route section is parsed by TextFSM rather than by a Java regex.
         final Matcher matcher13 = pattern13.matcher(text);
         String ipRouteStr = "";
         if(matcher13.find()){
             ipRouteStr = matcher13.group();
         }
         //找出监听端口
         final Pattern pattern15 = Pattern.compile("monitor session\\s\\d+?\\sdestination interface\\s(\\S+\\s[\\d|\\/]+)\\s");
         final Matcher matcher15 = pattern15.matcher(text);
         List<String> monitorPortList = new ArrayList<>();
         while (matcher15.find()){
             monitorPortList.add(matcher15.group(1));
         }

         final Pattern pattern19 = Pattern.compile("(?<=show switch virtual link port).*?\\r\\n(.*?)[#]", Pattern.DOTALL);
         // Virtual-link port section; the ports found in it are typed "VSL_PORT".
         final Matcher matcher19 = pattern19.matcher(text);
         String vslPortStr = "";
         if(matcher19.find()){
             vslPortStr = matcher19.group();
         }
         // Matches a line that starts with a token ending in "net" followed by a slot/port number,
         // such as "TenGigabitEthernet 1/0/49 ".
         final Pattern pattern20 = Pattern.compile("(?<=\\r\\n)(\\S+net\\s[\\d/]+)\\s");
         final Matcher matcher20 = pattern20.matcher(vslPortStr);
         List<String> vslPortList = new ArrayList<>();
         while (matcher20.find()){
             // group() rather than group(1), so each entry keeps its trailing whitespace
             // character; the comparison trims it.
             vslPortList.add(matcher20.group());
         }

         // The lookbehind requires the command to be followed directly by CRLF, so the detail
         // variant of the command (which has " detail" there) is not picked up here. The first
         // lazy line, the table header, is skipped.
         final Pattern pattern21 = Pattern.compile("(?<=show lldp neighbors\\r\\n).*?\\r\\n(.*?)#", Pattern.DOTALL);
         final Matcher matcher21 = pattern21.matcher(text);
         String lldpNeigborStr = "";
         if(matcher21.find()){
             lldpNeigborStr = matcher21.group();
         }
         // Each match begins after a line break. Group 1 is the first token, and groups 2 and 3
         // are the shortest runs that end before two whitespace characters. DOTALL lets a match
         // cross a line end.
         final Pattern pattern22 = Pattern.compile("(?<=\\r\\n)(\\S+)\\s+(.*?)\\s+(.*?)\\s{2}",Pattern.DOTALL);
         final Matcher matcher22 = pattern22.matcher(lldpNeigborStr);
         final List<String[]> lldpNeigborList = new ArrayList<>();
         while (matcher22.find()){
             // Group 1 is the key compared with column 1, while groups 2 and 3 fill columns 8 and
             // 9.
             final String[] strings = new String[3];
             strings[0] = matcher22.group(1);
             strings[1] = matcher22.group(2);
             strings[2] = matcher22.group(3);
             lldpNeigborList.add(strings);
         }

         final Pattern pattern23 = Pattern.compile("(?<=show lldp neighbors detail).*?\\r\\n(.*?)[#]", Pattern.DOTALL);
         // Detailed LLDP section, used only for the neighbour management address.
         final Matcher matcher23 = pattern23.matcher(text);
         String neigborDetailStr = "";
         if(matcher23.find()){
             neigborDetailStr = matcher23.group();
         }
         // Per neighbour block: the local port in brackets, the system name (may be empty through
         // the "|" alternative), the value after the colon on the line following "ipv4", and the
         // Port ID.
         final Pattern pattern24 = Pattern.compile("LLDP neighbor-information of port \\[(.*?)]\\r\\n.*?System name\\s+:\\s(\\S+|).*?ipv4\\r\\s+.*?:\\s(.*?|)\\r\\n.*?Port ID\\s+: (.*?|)\\r\\n",Pattern.DOTALL);
         final Matcher matcher24 = pattern24.matcher(neigborDetailStr);
         final List<String[]> neigborDetailList = new ArrayList<>();
         while (matcher24.find()){
             // Rows are [local port, system name, address, port ID]; only [2] is used, for column
             // 10.
             final String[] strings = new String[4];
             strings[0] = matcher24.group(1);
             strings[1] = matcher24.group(2);
             strings[2] = matcher24.group(3);
             strings[3] = matcher24.group(4);
             neigborDetailList.add(strings);
         }

         final Pattern pattern25 = Pattern.compile("(?<=show logging).*?\\r\\n(.*?)#", Pattern.DOTALL);
         // Log section, written line by line to the log sheet.
         final Matcher matcher25 = pattern25.matcher(text);
         String showLogStr = "";
         if(matcher25.find()){
             showLogStr = matcher25.group();
         }

         final Pattern pattern26 = Pattern.compile("(?<=show run).*?\\r\\n(.*?)\\r\\nend\\r\\n",Pattern.DOTALL);
         // The lookbehind matches "show run" as a prefix, so "show running-config" is also found
         // because the rest of its echo line is skipped. The section ends at the first line that
         // is exactly "end", so a configuration without that line leaves it empty.
         final Matcher matcher26 = pattern26.matcher(text);
         String showRunStr = "";
         if(matcher26.find()){
             showRunStr = matcher26.group();
         }

         final Pattern pattern27 = Pattern.compile("((?<=\\r\\n)(vlan \\d+)\\r\\n.*?)!\\r\\n",Pattern.DOTALL);
         // Scans the whole capture, not just the configuration. Group 1 is the block from "vlan N"
         // up to "!\r\n" and group 2 is "vlan N"; for example, "vlan 10\r\n supervlan\r\n subvlan
         // 11-12\r\n!\r\n" gives that block and "vlan 10".
         final Matcher matcher27 = pattern27.matcher(text);
         final List<String[]> vlanList = new ArrayList<>();
         while (matcher27.find()){
             final String[] strings = new String[2];
             strings[0] = matcher27.group(1);
             strings[1] = matcher27.group(2);
             vlanList.add(strings);
         }

         final Pattern pattern28 = Pattern.compile("((?<=\\r\\n)interface (.*?)\\r\\n.*?)!\\r\\n",Pattern.DOTALL);
         // [0] is the interface block and [1] its untrimmed name. These pairs decide web-auth and
         // dot1x in column 7.
         final Matcher matcher28 = pattern28.matcher(text);
         final List<String[]> interfaceList = new ArrayList<>();
         while (matcher28.find()){
             final String[] strings = new String[2];
             strings[0] = matcher28.group(1);
             strings[1] = matcher28.group(2);
             interfaceList.add(strings);
         }

         final Pattern pattern29 = Pattern.compile("direct-vlan\\s([\\d\\-,]+)\\r\\n",Pattern.DOTALL);
         // Collects each direct-vlan list, for example "10,20-22". These lists are expanded into
         // single VLAN numbers inside the interface loop.
         final Matcher matcher29 = pattern29.matcher(text);
         final List<String> direcVlanList = new ArrayList<>();
         while (matcher29.find()){
             direcVlanList.add(matcher29.group(1));
         }

         final Pattern pattern30 = Pattern.compile("(?<=!\\r\\n)(ip dhcp pool\\s\\S+\\r\\n.*?default-router\\s([\\d.]+))",Pattern.DOTALL);
         // A pool only matches when its block starts right after "!\r\n". Group 1 runs from "ip
         // dhcp pool" to the default-router address, and group 2 is that address, compared with
         // the interface IP.
         final Matcher matcher30 = pattern30.matcher(text);
         final List<String[]> dhcpList = new ArrayList<>();
         while (matcher30.find()){
             final String[] strings = new String[2];
             strings[0] = matcher30.group(1);
             strings[1] = matcher30.group(2);
             dhcpList.add(strings);
         }

         // The script in model builds three TextFSM templates as Python strings and writes them to
         // files relative to the interpreter's working directory. Only the route template is read
         // back. Its seven Value lines (Protocol, Type, Prefix, Gateway, Distance, Metric,
         // Interface) fix the column order of every parsed route row.
         PythonInterpreter pythonInterpreter = PythonToolUtils.setJython(model);

         // Binds the route text to a Python variable so the script below can parse it.
         pythonInterpreter.set("show_ip_route_str",ipRouteStr);

         // This exec needs the route template file written by the model script and the name
         // TextFSM resolvable in the interpreter. ParseText returns one list per record, with
         // values in template declaration order.
         pythonInterpreter.exec("with open('prirarix_os_show_ip_route.template', 'r') as f:\n"+
                 "                    fsm = TextFSM(f)\n"+
                 "                    show_ip_route = fsm.ParseText(show_ip_route_str)");

         final List<String[]> ipRouteList = new ArrayList<>();

         // Unchecked conversion of the Python list of records into Java lists of PyList, one per
         // route.
         final List<PyList> ipRoutePyList = (List<PyList>)pythonInterpreter.get("show_ip_route").__tojava__(List.class);
         for (PyList pyList : ipRoutePyList) {
             // Seven slots, one per template value: 0 Protocol, 1 Type, 2 Prefix, 3 Gateway, 4
             // Distance, 5 Metric, 6 Interface.
             final String[] strings = new String[7];
             for (int i = 0; i < pyList.size(); i++) {
                 // "Value List" fields arrive as nested lists and are joined with newlines. The
                 // join starts from "", so the first element adds a leading newline, which trim
                 // removes: gateways [a, b] become "\na\nb" and then "a\nb".
                 if (pyList.get(i) instanceof PyList) {
                     final PyList o1 = (PyList)pyList.get(i);
                     String o = "";
                     for (Object o2 : o1) {
                         o = String.join("\n", o, o2.toString());
                     }
                     strings[i] = o.trim();
                 }else {
                     // Single-valued fields are stored as their string form.
                     strings[i] = pyList.get(i).toString();
                 }

             }
             ipRouteList.add(strings);
         }

         // One 24-column array per interface block, written in order as the body of the first
         // sheet.
         final List<String[]>  hostNameList = new ArrayList<>();
         // [0]本端设备 [1]本端接口 [2]本端ip地址 [3]子网掩码 [4]接口类型 [5]VLAN信息 [6]ospf邻居 [7]认证 [8]对端设备 [9]对端接口 [10]对端ip
         // [11]子网掩码 [12]vlan_id [13]地址获取方式 [14]地址池 [15]接口配置 [16]端口状态 [17]vlan [18]双工 [19]速率 [20]介质 [21] arp条目信息 [22] mac条目信息 [23] 路由信息

         for (String allInterface : allInterfaceList) {
             // Each block found by findAllInterface becomes exactly one row. Column 1, the
             // interface name, is the key that every lookup below compares against.
             final String[] strings = new String[24];
             // [0]本端设备 [1]本端接口 [2]本端ip地址 [3]子网掩码 [4]接口类型 [5]VLAN信息 [6]ospf邻居 [7]认证 [8]对端设备 [9]对端接口 [10]对端ip
             // [11]子网掩码 [12]vlan_id [13]地址获取方式 [14]地址池 [15]接口配置 [16]端口状态 [17]vlan [18]双工 [19]速率 [20]介质 [21]arp [22] mac [23]路由条目
             strings[1] = findIndex(allInterface);
             // Secondary addresses are kept as newline-separated lists, with addresses and prefix
             // lengths in the same order.
             final String[] ipAddressMask = findIpAddressMask(allInterface);
             strings[2] = ipAddressMask[0];
             strings[3] = ipAddressMask[1];
             // Column 4 starts as "trunk", the access VLAN or empty. Each later matching rule
             // overwrites it, so the last rule that applies sets the final interface type.
             strings[4] = findVlanId(allInterface);
             // Column 5 starts as the VRF name and may be replaced by trunk, access or sub-VLAN
             // data below.
             strings[5] = findVrf(allInterface);
             strings[15] = findRemark(allInterface);

             // When several status rows share the name, the last one wins. A "routed" VLAN column
             // marks a layer-3 port and sets the type to ROUTE.
             for (String[] showStatus : showStatusList) {
                 if (showStatus[0].trim().equals(strings[1].trim())){
                     strings[16] = showStatus[1];
                     strings[17] = showStatus[2];
                     strings[18] = showStatus[3];
                     strings[19] = showStatus[4];
                     strings[20] = showStatus[5];
                     if (Objects.equals(showStatus[2], "routed")) {
                         strings[4] = "ROUTE";
                     }
                 }
             }
             // Runs after the status loop, so the brief listing's status replaces the one taken
             // from the status table.
             for (String[] showIpBrief : showIpBriefList) {
                 if(showIpBrief[0].trim().equals(strings[1].trim())){
                     strings[16] = showIpBrief[1];
                 }
             }
             //提取arp条目信息
             strings[21] = "";
             for (String[] showArpDetail : showArpDetailList) {
                 // Expands abbreviations, so "Gi0/1" becomes "GigabitEthernet 0/1" and "Te1/0/1"
                 // becomes "TenGigabitEthernet 1/0/1", matching the full names used in the
                 // configuration.
                 final String replace = showArpDetail[2].replace("Ag", "AggregatePort ").replace("Gi", "GigabitEthernet ").replace("Te", "TenGigabitEthernet ").replace("Vl", "VLAN ");
                 if (Objects.equals(replace.trim(), strings[1].trim())){
                     // Entries are appended as "ip,mac" lines. Trim drops the newline String.join
                     // puts before the first entry: "" plus "a,b" gives "\na,b", which becomes
                     // "a,b", and the next entry gives "a,b\nc,d".
                     strings[21] = String.join("\n", strings[21], showArpDetail[0] + "," + showArpDetail[1]).trim();
                 }
             }
             // 32767 characters is the most text an Excel cell can hold, so long lists are cut to
             // that length before they reach the workbook.
             if (strings[21].length() > 32767) {
                 strings[21] = strings[21].substring(0, 32767);
             }
             //提取mac条目信息
             strings[22] = "";
             // The MAC table already uses full interface names, so no expansion is applied before
             // comparing.
             for (String[] showMacTable : showMacTableList) {
                 if (showMacTable[2].trim().equals(strings[1].trim())) {
                     strings[22] = String.join("\n", strings[22], showMacTable[0] + "," + showMacTable[1]).trim();
                 }
             }
             if (strings[22].length() > 32767) {
                 strings[22] = strings[22].substring(0, 32767);
             }

             // Column 6 starts empty so that the join and trim below build a clean newline list.
             strings[6]="";
             for (String[] ospNeig : ospfNeigList) {
                 if (Objects.equals(ospNeig[3].trim(), strings[1].trim())) {
                     strings[6] = String.join("\n", strings[6], ospNeig[0] + "," + ospNeig[1] + ","+ ospNeig[2]).trim();
                 }
             }
             if (strings[6].length() > 32767) {
                 strings[6] = strings[6].substring(0, 32767);
             }
             // TRUNK sets the type and puts the allowed VLAN list into column 5, with line breaks
             // turned into commas and spaces removed. ACCESS only sets the type; its VLAN comes
             // from the status table next.
             for (String[] switchPort : switchPortList) {
                 if (switchPort[0].trim().equals(strings[1].trim())) {
                     if (Objects.equals(switchPort[1], "TRUNK")) {
                         strings[4] = switchPort[1];
                         strings[5] = switchPort[2].trim().replace("\n", ",").replace(" ", "");
                     }
                     if (Objects.equals(switchPort[1], "ACCESS")) {
                         strings[4] = switchPort[1];
                     }
                 }
             }
             //ACCESS口的VLAN信息取端口状态中的vlan
             if (Objects.equals(strings[4], "ACCESS")){
                 // Column 17 is the VLAN taken from the status table; it stays null when no status
                 // row matched this interface.
                 strings[5] = strings[17];
             }

             // The checks from here on run in a fixed order, and each later match overwrites
             // column 4. A port-group member becomes AggregatePort, and then a name containing
             // VLAN, Loopback or Mgmt, a monitor destination, a virtual-link port or a super VLAN
             // replaces that.
             if (StringUtils.isNotBlank(strings[15])&&StringUtils.contains(strings[15],"port-group ")){
                 strings[4] = "AggregatePort";
             }
             if (StringUtils.contains(strings[1],"VLAN")){
                 strings[4] = "SVI";
             }
             if (StringUtils.contains(strings[1],"Loopback")){
                 strings[4] = "Loopback";
             }
             if (StringUtils.contains(strings[1],"Mgmt")){
                 strings[4] = "Mgmt";
             }
             //如果是监听口直接修改端口类型
             for (String monitorPort : monitorPortList) {
                 // A name can only equal one monitor destination, so the loop stops at the first
                 // match.
                 if (monitorPort.trim().equals(strings[1].trim())){
                     strings[4] = "Monitor";
                     break;
                 }
             }

             for (String vslPort : vslPortList) {
                 if (vslPort.trim().equals((strings[1].trim()))){
                     strings[4] = "VSL_PORT";
                     break;
                 }
             }
             // "vlan 10" is turned into "VLAN 10" to compare with the interface name. Only VLAN
             // blocks that contain "supervlan" turn the row into Super_Svi.
             for (String[] vlan : vlanList) {
                 // 如果是vlan口且带super_vlan
                 if (vlan[1].replace("vlan","VLAN").equals((strings[1].trim())) && StringUtils.contains(vlan[0],"supervlan"))
                 {
                     strings[4] = "Super_Svi";
                     // group() rather than group(1), so column 5 keeps the keyword, for example
                     // "subvlan 11-12".
                     final Pattern compile = Pattern.compile("subvlan\\s([\\d,-]+)");
                     final Matcher matcher1 = compile.matcher(vlan[0]);
                     String subVlan = "";
                     if (matcher1.find()){
                         subVlan = matcher1.group();
                     }
                     strings[5] = subVlan;
                 }
             }

             for (String[] interface1 : interfaceList) {
                 // Compares the untrimmed name from the interface block with the trimmed column 1.
                 // When both web-auth and dot1x are configured, the combined value is stored.
                 if (Objects.equals(interface1[1], strings[1].trim())){
                if (StringUtils.contains(interface1[0],"web-auth enable") && StringUtils.contains(interface1[0],"dot1x port-control auto")) {
                    strings[7] = "Web_auth|dot1x";
                } else if (StringUtils.contains(interface1[0],"web-auth enable")) {
                    strings[7] = "Web_auth";
                } else if (StringUtils.contains(interface1[0],"dot1x port-control auto")) {
                    strings[7] = "dot1x_auth";
                }
                }
             }
             // Rebuilt for each interface from the same lists. "10,20-22" expands to 10, 20, 21
             // and 22, and a non-numeric range end throws NumberFormatException out of collect.
             List<String> numList = new ArrayList<>();
             for (String direcVlan : direcVlanList) {
                 String[] split = direcVlan.split(",");
                 for (String s : split) {
                     if (!StringUtils.contains(s,"-")) {
                         numList.add(s);
                     } else {
                         String[] split1 = s.split("-");
                         for (int v = Integer.parseInt(split1[0].trim()); v <= Integer.parseInt(split1[1].trim()); v++) {
                             numList.add(String.valueOf(v));
                         }
                     }
                 }
             }

             for (String s : numList) {
                 // Strips "VLAN " so "VLAN 20" compares as "20". A hit replaces any web-auth or
                 // dot1x value set just above.
                 if (Objects.equals(s, strings[1].trim().replace("VLAN ", ""))){
                     strings[7] = "direct_vlan";
                     break;
                 }
             }
             for (String[] dhcp : dhcpList) {
                 // Column 2 joins all addresses with newlines, so only an interface with a single
                 // address can equal a pool's default-router. The last matching pool wins.
                 if (Objects.equals(strings[2], dhcp[1])) {
                     strings[13] = "DHCP_LOCAL";
                     strings[14] = dhcp[0];
                 }
             }
             //提取路由信息
             strings[23] = "";
             // Only records with both a gateway and an interface are used. Each newline-separated
             // interface is compared exactly, without trim, and entries are added as "protocol
             // prefix   interface". The leading newline left here is removed when buildExcel trims
             // each cell.
             for (String[] ipRoute : ipRouteList) {
                 if (StringUtils.isNotBlank(ipRoute[6]) && StringUtils.isNotBlank(ipRoute[3])) {
                    String[] split = ipRoute[6].split("\n");
                     for (String s : split) {
                         if (Objects.equals(s, strings[1])) {
                             strings[23] = String.join("\n", strings[23], ipRoute[0] + "   " + ipRoute[2] + "   " + s);
                         }
                     }
                 }
             }
             for (String[] lldpNeigbor : lldpNeigborList) {
                 // When several LLDP rows match, the last one decides columns 8 and 9.
                 if (Objects.equals(lldpNeigbor[0].trim(), strings[1].trim())) {
                     // Column 8 takes the neighbor device field of the LLDP summary row (group 2), and
                     // column 9 takes group 3.
                     strings[8] = lldpNeigbor[1];
                     strings[9] = lldpNeigbor[2];
                 }
             }
             for (String[] neigborDetail : neigborDetailList) {
                 // Column 10 gets the management address of the last matching detail block.
                 if (neigborDetail[0].trim().equals(strings[1].trim())) {
                     strings[10] = neigborDetail[2];
                 }
             }
             // Columns that no rule set, such as 0, 11 and 12, stay null. Column 0 is later
             // covered by the merged host-name cell.
             hostNameList.add(strings);
         }

         final List<String[]> streamList = new ArrayList<>();
         // Copies each version pair into a new two-element array holding the same references.
         for (String[] showVersion : showVersionList) {
             final String[] strings = new String[2];
             strings[0] = showVersion[0];
             strings[1] = showVersion[1];
             streamList.add(strings);
         }

         // 写入excel
         buildExcel(xlsFile, hostName, hostNameList,streamList, ipRouteList, showMacTableList, showArpDetailList, showLogStr, showRunStr);
         // Only the file name is returned; the file itself sits in the input file's directory.
         return xls;
    }


    /**
     * Builds six sheets in a fixed order: interfaces, routes, MAC, ARP, log and running
     * configuration. Everything is written to the stream in one step at the end. The file is
     * created when the stream opens, so a failure before the write leaves an empty file, and
     * try-with-resources closes the stream either way.
     */
    public static void buildExcel(File excelFile, String hostName, List<String[]> hostNameList,
                                   List<String[]> streamList, List<String[]> ipRouteList, List<String[]> showMacTableList,
                                   List<String[]> showArpDetailList, String showLogStr, String showRunStr) throws IOException {
        // Opening the output first means an unwritable location fails before any workbook work is
        // done.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(excelFile.toPath()))) {
            // 创建工作簿
            final HSSFWorkbook workbook = new HSSFWorkbook();
            // 创建样式
            final HSSFFont defaultFont = PythonToolUtils.createDefaultFont(workbook);
            // One font is shared by both styles: green for header cells and white for body cells.
            final HSSFCellStyle headerStyle = PythonToolUtils.createHeaderStyle(workbook, defaultFont,
                    IndexedColors.LIGHT_GREEN.index);
            final HSSFCellStyle bodyStyle = PythonToolUtils.createBodyStyle(workbook, defaultFont, IndexedColors.WHITE.index);

            // 第1页
            final HSSFSheet sheetHost = workbook.createSheet(hostName);
            // The index and width arrays run in parallel with the headers. Widths are in
            // characters and are multiplied by 256 because POI measures column width in 1/256 of a
            // character.
            final int[] headerColIndexHost = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
                    15, 16, 17, 18, 19, 20, 21, 22, 23};
            final int[] headerColWidthHost = new int[]{15, 20, 14, 5, 15, 15, 20, 28, 15, 20, 14, 5, 15,
                    20, 32, 32, 50, 20, 20, 15, 15, 32, 32, 40};
            String[] headersHost = new String[]{"本端设备", "本端接口", "本端IP地址", "掩码", "接口类型", "vlan信息",
                                    "OSPF邻居", "接口认证", "对端设备", "对端接口", "对端IP地址", "掩码",
                                    "vlan_id", "地址获取方式", "地址池", "接口配置","端口状态","vlan","双工","速率","介质" ,"arp信息" ,"mac信息","路由信息"};
            HSSFRow rowHost = PythonToolUtils.getOrCreateRow(sheetHost, 0);
            for (int i = 0; i < headerColIndexHost.length; i++) {
                sheetHost.setColumnWidth((short) headerColIndexHost[i],
                        (short) headerColWidthHost[i] * 256);
                HSSFCell cell = rowHost.createCell((short) headerColIndexHost[i]);
                cell.setCellStyle(headerStyle);
                PythonToolUtils.setCellValue(cell, headersHost[i]);
            }
            int rowNumHost = 1;
            // Every interface row gets all 24 columns. StringUtils.trim keeps null as null, and it
            // also removes the leading newline left in the route column.
            for(int m = 0 ;m < hostNameList.size();m++){
                rowHost = PythonToolUtils.getOrCreateRow(sheetHost, rowNumHost++);
                for (short i = 0; i < 24; i++) {
                    HSSFCell cell = rowHost.createCell((short) i);
                    cell.setCellStyle(bodyStyle);
                    PythonToolUtils.setCellValue(cell, StringUtils.trim(hostNameList.get(m)[i]));
                }
            }
            // Column 0 of all interface rows is merged into one cell. The host name is then
            // written into its top cell (row 1) further down. POI 5 refuses a one-cell region.
            if (rowNumHost - 1 > 1) sheetHost.addMergedRegion(new CellRangeAddress(1,rowNumHost - 1,0,0));
            // Leaves two empty rows between the interface table and the version key/value rows.
            rowNumHost += 2;

            // Each version pair fills columns 0 and 1 of its own row under the gap.
            for (String[] strings : streamList) {
                rowHost = PythonToolUtils.getOrCreateRow(sheetHost, rowNumHost++);
                for (short i = 0; i < strings.length; i++) {
                    HSSFCell cell = rowHost.createCell((short) i);
                    cell.setCellStyle(bodyStyle);
                    PythonToolUtils.setCellValue(cell, strings[i]);
                }
            }
            // Row 1 is fetched again, and its column-0 cell is recreated to hold the host name at
            // the top of the merged column. With no interface rows, row 1 is still created just to
            // carry the name.
            rowHost = PythonToolUtils.getOrCreateRow(sheetHost, 1);
            HSSFCell cell = rowHost.createCell((short) 0);
            cell.setCellStyle(bodyStyle);
            PythonToolUtils.setCellValue(cell, hostName);


            //第2页
            final HSSFSheet sheetRoute = workbook.createSheet("路由表");
            final int[] headerColIndexRoute = new int[]{0, 1, 2, 3, 4, 5, 6};
            final int[] headerColWidthRoute = new int[]{15, 15, 30, 50, 10,10,50};
            String[] headersRoute = new String[]{"Protocol", "Type", "Prefix", "Gateway", "Distance", "Metric", "Interface"};
            HSSFRow rowRoute = PythonToolUtils.getOrCreateRow(sheetRoute, 0);
            for (int i = 0; i < headerColIndexRoute.length; i++) {
                sheetRoute.setColumnWidth((short) headerColIndexRoute[i],
                        (short) headerColWidthRoute[i] * 256);
                HSSFCell cellRoute = rowRoute.createCell((short) headerColIndexRoute[i]);
                cellRoute.setCellStyle(headerStyle);
                PythonToolUtils.setCellValue(cellRoute, headersRoute[i]);
            }
            int rowNumRoute = 1;
            // Each route array has exactly seven slots, matching the seven headers.
            for (String[] ipRoute : ipRouteList) {
                rowRoute = PythonToolUtils.getOrCreateRow(sheetRoute, rowNumRoute++);
                for (short i = 0; i < ipRoute.length; i++) {
                    HSSFCell cellIpRoute = rowRoute.createCell((short) i);
                    cellIpRoute.setCellStyle(bodyStyle);
                    PythonToolUtils.setCellValue(cellIpRoute, ipRoute[i]);
                }
            }

            //第3页
            final HSSFSheet sheetMac = workbook.createSheet("mac表格");
            // The raw MAC rows fill columns 0 to 2, and the per-interface summary goes in columns
            // 7 and 8, so columns 3 to 6 stay empty.
            final int[] headerColIndexMac = new int[]{0, 1, 2, 7, 8};
            final int[] headerColWidthMac = new int[]{10, 40, 40, 40, 60};
            String[] headersMac = new String[]{"Vlan", "Mac", "Interface", "汇总接口", "活跃VLAN"};
            HSSFRow rowMac = PythonToolUtils.getOrCreateRow(sheetMac, 0);
            for (int i = 0; i < headerColIndexMac.length; i++) {
                sheetMac.setColumnWidth((short) headerColIndexMac[i],
                         (short) headerColWidthMac[i] * 256);
                HSSFCell cellMac = rowMac.createCell((short) headerColIndexMac[i]);
                cellMac.setCellStyle(headerStyle);
                PythonToolUtils.setCellValue(cellMac, headersMac[i]);
            }
            // Detail rows start at row 1 in the order they were parsed.
            int rowNumMac = 1;
            for (String[] showMacTable : showMacTableList) {
                rowMac = PythonToolUtils.getOrCreateRow(sheetMac, rowNumMac++);
                for (short i = 0; i < showMacTable.length; i++) {
                    HSSFCell cellShowMacTable = rowMac.createCell((short) i);
                    cellShowMacTable.setCellStyle(bodyStyle);
                    PythonToolUtils.setCellValue(cellShowMacTable, showMacTable[i]);
                }
            }
            // The counter is reset so that the summary shares rows with the detail rows instead of
            // following them.
            rowNumMac = 1;
            // Interfaces are listed once each in order of first appearance, each with its distinct
            // VLANs. Rows (10, m1, GigabitEthernet 0/1), (20, m2, GigabitEthernet 0/1) and (10,
            // m3, GigabitEthernet 0/2) give "GigabitEthernet 0/1" with "10,20" in row 1 and
            // "GigabitEthernet 0/2" with "10" in row 2.
            final List<String> collect3 = showMacTableList.stream().map(u -> u[2]).distinct().collect(Collectors.toList());
            for (String s : collect3) {
                rowMac = PythonToolUtils.getOrCreateRow(sheetMac, rowNumMac++);
                final HSSFCell cell7 = rowMac.createCell((short) 7);
                cell7.setCellStyle(bodyStyle);
                PythonToolUtils.setCellValue(cell7, s);
                final List<String> collect1 = showMacTableList.stream().filter(u -> Objects.equals(u[2], s)).map(u -> u[0]).distinct().collect(Collectors.toList());
                final HSSFCell cell8 = rowMac.createCell((short) 8);
                cell8.setCellStyle(bodyStyle);
                PythonToolUtils.setCellValue(cell8, StringUtils.join(collect1,","));
            }

            //第4页
            final HSSFSheet sheetArp = workbook.createSheet("arp表");
            // The arrays hold IP, MAC and interface, written under these three headers.
            final int[] headerColIndexArp = new int[]{0, 1, 2};
            final int[] headerColWidthArp = new int[]{30, 50, 10};
            String[] headersArp = new String[]{"IP", "MAC", "Vlan"};
            HSSFRow rowArp = PythonToolUtils.getOrCreateRow(sheetArp, 0);
            for (int i = 0; i < headerColIndexArp.length; i++) {
                sheetArp.setColumnWidth((short) headerColIndexArp[i],
                        (short) headerColWidthArp[i] * 256);
                HSSFCell cellArp = rowArp.createCell((short) headerColIndexArp[i]);
                cellArp.setCellStyle(headerStyle);
                PythonToolUtils.setCellValue(cellArp, headersArp[i]);
            }
            int rowNumArp = 1;
            for (String[] arpDetail : showArpDetailList) {
                rowArp = PythonToolUtils.getOrCreateRow(sheetArp, rowNumArp++);
                for (short i = 0; i < arpDetail.length; i++) {
                    HSSFCell cellArpDetail = rowArp.createCell((short) i);
                    cellArpDetail.setCellStyle(bodyStyle);
                    PythonToolUtils.setCellValue(cellArpDetail, arpDetail[i]);
                }
            }

            //第5页
            final HSSFSheet sheetLog = workbook.createSheet("log日志");
            HSSFRow rowLog = PythonToolUtils.getOrCreateRow(sheetLog, 0);
            // A single 180-character column is used, since each log line is stored whole.
            sheetLog.setColumnWidth(0,(short) (180 * 256));
            HSSFCell cellLog = rowLog.createCell((short)0);
            cellLog.setCellStyle(headerStyle);
            PythonToolUtils.setCellValue(cellLog, "log日志");
            int rowNumLog = 1;
            // StringUtils.split drops empty tokens and returns an empty array for an empty string,
            // so blank lines are skipped and a missing log section writes only the header.
            for (String s : StringUtils.split(showLogStr, "\n")) {
                rowLog = PythonToolUtils.getOrCreateRow(sheetLog, rowNumLog++);
                HSSFCell cellShowLog = rowLog.createCell((short)0);
                cellShowLog.setCellStyle(bodyStyle);
                PythonToolUtils.setCellValue(cellShowLog, s);
            }

            final HSSFSheet sheetRun = workbook.createSheet("show run");
            HSSFRow rowRun = PythonToolUtils.getOrCreateRow(sheetRun, 0);
            sheetRun.setColumnWidth(0,(short) (180 * 256));
            HSSFCell cellRun = rowRun.createCell((short)0);
            cellRun.setCellStyle(headerStyle);
            PythonToolUtils.setCellValue(cellRun, "show run");
            int rowNumRun = 1;
            // StringUtils.split treats "\r\n" as a set of separator characters, so it splits on
            // either one and merges the runs. Each configuration line becomes one cell and blank
            // lines are dropped.
            for (String s : StringUtils.split(showRunStr, "\r\n")) {
                rowRun = PythonToolUtils.getOrCreateRow(sheetRun, rowNumRun++);
                HSSFCell cellShowRun = rowRun.createCell((short)0);
                cellShowRun.setCellStyle(bodyStyle);
                PythonToolUtils.setCellValue(cellShowRun, s);
            }
            // 写出
            workbook.write(outputStream);
        }
    }

    /**
     * Takes the text after "hostname " up to the CR. When the capture has no hostname line, the
     * result defaults to "prirarix", which also names the sheet and the file.
     */
    public static String findHostName(String text){
        // The first "hostname " anywhere in the capture wins, even inside command output. Without
        // DOTALL, .* stops before the CR, so the name is the rest of that line.
        final Pattern pattern = Pattern.compile("hostname (.*)\\r");
        final Matcher matcher = pattern.matcher(text);
        String hostName = "prirarix";
        if(matcher.find()){
            hostName = matcher.group(1);
        }

        return hostName;
    }

    /**
     * Each block starts at a line beginning "interface " and runs, across lines, to the first '!'.
     * Any such line anywhere in the capture, including in show output, produces a row, and rows
     * keep the order of appearance.
     */
    public static List<String> findAllInterface(String text){
        final Pattern pattern = Pattern.compile("((?<=\\r\\n)interface .+?\\r\\n.*?)!", Pattern.DOTALL);
        final Matcher matcher = pattern.matcher(text);
        //.+? 非贪婪模式
        final List<String> interfaceList = new ArrayList<>();
        while (matcher.find()){
            interfaceList.add(matcher.group());
        }
        return interfaceList;
    }

    /**
     * The name runs from the first "interface " in the block to its CRLF; it is empty when there
     * is none. It serves as the key for every lookup in collect.
     */
    public static String findIndex(String text){
        final Pattern pattern = Pattern.compile("interface (.+?)\\r\\n");
        final Matcher matcher = pattern.matcher(text);
        String index = "";
        if(matcher.find()){
            index = matcher.group(1);
        }
        return index;
    }

    public static String[] findIpAddressMask(String text){
        final Pattern pattern = Pattern.compile("ip address (\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}) (\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3})");
        final Matcher matcher = pattern.matcher(text);
        final List<String[]> allIpAddressList = new ArrayList<>();
        while (matcher.find()) {
            final String[] strings = new String[2];
            strings[0] = matcher.group(1);
            strings[1] = matcher.group(2);
            allIpAddressList.add(strings);
        }

        String allMaskStr = "";
        String allIpStr = "";
        for (String[] strings : allIpAddressList) {
            final String ipStr = calculateNetworkSegment(strings[0], strings[1]);
            // The greedy .* makes group 1 the last "/..." part of the result, such as "/24".
            final Pattern compile = Pattern.compile(".*(/\\S+)");
            final Matcher matcher1 = compile.matcher(ipStr);
            String mask = "";
            if (matcher1.find()) {
                mask = matcher1.group(1);
            } else{
                // calculateNetworkSegment returns the address without a prefix when the mask has
                // no set bits, and that case is reported as "/32".
                mask = "/32";
            }
            allMaskStr = String.join("\n", allMaskStr, mask);
            allIpStr = String.join("\n", allIpStr, strings[0]);
        }
        return new String[]{allIpStr.trim(), allMaskStr.trim()};
    }

    /**
     * The trunk test comes first, so a block with both trunk mode and an access VLAN reports
     * "trunk".
     */
    public static String findVlanId(String text){
        if (StringUtils.contains(text, "switchport mode trunk")){
            return "trunk";
        }
        String vlanId = "";
        final Pattern pattern = Pattern.compile("switchport access vlan (\\S+)");
        final Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            vlanId = matcher.group(1);
        }
        return vlanId;
    }


    /**
     * Without DOTALL, '.' stops before "\r", so the VRF name is the rest of that line without the
     * line ending.
     */
    public static String findVrf(String text) {
        final Pattern pattern = Pattern.compile("ip vrf forwarding (.*)");
        final Matcher matcher = pattern.matcher(text);
        String vrf = "";
        if (matcher.find()) {
            vrf = matcher.group(1);
        }

        return vrf;
    }

    /**
     * Keeps every CRLF-terminated line except switchport, address, interface-header and VRF lines,
     * then appends the allowed-VLAN text. " description up\r\n" plus " switchport trunk allowed
     * vlan 10,20\r\n" gives " description up\r\nvlan 10,20\r\n". The result is also checked for
     * "port-group ".
     */
    public static String findRemark(String text) {
        final Pattern pattern = Pattern.compile(".*\\r\\n");
        final Matcher matcher = pattern.matcher(text);
        final List<String> allLineList = new ArrayList<>();
        while (matcher.find()) {
            allLineList.add(matcher.group());
        }

        // Group 1 starts at "vlan", so the "switchport trunk allowed " prefix is dropped from the
        // appended text.
        final Pattern pattern1 = Pattern.compile("switchport trunk allowed (vlan.*\\r\\n)");

        StringBuilder remark1 = new StringBuilder();
        StringBuilder remark2 = new StringBuilder();
        for (String allLine : allLineList) {
            if (!StringUtils.contains(allLine, "switchport")&&
                    !StringUtils.contains(allLine, "ip address ") &&
                    !StringUtils.contains(allLine, "interface ")&&
                    !StringUtils.contains(allLine, "ip vrf forwarding")) {
                remark1.append(allLine);
            }
            if (StringUtils.contains(allLine, "switchport trunk allowed vlan")) {
                final Matcher matcher1 = pattern1.matcher(allLine);
                if (matcher1.find()) {
                    remark2.append(matcher1.group(1));
                }
            }
        }

        return remark1.append(remark2).toString();
    }

    /**
     * Without MULTILINE, $ only matches at the end of the input or before a final line break, so
     * this finds "interface ..." only when it is on the last line. Otherwise it returns "".
     */
    public static String findUnConfigure(String text){
        final Pattern pattern = Pattern.compile("interface .+?\\n$");
        final Matcher matcher = pattern.matcher(text);
        String unConfigure = "";
        if(matcher.find()){
            unConfigure = matcher.group();
        }
        return unConfigure;
    }

    public static String calculateNetworkSegment(String ip, String mask) throws BusinessException {
        int account = 0;
        // ip地址合规性校验
        String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        // 计算掩码位数
        String[] mask1 = mask.split("\\.");
        String find = "1";
        for (int i = 0; i < mask1.length; i++) {
            // Normalises each octet; a non-numeric mask part throws NumberFormatException before
            // the address is checked.
            mask1[i] = String.valueOf(Integer.parseInt(mask1[i]));
            String num = Integer.toBinaryString(Integer.parseInt(mask1[i]));
            int findLen = find.length();
            int index = num.indexOf(find);
            while (StringUtils.contains(num, find)) {
                num = num.substring(index + findLen);
                account++;
                index = num.indexOf(find);
                if (index == -1) {
                    break;
                }
            }
        }
        if (!ip.matches(regex)) {
            throw new BusinessException("IP地址不合规范");
        }
        Pattern p = Pattern.compile("[0-9]*");
        Matcher m = p.matcher(String.valueOf(account));
        if (!m.matches() || account <= 0 || account > 32) {
            return ip;
        }
        // 判空通过,长度合规,开始计算ip段
        List<String> otherBits = new ArrayList<>();
        // Splits the prefix into whole octets and leftover bits: 26 gives 3 whole octets and 2
        // bits.
        int intergeBit = account / 8;
        int remainderBit = account % 8;
        List<String> ipBitList = Arrays.asList(ip.split("\\."));
        // subList is a view of the first whole octets; it is copied so that dataHandle can append
        // to finalResult.
        List<String> resultList = ipBitList.subList(0, intergeBit);
        List<String> finalResult = new ArrayList<>(resultList);
        dataHandle(remainderBit, resultList, ipBitList, otherBits, finalResult, intergeBit);
        return String.join(".", finalResult) + "/" + account;
    }

    /**
     * Fills finalResult with the rest of the network address. With no leftover bits it adds a "0"
     * for each remaining octet, so /24 adds one and /32 adds none. Otherwise it masks the next
     * octet down to its top remainderBit bits and then pads the rest with zeros.
     */
    private static void dataHandle(int remainderBit, List<String> resultList, List<String> ipBitList, List<String> otherBits, List<String> finalResult, int intergeBit) {
        if (remainderBit == 0) {
            for (int i = resultList.size(); i < ipBitList.size(); i++) {
                otherBits.add("0");
            }
            if (!otherBits.isEmpty()) {
                finalResult.addAll(otherBits);
            }
        } else {
            // The octet right after the whole ones is the only one that is partly masked.
            Integer remainBit = Integer.parseInt(ipBitList.subList(intergeBit, intergeBit + 1).get(0));
            if (resultList.size() < 3) {
                for (int i = intergeBit + 1; i < 4; i++) {
                    otherBits.add("0");
                }
            }
            String binaryString = Integer.toBinaryString(remainBit);
            // The binary digit string is read as a decimal number just to zero-pad it to eight
            // digits. 77 gives "1001101", then 1001101, then "01001101"; the largest value,
            // 11111111, still fits in an int.
            String newString = String.format("%08d", Integer.parseInt(binaryString));
            // Keeps the top remainderBit bits: for 2 bits, "01001101" becomes "01".
            String resultString = newString.substring(0, remainderBit);
            // 二进制转化为整型
            int resultStringInteger = Integer.parseInt(resultString, 2);
            // 位运算,左移
            String leftMoveResultBinary = Integer.toBinaryString(resultStringInteger << (8 - remainderBit));
            // 零填充
            String leftMoveResultInteger = String.format("%08d", Integer.parseInt(leftMoveResultBinary));
            // 二进制转十进制
            int finRemainderInteger = Integer.parseInt(leftMoveResultInteger, 2);
            finalResult.add(String.valueOf(finRemainderInteger));
            if (!otherBits.isEmpty()) {
                finalResult.addAll(otherBits);
            }
        }
    }
}
