/*
 * Turns a captured controller command log into an .xls workbook of access points and, given two
 * logs, adds an upgrade comparison. format reads the UTF-8 log and cuts command sections out with
 * regular expressions. It runs the TextFSM templates from the model script in a Jython
 * interpreter, joins the rows by MAC address or AP name, and hands six lists to buildExcel, which
 * writes three sheets. contrast calls format once per log and passes both workbook paths to
 * buildContrastExcel, which reads the sheets back by name and adds result columns to the first
 * workbook. The sheet names, column positions and padding rows written by buildExcel and its
 * helpers are exactly what the comparison methods read, so writers and readers must change
 * together.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import com.prirarix.pctool.plugins.toolkit.util.PythonToolUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.apache.poi.ss.util.CellRangeAddress;
import org.python.core.PyList;
import org.python.util.PythonInterpreter;

public class AclInformationService {
    /**
     * Python source handed to PythonToolUtils.setJython. It defines TextFSM templates as
     * triple-quoted strings and writes them to relative paths, so they land in the process working
     * directory, where format later opens them by the same names. temp1 yields one record per AP
     * from the version output: single values for the AP itself and List values that gather one
     * entry per slot. The Continue.Record rule on each new AP header line closes the previous
     * record. temp2 collects slot numbers and speeds from lines showing up and Full. temp3 and
     * temp4 are the same template and both go to AM_MAP.template, so the file read later holds
     * temp4.
     */
    private static final String model = "temp1='''Value Ap (\\S+)\n" +
            "Value Product (\\S+)\n" +
            "Value Hard_m (\\d+\\.\\d+)\n" +
            "Value Soft_m (RGOS\\s\\S+,\\s+\\S+)\n" +
            "Value Serial_m (\\S+)\n" +
            "Value Mac_m (\\S+)\n" +
            "Value List Slot (\\d+)\n" +
            "Value List Hard (\\d+\\.\\d+)\n" +
            "Value List Soft (AP_RGOS\\s\\S+,\\s+\\S+)\n" +
            "Value List Serial (\\S+)\n" +
            "Value List Mac (\\S+)\n" +
            "\n" +
            "Start\n" +
            " ^AP\\(\\S+\\)\'s version: -> Continue.Record\n" +
            " ^AP\\(${Ap}\\)\'s version:\n" +
            " ^  Hardware version    : ${Hard_m}\n" +
            " ^  Software version    : \\S+${Soft_m}\n" +
            " ^  Serial number       : ${Serial_m}\n" +
            " ^  MAC address         : ${Mac_m}\n" +
            " ^  Product ID          : ${Product}\n" +
            " ^    Slot ${Slot}\n" +
            " ^      Hardware version    : ${Hard}\n" +
            " ^      Software version    : ${Soft}\n" +
            " ^      Serial number       : ${Serial}\n" +
            " ^      MAC address         : ${Mac}\n" +
            "\'\'\'\n" +
            "temp2=\'\'\'Value Ap (\\S+)\n" +
            "Value List Slot (\\d+)\n" +
            "Value List Speed (\\S+)\n" +
            "\n" +
            "\n" +
            "Start\n" +
            " ^AP\\(\\S+\\)\'s information -> Continue.Record\n" +
            " ^AP\\(${Ap}\\)\'s information\n" +
            " ^.*?\\s.*?\\s+${Slot}.*up\\s+Full\\s+${Speed}\n" +
            "\n" +
            "\n" +
            "\'\'\'\n" +
            "with open(\'./prirarix_os_show_ap_summ_slot.template\',\'w\') as fp:\n" +
            "    fp.write(temp1)\n" +
            "with open(\'./prirarix_os_show_ap_summ_slot_int.template\',\'w\') as fp:\n" +
            "    fp.write(temp2)\n" +
            "temp3 = \'\'\'Value Am_name (\\S+)\n" +
            "Value List Am_ip (\\S+)\n" +
            "Value List Am_mac (\\S+)\n" +
            "Value List Am_port (\\d+)\n" +
            "Value List Map_name (\\S+)\n" +
            "Value List Map_ip (\\S+)\n" +
            "Value List Map_mac (\\S+)\n" +
            "Value List Map_xinghao (\\S+)\n" +
            "Value List Map_status (\\S+)\n" +
            "\n" +
            "Start\n" +
            "  ^AM\\(\\S+\\)\'s Map Information -> Continue.Record\n" +
            "  ^AM\\(${Am_name}\\)\'s Map Information\n" +
            "  ^${Am_ip}\\s+${Am_mac}\\s+${Am_port}\\s+${Map_name}\\s+${Map_ip}\\s+${Map_mac}\\s+${Map_xinghao}\\s+\\S+\\s+${Map_status}\n" +
            "\'\'\'\n" +
            "            ###处理show device map summary\n" +
            "with open(\'./AM_MAP.template\', \'w\') as fp:\n" +
            "        fp.write(temp3)\n" +
            "\n" +
            "temp4 = \'\'\'Value Am_name (\\S+)\n" +
            "Value List Am_ip (\\S+)\n" +
            "Value List Am_mac (\\S+)\n" +
            "Value List Am_port (\\d+)\n" +
            "Value List Map_name (\\S+)\n" +
            "Value List Map_ip (\\S+)\n" +
            "Value List Map_mac (\\S+)\n" +
            "Value List Map_xinghao (\\S+)\n" +
            "Value List Map_status (\\S+)\n" +
            "\n" +
            "Start\n" +
            "  ^AM\\(\\S+\\)\'s Map Information -> Continue.Record\n" +
            "  ^AM\\(${Am_name}\\)\'s Map Information\n" +
            "  ^${Am_ip}\\s+${Am_mac}\\s+${Am_port}\\s+${Map_name}\\s+${Map_ip}\\s+${Map_mac}\\s+${Map_xinghao}\\s+\\S+\\s+${Map_status}\n" +
            "\'\'\'\n" +
            "with open(\'./AM_MAP.template\', \'w\') as fp:\n" +
            "        fp.write(temp4)";


    /**
     * Builds one workbook for the log at the given path. The empty supplement leaves the file name
     * as host name plus timestamp, and the returned string is the absolute path of that .xls file.
     */
    public static String output(String file) throws IOException {
        return format(file, "");
    }

    /**
     * text1 and text2 are file paths, not contents. Each log gets its own timestamped workbook
     * from format, then both go to buildContrastExcel, which writes the combined result to a third
     * file. The returned map holds the three paths under fileBefore, fileEnd and file.
     */
    public static Map<String, String> contrast(String text1,String text2) throws IOException {
        Path path1 = Paths.get(text1);
        // The first log is read here only to find the host name for the result file; format does
        // its own separate read of the same file.
        byte[] bytes1 = Files.readAllBytes(path1);
        String file1= new String(bytes1, "utf-8");
        // The two labels keep the fileBefore and fileEnd names apart even when both calls fall
        // within the same second.
        String fileBefore = format(text1,"升级前");
        String fileEnd = format(text2,"升级后");
        //////进行对比
        Pattern patternHost = Pattern.compile(Pattern.quote("hostname")+"\\s(.*?)\\r\\n");
        Matcher matcherHost = patternHost.matcher(file1);
        String hostName="";
        if (matcherHost.find()) {
            hostName=matcherHost.group(1);
        }
        // The result is placed next to the first log and carries no timestamp, so a later run for
        // the same host name writes over it.
        File parentFile = new File(text1).getParentFile();
        String xls=hostName + "_AP升级结果" + ".xls";
        File xlsFile = new File(parentFile,xls);
        // Reads back the two workbooks format has just written, so both files must exist and
        // contain the sheets buildExcel creates.
        buildContrastExcel(xlsFile,fileBefore,fileEnd);
        Map<String,String> params=new HashMap<>();
        params.put("fileBefore",fileBefore);
        params.put("fileEnd",fileEnd);
        params.put("file",xlsFile.getAbsolutePath());
        return params;
    }


    /**
     * Runs the whole extraction for one log in a fixed order: regex passes over the raw text, then
     * the Jython template passes, then the joins, and last the workbook write. supplement is
     * placed between host name and timestamp in the file name, and the absolute path of the
     * written .xls is returned.
     */
    public static String format(String file,String supplement) throws IOException {
        Path path = Paths.get(file);
        byte[] bytes = Files.readAllBytes(path);
        // The whole file is held as one string; every pattern below runs over it, and most of them
        // expect CRLF line ends.
        String text = new String(bytes, "utf-8");

        // Same CRLF-bound host name search as in contrast; no match gives an empty host part in
        // the file name.
        Pattern patternHost = Pattern.compile(Pattern.quote("hostname")+"\\s(.*?)\\r\\n");
        Matcher matcherHost = patternHost.matcher(text);
        String hostName="";
        if (matcherHost.find()) {
            hostName=matcherHost.group(1);
        }
        File parentFile = new File(file).getParentFile();
        // The time part uses underscores instead of colons, giving names of the form host +
        // supplement + yyyy-MM-dd HH_mm_ss + .xls. Two calls in the same second with the same host
        // and supplement produce the same name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
        String time = simpleDateFormat.format(new Date());
        String xls=hostName + supplement + time + ".xls";
        File xlsFile = new File(parentFile,xls);



        ///////处理show version all slot 数据start
        Pattern patternAp = Pattern.compile("AP\\((.*?)\\)\\\'s.*?Product ID          : (.*?)\\r\\n.*?Hardware version    : (.*?)\\r\\n.*?Software version    : (.*?)\\r\\n.*?Serial number       : (.*?)\\r\\n.*?MAC address         : (.*?)\\r\\n.*?",Pattern.DOTALL);
        // When the section is absent, split returns an empty string, apList stays empty and the
        // version columns of the AP table remain null.
        Matcher matcherAp = patternAp.matcher(split(text,"show version all slot"));
        List<String[]> apList=new ArrayList<>();
        while (matcherAp.find()){
            String[] strings =new String[6];
            strings[0]=matcherAp.group(1);
            strings[1]=matcherAp.group(2);
            strings[2]=matcherAp.group(3);
            strings[3]=matcherAp.group(4);
            strings[4]=matcherAp.group(5);
            strings[5]=matcherAp.group(6);
            apList.add(strings);
        }
        ///////开始处理ap-config配置数据
        Pattern patternApConfig = Pattern.compile("(?<=\\r\\n)ap-config\\s.*?!",Pattern.DOTALL);
        Matcher matcherApConfig = patternApConfig.matcher(text);
        List<String> apConfigList =new ArrayList<>();
        while (matcherApConfig.find()) {
            apConfigList.add(matcherApConfig.group());
        }
        ///////开始处理ap-group交换机vlan信息
        Pattern patternApGroup = Pattern.compile("(?<=!\\r\\n)(ap-group.*?\\r\\n.*?)!",Pattern.DOTALL);
        Matcher matcherApGroup = patternApGroup.matcher(text);
        List<String> apGroupList=new ArrayList<>();
        while (matcherApGroup.find()){
            apGroupList.add(matcherApGroup.group());
        }
        // Each entry is {group name, wired VLAN}; either slot stays null when its keyword is
        // absent from the block.
        List<String[]> apGroupWriteVlanList=new ArrayList<>();
        for (String apGroup : apGroupList) {
            Matcher matcherIml = Pattern.compile("ap-group\\s(\\S+)").matcher(apGroup);
            String[] strings=new String[2];
            if (matcherIml.find()) {
                strings[0]=matcherIml.group(1);
            }
            Matcher matcherImWrite = Pattern.compile("wired-vlan\\s(\\d+)").matcher(apGroup);
            if (matcherImWrite.find()) {
                strings[1]=matcherImWrite.group(1);
            }
            apGroupWriteVlanList.add(strings);
        }
        // Each entry is {AP name, group, wired VLAN, ap-mac}. Without DOTALL, '.' stops before CR
        // and LF, so each (.*) below takes only the rest of its own line.
        List<String[]> apInformationList=new ArrayList<>();
        for (String apConfig : apConfigList) {
            String[] strings=new String[4];
            Matcher matcherApName = Pattern.compile("ap-config\\s(.*)").matcher(apConfig);
            String apName="";
            if (matcherApName.find()) {
                apName=matcherApName.group(1);
            }
            strings[0]=apName;
            ////////开始处理APGroup
            Matcher matcher = Pattern.compile("ap-group\\s(.*)").matcher(apConfig);
            // An AP with no ap-group line is treated as a member of the group named default, and
            // the VLAN lookup below searches for that name.
            String apGroup="default";
            if (matcher.find()) {
                apGroup=matcher.group(1);
            }
            strings[1]=apGroup;
            ////////开始处理每个ap中wiredvlan的，若有则直接加，否则引入组中的vlan
            Matcher matcher1 = Pattern.compile("wired-vlan\\s(.*)").matcher(apConfig);
            String wiredVlan="";
            if (matcher1.find()) {
                wiredVlan=matcher1.group(1);
            } else {
                for (String[] strings1 : apGroupWriteVlanList) {
                    if (Objects.equals(strings1[0], apGroup)) {
                        wiredVlan=strings1[1];
                    }
                }
            }
            strings[2]=wiredVlan;
            ///////处理mac地址
            Matcher matcher2 = Pattern.compile("ap-mac\\s(.*)").matcher(apConfig);
            String apGroupMac="";
            if (matcher2.find()) {
                apGroupMac=matcher2.group(1);
            }
            strings[3]=apGroupMac;
            apInformationList.add(strings);
        }
        ///////处理show ap-config summary
        Matcher matcher = Pattern.compile("(?<=show ap-config summ).*?\\n(.*?)#\\s+show ap-config", Pattern.DOTALL).matcher(text);
        String apConfigStr="";
        if (matcher.find()) {
            apConfigStr=matcher.group();
        }
        // One summary row per find: name, an IPv4 address or '-', a MAC of three dotted groups of
        // four or '-', and the first Run or Quit after it on the same line. The entry order {name,
        // IP, MAC, state} is relied on by the AP table and by writeApConfigAddress.
        Matcher matcher1 = Pattern.compile("(.*?)\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|-)\\s+([\\d\\w]{4}\\.[\\d\\w]{4}\\.[\\d\\w]{4}|-).*?(Run|Quit)").matcher(apConfigStr);
        List<String[]> showApConfigList=new ArrayList<>();
        while (matcher1.find()){
            String[] strings=new String[4];
            strings[0]= matcher1.group(1);
            strings[1]= matcher1.group(2);
            strings[2]= matcher1.group(3);
            strings[3]= matcher1.group(4);
            showApConfigList.add(strings);
        }
        ////////处理AP完整表 ↓↓
        int num=1;
        List<String[]> mainApList=new ArrayList<>();
        for (String[] showApConfig : showApConfigList) {
            // The 11 slots follow the columns of the first sheet: 0 sequence, 1 name, 2 product, 3
            // hardware, 4 software, 5 serial, 6 MAC, 7 group, 8 wired VLAN, 9 IP, 10 state. Slots
            // 0 and 2 to 5 stay null when no version record carries this MAC.
            String[] strings=new String[11];
            strings[1]=showApConfig[0];
            strings[9]=showApConfig[1];
            strings[10]=showApConfig[3];
            strings[6]=showApConfig[2];
            // Joined by MAC. When the version data lists the same MAC more than once the last
            // match overwrites, and the name from the version output replaces the summary name.
            for (String[] ap : apList) {
                if (Objects.equals(ap[5], showApConfig[2])) {
                    strings[0]=String.valueOf(num);
                    //AP name
                    strings[1]=ap[0];
                    //Product ID
                    strings[2]=ap[1];
                    //Hardware version
                    strings[3]=ap[2];
                    //Software version
                    strings[4]=ap[3];
                    //Serial number
                    strings[5]=ap[4];
                }
            }
            // Group and VLAN come from the ap-config block whose ap-mac equals the summary MAC,
            // with the last match winning.
            for (String[] apInformation : apInformationList) {
                if (Objects.equals(apInformation[3],showApConfig[2])) {
                    //apGroup
                    strings[7]=apInformation[1];
                    //wire_vlan
                    strings[8]=apInformation[2];
                }
            }
            mainApList.add(strings);
            num++;
        }
        ////////处理AP完整表 ↑↑
        PythonInterpreter pythonInterpreter = PythonToolUtils.setJython(model);
        // strr is the Python name the exec'd code parses; both template passes read the full log,
        // not a cut section.
        pythonInterpreter.set("strr",text);
        pythonInterpreter.exec("with open(\'prirarix_os_show_ap_summ_slot.template\', \'r\') as f:\n" +
                "        fsm = TextFSM(f)\n" +
                "        ap_zhifen = fsm.ParseText(strr)");

        // Second pass over the same text with the interface template, binding ap_zhifen_int.
        pythonInterpreter.exec("with open(\'prirarix_os_show_ap_summ_slot_int.template\', \'r\') as f:\n" +
                "        fsm = TextFSM(f)\n" +
                "        ap_zhifen_int = fsm.ParseText(strr)");
        ////////处理微AP详细表↓↓
        List<String[]> wisdomList=new ArrayList<>();
        // ParseText returns one Python list per record, in the template's Value order. For temp1
        // that is Ap, Product, Hard_m, Soft_m, Serial_m, Mac_m, then the List values Slot, Hard,
        // Soft, Serial and Mac at indexes 6 to 10; index 11 is left free for the speed added
        // below.
        List<PyList> wisdomPyList = (List<PyList>) pythonInterpreter.get("ap_zhifen").__tojava__(List.class);
        for (PyList pyList : wisdomPyList) {
            String[] content =new String[12];
            // List values become one newline-joined string. Joining onto an empty start adds a
            // leading newline that trim removes: the list ['1','2'] builds newline 1, then newline
            // 1 newline 2, and is stored as 1 newline 2. An empty list gives an empty string.
            for (int i = 0; i < pyList.size(); i++) {
                if(pyList.get(i) instanceof PyList){
                    PyList o1 = (PyList) pyList.get(i);
                    String o="";
                    for (Object o2 : o1) {
                        o=String.join("\n",o,o2.toString());
                    }
                    content[i]=o.trim();
                }else {
                    content[i]=pyList.get(i).toString();
                }
            }
            wisdomList.add(content);
        }
        ////////处理微AP接口详细表↓↓
        List<String[]> wisdomIntList=new ArrayList<>();
        // temp2 records are {Ap, Slot list, Speed list}, so content[2] holds the speeds, one per
        // line.
        List<PyList> wisdomIntPyList = (List<PyList>) pythonInterpreter.get("ap_zhifen_int").__tojava__(List.class);
        for (PyList pyList : wisdomIntPyList) {
            String[] content =new String[3];
            for (int i = 0; i < pyList.size(); i++) {
                if(pyList.get(i) instanceof PyList){
                    PyList o1 = (PyList) pyList.get(i);
                    String o="";
                    for (Object o2 : o1) {
                        o=String.join("\n",o,o2.toString());
                    }
                    content[i]=o.trim();
                }else {
                    content[i]=pyList.get(i).toString();
                }
            }
            wisdomIntList.add(content);
        }

        ///////非python出所有ap mac地址表↓↓
        Matcher matcherApMac = Pattern.compile("\\s+(MAP\\S+)\\s+([\\da-z]+\\.[\\da-z]+\\.[\\da-z]+).*(online|offline)").matcher(text);
        List<String[]> apMacList=new ArrayList<>();
        while (matcherApMac.find()){
            String[] strings=new String[3];
            strings[0]=matcherApMac.group(1);
            strings[1]=matcherApMac.group(2);
            strings[2]=matcherApMac.group(3);
            apMacList.add(strings);
        }
        // Copies the speed lines of the temp2 record with the same AP name into slot 11, with the
        // last match winning; an AP with no interface record keeps null there, which
        // getRowNumWisdom writes as an empty string.
        for (String[] wisdom : wisdomList) {
            for (String[] wisdomInts : wisdomIntList) {
                if (Objects.equals(wisdom[0], wisdomInts[0])) {
                    wisdom[11]=wisdomInts[2];
                }
            }
        }

        ///////处理非智分数据↓↓
        ///////处理AM_MAP信息
        Matcher matcherJgWisdomStr = Pattern.compile("(?<=show device map summary)\\r?\\n(.*?)[#]", Pattern.DOTALL).matcher(text);
        String jgWisdomStr = "";
        if (matcherJgWisdomStr.find()) {
            jgWisdomStr=matcherJgWisdomStr.group();
        }
        ///////处理transceiver 信息
        Matcher matcherJgWisdomTransceiverStr = Pattern.compile("(?<=show device interfaces transceiver)\\r?\\n(.*?)[#]", Pattern.DOTALL).matcher(text);
        String jgWisdomTransceiverStr = "";
        if (matcherJgWisdomTransceiverStr.find()) {
            jgWisdomTransceiverStr=matcherJgWisdomTransceiverStr.group();
        }
        ///////处理出AM_MAP信息完整表↓↓
        pythonInterpreter.set("jgWisdomStr",jgWisdomStr);
        pythonInterpreter.exec("with open(\'AM_MAP.template\', \'r\') as f:\n" +
                "        fsm = TextFSM(f)\n" +
                "        JG_zhifen = fsm.ParseText(jgWisdomStr)");
        List<String[]> jgWisdomList=new ArrayList<>();
        // Records follow temp4's Value order: 0 Am_name, 1 Am_ip, 2 Am_mac, 3 Am_port, 4 Map_name,
        // 5 Map_ip, 6 Map_mac, 7 Map_xinghao, 8 Map_status, with 1 to 8 joined one entry per line.
        List<PyList> jgWisdomPyList = (List<PyList>) pythonInterpreter.get("JG_zhifen").__tojava__(List.class);
        for (PyList pyList : jgWisdomPyList) {
            String[] content =new String[9];
            for (int i = 0; i < pyList.size(); i++) {
                if(pyList.get(i) instanceof PyList){
                    PyList o1 = (PyList) pyList.get(i);
                    String o="";
                    for (Object o2 : o1) {
                        o=String.join("\n",o,o2.toString());
                    }
                    content[i]=o.trim();
                }else {
                    content[i]=pyList.get(i).toString();
                }
            }
            jgWisdomList.add(content);
        }
        ///////处理transceiver 信息 -非python
        Matcher matcherWisdomTransceiver = Pattern.compile("([a-f0-9]{4}\\.[a-f0-9]{4}\\.[a-f0-9]{4})\\s+?([a-f0-9]{4}\\.[a-f0-9]{4}\\.[a-f0-9]{4}|\\S+)\\s+(\\d+)\\s+\\d+\\s+[\\d.]+\\s+[\\d.]+\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+(\\S+)").matcher(jgWisdomTransceiverStr);
        List<String[]> wisdomTransceiverList = new ArrayList<>();
        while (matcherWisdomTransceiver.find()) {
            String[] strings = new String[6];
            strings[0] = matcherWisdomTransceiver.group(1);
            strings[1] = matcherWisdomTransceiver.group(2);
            strings[2] = matcherWisdomTransceiver.group(3);
            strings[3] = matcherWisdomTransceiver.group(4);
            strings[4] = matcherWisdomTransceiver.group(5);
            strings[5] = matcherWisdomTransceiver.group(6);
            wisdomTransceiverList.add(strings);
        }
        // Runs last, once every list is complete; this call creates or truncates the .xls file.
        buildExcel(xlsFile,mainApList,wisdomList,showApConfigList,apMacList,jgWisdomList,wisdomTransceiverList);
        return xlsFile.getAbsolutePath();
    }

    /**
     * Returns the first stretch of text that starts at model and runs through the first '#'
     * followed by whitespace and then one character from the class [s|t], such as the s of the
     * next show command; that trailing character is part of the result. model is inserted as regex
     * text, so its metacharacters act as pattern syntax, and the parameter hides the static field
     * of the same name. No match gives an empty string.
     */
    public static String split(String text,String model){
        Pattern pattern = Pattern.compile("((?<=)" + model + ".*?#\\s+)[s|t]", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        String group="";
        if(matcher.find()){
            group=matcher.group();
        }
        return group;
    }

    /**
     * Writes the first sheet inline, the second through getSheetWisdom and the third inline, in
     * that order, then saves the workbook into the stream. The sheet names are the keys that
     * informationAp and informationWisdom later look up.
     */
    public static void buildExcel(File excelFile, List<String[]> mainApList, List<String[]> wisdomList,
                                  List<String[]> showApConfigList, List<String[]> apMacList,
                                  List<String[]> jgWisdomList, List<String[]> wisdomTransceiverList) throws IOException {
        // Create BufferedOutputStream to write the file
        try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(excelFile.toPath()))) {
            // Create new HSSF Workbook and define styles
            HSSFWorkbook workbook = new HSSFWorkbook();
            // Styles are created once and shared by every cell written in this workbook.
            HSSFFont defaultFont = PythonToolUtils.createDefaultFont(workbook);
            HSSFCellStyle headerStyle = PythonToolUtils.createHeaderStyle(workbook, defaultFont, IndexedColors.LIGHT_GREEN.index);
            HSSFCellStyle bodyStyle = PythonToolUtils.createBodyStyle(workbook, defaultFont, IndexedColors.WHITE.index);

            // Step 1: Setup sheetMainAp
            HSSFSheet sheetMainAp = workbook.createSheet("主AP清单");
            int[] headerColIndexMainAp = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
            int[] headerColWidthMainAp = {5, 40, 15, 15, 50, 20, 20, 15, 15, 15, 15};
            String[] headersMainAp = {"序号", "AP命名", "型号", "硬件版本", "软件版本", "SN", "mac地址", "AP组", "wire_vlan", "ip地址", "在线情况"};
            HSSFRow rowMainAp = PythonToolUtils.getOrCreateRow(sheetMainAp, 0);
            for (int i = 0; i < headerColIndexMainAp.length; i++) {
                // Widths are in POI units of 1/256 of a character, so a width of 40 gives a column
                // about 40 characters wide.
                sheetMainAp.setColumnWidth((short) headerColIndexMainAp[i], (short) (headerColWidthMainAp[i] * 256));
                HSSFCell cell = rowMainAp.createCell((short) headerColIndexMainAp[i]);
                cell.setCellStyle(headerStyle);
                PythonToolUtils.setCellValue(cell, headersMainAp[i]);
            }
            int rowNumMainAp = 1;
            // One row per entry starting at row 1; null slots from unmatched MACs are passed to
            // setCellValue as they are.
            for (String[] mainAp : mainApList) {
                rowMainAp = PythonToolUtils.getOrCreateRow(sheetMainAp, rowNumMainAp++);
                for (short i = 0; i < mainAp.length; i++) {
                    HSSFCell cell = rowMainAp.createCell(i);
                    cell.setCellStyle(bodyStyle);
                    PythonToolUtils.setCellValue(cell, mainAp[i]);
                }
            }

            // Step 2: Setup sheetWisdom
            HSSFSheet sheetWisdom = getSheetWisdom(wisdomList, showApConfigList, apMacList, workbook, headerStyle, bodyStyle);

            // Step 3: Setup sheetAurora
            HSSFSheet sheetAurora = workbook.createSheet("极光主机信息");
            int[] headerColIndexAurora = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
            int[] headerColWidthAurora = {20, 20, 20, 8, 20, 20, 20, 15, 10, 10, 10, 20};
            String[] headersAurora = {"主AP名字", "主AP IP", "主AP MAC", "主AP 端口", "微AP命名", "微IP地址", "微MAC地址", "微AP型号", "状态", "收光", "发光", "光状态"};
            HSSFRow rowAurora = PythonToolUtils.getOrCreateRow(sheetAurora, 0);
            for (int i = 0; i < headerColIndexAurora.length; i++) {
                sheetAurora.setColumnWidth((short) headerColIndexAurora[i], (short) (headerColWidthAurora[i] * 256));
                HSSFCell cell = rowAurora.createCell((short) headerColIndexAurora[i]);
                cell.setCellStyle(headerStyle);
                PythonToolUtils.setCellValue(cell, headersAurora[i]);
            }
            // amm carries the AM name used for the previous record, so a record whose name is
            // blank falls back to it when transceiver rows are matched.
            int rowNumAurora = 1;
            String amm = "";
            for (String[] jgWisdom : jgWisdomList) {
                // x is the first row of this record; all column writers start there and lay their
                // lines downward side by side.
                int x = rowNumAurora;
                // Writes columns 0 to 2 starting at x and returns x, so the port loop starts on
                // that same row.
                rowNumAurora = getRowNumAurora(bodyStyle, sheetAurora, rowNumAurora, jgWisdom, x);

                // One row per AM port, with the matching transceiver readings
                for (String s : jgWisdom[3].split("\n")) {
                    // Port lines fill column 3 downward. Columns 9 to 11 are written only when a
                    // transceiver row has index 1 equal to the AM name and index 2 equal to this
                    // port, a later match overwriting an earlier one.
                    rowAurora = PythonToolUtils.getOrCreateRow(sheetAurora, rowNumAurora++);
                    HSSFCell cell3 = rowAurora.createCell(3);
                    cell3.setCellStyle(bodyStyle);
                    PythonToolUtils.setCellValue(cell3, s);
                    String amMac = amm;
                    if (StringUtils.isNotBlank(jgWisdom[0])) {
                        amMac = jgWisdom[0];
                    }
                    for (String[] strings : wisdomTransceiverList) {
                        if (Objects.equals(strings[1], amMac) && Objects.equals(strings[2], s)) {
                            HSSFCell cell4 = rowAurora.createCell(9);
                            cell4.setCellStyle(bodyStyle);
                            PythonToolUtils.setCellValue(cell4, strings[3]);
                            HSSFCell cell5 = rowAurora.createCell(10);
                            cell5.setCellStyle(bodyStyle);
                            PythonToolUtils.setCellValue(cell5, strings[4]);
                            HSSFCell cell6 = rowAurora.createCell(11);
                            cell6.setCellStyle(bodyStyle);
                            PythonToolUtils.setCellValue(cell6, strings[5]);
                        }
                    }
                    amm = amMac;
                }
                // Writes columns 4 to 8 from x and returns the row after the last line of column
                // 8, which becomes the next record's start; the row count reached by the port loop
                // is replaced here. Example: x = 1 with two ports and three MAPs writes rows 1 to
                // 3, and the next record starts at 4.
                rowNumAurora = getRowNumAurora(bodyStyle, sheetWisdom, sheetAurora, jgWisdom, x);
            }

            // Write to file
            workbook.write(outputStream);
        }
    }

    /**
     * Writes the MAP columns 4 to 8, each starting at row x with one row per newline-separated
     * entry, and returns the row after the last entry of column 8. The merge of columns 0 to 2 is
     * added to sheetAurora.
     */
    private static int getRowNumAurora(HSSFCellStyle bodyStyle, HSSFSheet sheetWisdom, HSSFSheet sheetAurora, String[] jgWisdom, int x) {
        // Each column restarts at x so the five MAP lists sit side by side; they line up row by
        // row only when each has the same number of lines.
        int rowNumAurora = x;
        for (String s : jgWisdom[4].split("\n")) {
            HSSFRow rowAurora = PythonToolUtils.getOrCreateRow(sheetAurora, rowNumAurora++);
            HSSFCell cell4 = rowAurora.createCell(4);
            cell4.setCellStyle(bodyStyle);
            PythonToolUtils.setCellValue(cell4, s);
        }
        rowNumAurora = x;
        for (String s : jgWisdom[5].split("\n")) {
            HSSFRow rowAurora = PythonToolUtils.getOrCreateRow(sheetAurora, rowNumAurora++);
            HSSFCell cell5 = rowAurora.createCell(5);
            cell5.setCellStyle(bodyStyle);
            PythonToolUtils.setCellValue(cell5, s);
        }
        rowNumAurora = x;
        for (String s : jgWisdom[6].split("\n")) {
            HSSFRow rowAurora = PythonToolUtils.getOrCreateRow(sheetAurora, rowNumAurora++);
            HSSFCell cell6 = rowAurora.createCell(6);
            cell6.setCellStyle(bodyStyle);
            PythonToolUtils.setCellValue(cell6, s);
        }
        rowNumAurora = x;
        for (String s : jgWisdom[7].split("\n")) {
            HSSFRow rowAurora = PythonToolUtils.getOrCreateRow(sheetAurora, rowNumAurora++);
            HSSFCell cell7 = rowAurora.createCell(7);
            cell7.setCellStyle(bodyStyle);
            PythonToolUtils.setCellValue(cell7, s);
        }
        rowNumAurora = x;
        for (String s : jgWisdom[8].split("\n")) {
            HSSFRow rowAurora = PythonToolUtils.getOrCreateRow(sheetAurora, rowNumAurora++);
            HSSFCell cell8 = rowAurora.createCell(8);
            cell8.setCellStyle(bodyStyle);
            PythonToolUtils.setCellValue(cell8, s);
        }
        // POI 5 refuses a one-cell region
        for (short i = 0; i < 3 && rowNumAurora - 1 > x; i++) {
            sheetAurora.addMergedRegion(new CellRangeAddress(x, rowNumAurora - 1, i, i));
        }
        return rowNumAurora;
    }

    /**
     * Writes the AM name once in column 0 at row rowNumAurora, then the IP and MAC lines in
     * columns 1 and 2 from x downward. The caller passes rowNumAurora equal to x, and x is always
     * returned, so these rows do not advance the caller's counter.
     */
    private static int getRowNumAurora(HSSFCellStyle bodyStyle, HSSFSheet sheetAurora, int rowNumAurora, String[] jgWisdom, int x) {
        HSSFRow rowAurora = PythonToolUtils.getOrCreateRow(sheetAurora, rowNumAurora++);
        HSSFCell cell = rowAurora.createCell(0);
        cell.setCellStyle(bodyStyle);
        PythonToolUtils.setCellValue(cell, jgWisdom[0]);
        rowNumAurora = x;
        for (String s : jgWisdom[1].split("\n")) {
            rowAurora = PythonToolUtils.getOrCreateRow(sheetAurora, rowNumAurora++);
            HSSFCell cell1 = rowAurora.createCell(1);
            cell1.setCellStyle(bodyStyle);
            PythonToolUtils.setCellValue(cell1, s);
        }
        rowNumAurora = x;
        for (String s : jgWisdom[2].split("\n")) {
            rowAurora = PythonToolUtils.getOrCreateRow(sheetAurora, rowNumAurora++);
            HSSFCell cell2 = rowAurora.createCell(2);
            cell2.setCellStyle(bodyStyle);
            PythonToolUtils.setCellValue(cell2, s);
        }
        rowNumAurora = x;
        return rowNumAurora;
    }

    /**
     * Creates the second sheet with 15 headed columns and lets getRowNumWisdom place each temp1
     * record, passing the next free row from one call to the next.
     */
    private static HSSFSheet getSheetWisdom(List<String[]> wisdomList, List<String[]> showApConfigList, List<String[]> apMacList, HSSFWorkbook workbook, HSSFCellStyle headerStyle, HSSFCellStyle bodyStyle) {
        HSSFSheet sheetWisdom = workbook.createSheet("智分AP");
        int[] headerColIndexWisdom = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
        int[] headerColWidthWisdom = {30, 15, 10, 40, 20, 20, 20, 8, 8, 40, 20, 20, 10, 10, 15};
        String[] headersWisdom = {"设备命名", "设备型号", "硬件版本", "软件版本", "序列号", "mac地址", "IP地址", "slot", "微ap硬件版本", "微ap软件版本", "微ap序列号", "微ap_mac地址", "微ap型号", "微AP在线情况", "接口速率"};
        HSSFRow rowWisdom = PythonToolUtils.getOrCreateRow(sheetWisdom, 0);
        for (int i = 0; i < headerColIndexWisdom.length; i++) {
            sheetWisdom.setColumnWidth((short) headerColIndexWisdom[i], (short) (headerColWidthWisdom[i] * 256));
            HSSFCell cell = rowWisdom.createCell((short) headerColIndexWisdom[i]);
            cell.setCellStyle(headerStyle);
            PythonToolUtils.setCellValue(cell, headersWisdom[i]);
        }
        int rowNumWisdom = 1;
        for (String[] wisdom : wisdomList) {
            rowNumWisdom = getRowNumWisdom(showApConfigList, apMacList, bodyStyle, sheetWisdom, rowNumWisdom, wisdom);
        }
        return sheetWisdom;
    }

    /**
     * Only records whose product value contains AM get rows; any other record leaves the row
     * number unchanged. The first row takes columns 0 to 5 from the AP fields and column 6 from
     * the summary IP, the slot writer fills it and the rows below, and columns 0 to 6 are merged
     * over the slot rows.
     */
    private static int getRowNumWisdom(List<String[]> showApConfigList, List<String[]> apMacList, HSSFCellStyle bodyStyle, HSSFSheet sheetWisdom, int rowNumWisdom, String[] wisdom) {
        if (StringUtils.contains(wisdom[1], "AM")) {
            int x = rowNumWisdom;
            HSSFRow rowWisdom = PythonToolUtils.getOrCreateRow(sheetWisdom, rowNumWisdom++);
            for (short i = 0; i < 6; i++) {
                HSSFCell cell = rowWisdom.createCell(i);
                cell.setCellStyle(bodyStyle);
                PythonToolUtils.setCellValue(cell, wisdom[i]);
            }
            // The IP is looked up by AP name in the summary; a blank name skips the lookup and
            // leaves column 6 unwritten.
            if (StringUtils.isNotBlank(wisdom[0])) {
                writeApConfigAddress(showApConfigList, bodyStyle, wisdom, rowWisdom);
            }
            rowNumWisdom = getRowNumWisdom(apMacList, bodyStyle, sheetWisdom, rowNumWisdom, wisdom, rowWisdom);
            // The slot writer returns one past a trailing padding row, so the last slot row lies
            // two back. Example: x = 1 with two slots fills rows 1 and 2, pads row 3 and returns
            // 4, giving y = 2; with one slot y equals x and no merge is added.
            int y = rowNumWisdom - 2;
            if (x == y) {
                return rowNumWisdom;
            }
            for (short i = 0; i < 7; i++) {
                sheetWisdom.addMergedRegion(new CellRangeAddress(x, y, i, i));
            }
        }
        return rowNumWisdom;
    }

    /**
     * Writes the IP of each summary row whose name equals the AP name into column 6; with several
     * matches the last write stays.
     */
    private static void writeApConfigAddress(List<String[]> showApConfigList, HSSFCellStyle bodyStyle, String[] wisdom, HSSFRow rowWisdom) {
        for (String[] showApConfig : showApConfigList) {
            if (Objects.equals(showApConfig[0], wisdom[0])) {
                HSSFCell cell = rowWisdom.createCell(6);
                cell.setCellStyle(bodyStyle);
                PythonToolUtils.setCellValue(cell, showApConfig[1]);
            }
        }
    }

    /**
     * Writes one row per slot, counting the lines of wisdom[6]: columns 7 to 11 take line i of
     * wisdom[6] to wisdom[10], so each of those must have at least as many lines as wisdom[6], or
     * an ArrayIndexOutOfBoundsException follows. An empty slot list still counts as one line,
     * since splitting an empty string gives one element.
     */
    private static int getRowNumWisdom(List<String[]> apMacList, HSSFCellStyle bodyStyle, HSSFSheet sheetWisdom, int rowNumWisdom, String[] wisdom, HSSFRow rowWisdom) {
        for (int i = 0; i < wisdom[6].split("\n").length; i++) {
            for (short m = 6; m < 11; m++) {
                HSSFCell cell = rowWisdom.createCell((short) (m + 1));
                cell.setCellStyle(bodyStyle);
                PythonToolUtils.setCellValue(cell, wisdom[m].split("\n")[i]);
            }
            // wisdom[10] is the per-slot MAC and the key for the MAP name and online state taken
            // from apMacList; column 14 gets the interface speed from wisdom[11].
            String[] split = wisdom[10].split("\n");
            HSSFCell cell = rowWisdom.createCell(14);
            cell.setCellStyle(bodyStyle);
            PythonToolUtils.setCellValue(cell, StringUtils.defaultString(wisdom[11]));
            // Columns 12 and 13 take the MAP name and online state of the MAC-table entry whose
            // MAC equals this slot's MAC; with no match they stay unset.
            for (String[] apMac : apMacList) {
                if (Objects.equals(apMac[1], split[i])) {
                    HSSFCell cell1 = rowWisdom.createCell(12);
                    cell1.setCellStyle(bodyStyle);
                    PythonToolUtils.setCellValue(cell1, apMac[0]);
                    HSSFCell cell2 = rowWisdom.createCell(13);
                    cell2.setCellStyle(bodyStyle);
                    PythonToolUtils.setCellValue(cell2, apMac[2]);
                }
            }
            // The row for the next slot is fetched now, so after the last slot this row keeps only
            // the empty strings in columns 0 to 6; the comparison step skips it because it has no
            // cell 11.
            rowWisdom = PythonToolUtils.getOrCreateRow(sheetWisdom, rowNumWisdom++);
            for (short m = 0; m < 7; m++) {
                HSSFCell cell1 = rowWisdom.createCell(m);
                cell1.setCellStyle(bodyStyle);
                PythonToolUtils.setCellValue(cell1, "");
            }
        }
        return rowNumWisdom;
    }

    /**
     * fileBefore and fileEnd are workbook paths produced by format. Result columns are added in
     * memory to the before workbook, which is then saved to xlsFile; neither source file is
     * written. The output stream is opened before the inputs are read, so xlsFile is created or
     * truncated even if reading fails afterwards.
     */
    public static void buildContrastExcel(File xlsFile,String fileBefore,String fileEnd) throws IOException {
        String xlsFilePath = xlsFile.getAbsolutePath();
        FileInputStream fileInputStreamBefore = new FileInputStream(fileBefore);
        FileOutputStream fileOutputStream = new FileOutputStream(xlsFilePath);
        ///////前数据
        HSSFWorkbook hssfWorkbookBefore = new HSSFWorkbook(fileInputStreamBefore);
        HSSFFont defaultFont = PythonToolUtils.createDefaultFont(hssfWorkbookBefore);
        // POI styles belong to the workbook that created them, so both styles come from the before
        // workbook that receives the new cells.
        HSSFCellStyle headerStyle = PythonToolUtils.createHeaderStyle(hssfWorkbookBefore, defaultFont, IndexedColors.ORANGE.index);
        HSSFCellStyle bodyStyle = PythonToolUtils.createBodyStyle(hssfWorkbookBefore, defaultFont, IndexedColors.WHITE.index);

        ///////后数据
        FileInputStream fileInputStreamEnd = new FileInputStream(fileEnd);
        HSSFWorkbook hssfWorkbookEnd = new HSSFWorkbook(fileInputStreamEnd);

        // The first sheet is handled before the second; both steps write only into
        // hssfWorkbookBefore and only read hssfWorkbookEnd.
        informationAp(hssfWorkbookBefore, headerStyle, bodyStyle, hssfWorkbookEnd);

        informationWisdom(hssfWorkbookBefore, headerStyle, bodyStyle, hssfWorkbookEnd);

        hssfWorkbookBefore.write(fileOutputStream);
        fileInputStreamBefore.close();
        fileInputStreamEnd.close();
        fileOutputStream.close();
    }

    /**
     * Adds two headed columns, 11 and 12, to the first sheet and fills them for every data row;
     * the loop includes the last row because getLastRowNum is that row's index.
     */
    private static void informationAp(HSSFWorkbook hssfWorkbookBefore, HSSFCellStyle headerStyle, HSSFCellStyle bodyStyle, HSSFWorkbook hssfWorkbookEnd) {
        HSSFSheet sheetBeforeAp = hssfWorkbookBefore.getSheet("主AP清单");
        HSSFRow rowBefore = PythonToolUtils.getOrCreateRow(sheetBeforeAp, 0);
        sheetBeforeAp.setColumnWidth(11, 256 * 30);
        HSSFCell cell1 = rowBefore.createCell(11);
        cell1.setCellStyle(headerStyle);
        PythonToolUtils.setCellValue(cell1, "升级结果");
        sheetBeforeAp.setColumnWidth(12, 256 * 30);
        HSSFCell cell2 = rowBefore.createCell(12);
        cell2.setCellStyle(headerStyle);
        PythonToolUtils.setCellValue(cell2, "当前版本");
        HSSFSheet sheetEndAp = hssfWorkbookEnd.getSheet("主AP清单");
        for (int i = 1; i <= sheetBeforeAp.getLastRowNum(); i++) {
            writeMainApUpgradeResult(bodyStyle, sheetBeforeAp, sheetEndAp, i);
        }
    }

    /**
     * Matches by MAC in column 6. A changed online state is reported before the version is looked
     * at. The current version written is apBan2, the value from after the upgrade. Any row
     * missing cell 4, 6 or 10 throws NullPointerException.
     */
    private static void writeMainApUpgradeResult(HSSFCellStyle bodyStyle, HSSFSheet sheetBeforeAp, HSSFSheet sheetEndAp, int i) {
        HSSFRow rowBefore = PythonToolUtils.getOrCreateRow(sheetBeforeAp, i);
        String apMac1 = rowBefore.getCell(6).getRichStringCellValue().getString();
        String apBan1 = rowBefore.getCell(4).getRichStringCellValue().getString();
        String apStatus1 = rowBefore.getCell(10).getRichStringCellValue().getString();
        boolean found = false;
        HSSFCell cell11 = rowBefore.createCell(11);
        cell11.setCellStyle(bodyStyle);
        // Each before row scans the after sheet from row 1, so the work grows with the product of
        // both row counts; the first row with the same MAC decides the outcome.
        for (int j = 1; j <= sheetEndAp.getLastRowNum(); j++) {
            HSSFRow rowEnd = PythonToolUtils.getOrCreateRow(sheetEndAp, j);
            String apMac2 = rowEnd.getCell(6).getRichStringCellValue().getString();
            String apBan2 = rowEnd.getCell(4).getRichStringCellValue().getString();
            String apStatus2 = rowEnd.getCell(10).getRichStringCellValue().getString();
            if (Objects.equals(apMac1, apMac2)) {
                found = true;
                // Only an unchanged state leads to a version check and a column 12 value; a
                // changed state leaves column 12 empty.
                if (Objects.equals(apStatus1, apStatus2)) {
                    HSSFCell cell12 = rowBefore.createCell(12);
                    cell12.setCellStyle(bodyStyle);
                    PythonToolUtils.setCellValue(cell12, apBan2);
                    if (!Objects.equals(apBan1, apBan2)) {
                        PythonToolUtils.setCellValue(cell11, "升级成功");
                    } else {
                        PythonToolUtils.setCellValue(cell11, "版本未发送变化，请核准");
                    }
                } else {
                    PythonToolUtils.setCellValue(cell11, "原在线现离线，请排查");
                }
                break;
            }
        }
        if (!found) {
            PythonToolUtils.setCellValue(cell11, "not find");
        }
    }

    /**
     * Same steps as informationAp for the second sheet, with result columns 15 and 16. The loop
     * stops before the last row index, which in sheets written by getRowNumWisdom is a padding
     * row.
     */
    private static void informationWisdom(HSSFWorkbook hssfWorkbookBefore, HSSFCellStyle headerStyle, HSSFCellStyle bodyStyle, HSSFWorkbook hssfWorkbookEnd) {
        HSSFSheet sheetBeforeWisdom = hssfWorkbookBefore.getSheet("智分AP");
        HSSFRow rowBefore = PythonToolUtils.getOrCreateRow(sheetBeforeWisdom, 0);
        sheetBeforeWisdom.setColumnWidth(15, 256 * 30);
        HSSFCell cell5 = rowBefore.createCell(15);
        cell5.setCellStyle(headerStyle);
        PythonToolUtils.setCellValue(cell5, "升级结果");
        sheetBeforeWisdom.setColumnWidth(16, 256 * 30);
        HSSFCell cell6 = rowBefore.createCell(16);
        cell6.setCellStyle(headerStyle);
        PythonToolUtils.setCellValue(cell6, "当前版本");
        HSSFSheet sheetEndWisdom = hssfWorkbookEnd.getSheet("智分AP");
        for (int i = 1; i < sheetBeforeWisdom.getLastRowNum(); i++) {
            writeWisdomApUpgradeResult(bodyStyle, sheetBeforeWisdom, sheetEndWisdom, i);
        }
    }

    /**
     * The outcome is written step by step. It starts as the offline message, is replaced when the
     * states are equal, and becomes success only when the version also differs. Rows with no cell
     * 11 (padding rows) are skipped.
     */
    private static void writeWisdomApUpgradeResult(HSSFCellStyle bodyStyle, HSSFSheet sheetBeforeWisdom, HSSFSheet sheetEndWisdom, int i) {
        HSSFRow rowBefore = PythonToolUtils.getOrCreateRow(sheetBeforeWisdom, i);
        if (rowBefore.getCell(11) == null) {
            return;
        }
        // The key is the slot MAC in column 11, the compared version is the slot software version
        // in column 9, and the state is column 13; a row that has cell 11 but lacks cell 9 or 13
        // throws NullPointerException.
        String apMac1 = rowBefore.getCell(11).getRichStringCellValue().getString();
        String apBan1 = rowBefore.getCell(9).getRichStringCellValue().getString();
        String apStatus1 = rowBefore.getCell(13).getRichStringCellValue().getString();
        boolean found = false;
        HSSFCell cell15 = rowBefore.createCell(15);
        cell15.setCellStyle(bodyStyle);
        // The after sheet is searched from row 1 up to but not including its last row, and its
        // rows without cell 11 are skipped in the same way.
        for (int j = 1; j < sheetEndWisdom.getLastRowNum(); j++) {
            HSSFRow rowEnd = PythonToolUtils.getOrCreateRow(sheetEndWisdom, j);
            if (rowEnd.getCell(11) == null) {
                continue;
            }
            String apMac2 = rowEnd.getCell(11).getRichStringCellValue().getString();
            String apBan2 = rowEnd.getCell(9).getRichStringCellValue().getString();
            String apStatus2 = rowEnd.getCell(13).getRichStringCellValue().getString();
            if (Objects.equals(apMac1, apMac2)) {
                found = true;
                PythonToolUtils.setCellValue(cell15, "原在线现离线，请排查");
                if (Objects.equals(apStatus1, apStatus2)) {
                    // Column 16 is written only when the states match, and holds the version from
                    // the after workbook.
                    HSSFCell cell16 = rowBefore.createCell(16);
                    cell16.setCellStyle(bodyStyle);
                    PythonToolUtils.setCellValue(cell16, apBan2);
                    PythonToolUtils.setCellValue(cell15, "版本未发送变化，请核准");
                    if (!Objects.equals(apBan1, apBan2)) {
                        PythonToolUtils.setCellValue(cell15, "升级成功");
                    }
                }
                break;
            }
        }
        // A before row whose MAC has no counterpart in the after sheet gets the fixed not-found
        // text, and column 16 stays empty.
        if (!found) {
            PythonToolUtils.setCellValue(cell15, "not find");
        }
    }

}
