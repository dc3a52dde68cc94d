/*
 * Extracts and compares configuration text by indentation: a line whose first character is not
 * blank opens a top-level section, a line with one leading whitespace character is a second-level
 * entry, and lines indented further belong to it. filter works directly on the text, matching
 * lines by keyword and pulling in each match's parent line and indented children. contrast binds
 * both configurations into one Jython interpreter and parses them with the two TextFSM templates
 * that the script in model writes to disk. It then uses clean, findCatalogue and handleThree on
 * the raw lines to build a report of lines added in configuration 2, followed by lines removed
 * from it.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import com.prirarix.pctool.plugins.toolkit.util.PythonToolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.python.core.PyList;
import org.python.util.PythonInterpreter;

/**
 * 配置文件处理类
 */
public class ConfigIndexService {
    /**
     * The script writes two TextFSM templates into the working directory, and contrast reads them
     * back by the same file names. show_run.template records one row per line starting with a
     * non-whitespace character, holding that line, the following lines with exactly one leading
     * whitespace character, and those with exactly two; lines indented three or more match
     * neither. show_run2.template records one row per one-space line together with its two-space
     * lines. Continue.Record saves the previous row before the new heading is captured on the same
     * line.
     */
    private final static String model = "temp='''Value View (\\S.*)\n" +
            "Value List View_1 (\\s\\S.*)\n" +
            "Value List View_2 (\\s\\s\\S.*)\n" +
            "\n" +
            "Start\n" +
            "  ^\\S.* -> Continue.Record\n" +
            "  ^${View}\n" +
            "  ^${View_1}\n" +
            "  ^${View_2}\n" +
            "'''\n" +
            "with open('./show_run.template', 'w') as fp:\n" +
            "   fp.write(temp)\n" +
            "temp2 = '''Value View (\\s\\S.*)\n" +
            "Value List View_1 (\\s\\s\\S.*)\n" +
            "\n" +
            "Start\n" +
            "  ^\\s\\S.* -> Continue.Record\n" +
            "  ^${View}\n" +
            "  ^${View_1}\n" +
            "'''\n" +
            "with open('./show_run2.template', 'w') as fp:\n" +
            "  fp.write(temp2)";

    /*
     * @desc 根据搜索条件过滤出指定参数
     * @params source 源配置文件内容
     *                   filterKeyword   过滤关键字内容
     *                   replaceParam    被替换内容
     *                   param           替换内容
     * @return 过滤后的配置文件
     */
    public static String filter(String source, String filterKeyword, String replaceParam, String param) {
        // Each alternative of the keyword is padded with lazy wildcards so it can match anywhere
        // in the line; for example "vlan|ip" becomes "vlan.*?|.*?ip", giving the pattern
        // "(.*?vlan.*?|.*?ip.*?)\r". Other regex metacharacters in the keyword are not escaped.
        filterKeyword = StringUtils.replace(filterKeyword, "|", ".*?|.*?");
        // Splitting on "\n" alone keeps the trailing "\r" of CRLF lines, which the pattern
        // requires, so a line without "\r", such as an LF-only line or an unterminated last line,
        // never matches.
        String[] split = source.split("\n");
        Pattern pattern = Pattern.compile("(.*?" + filterKeyword + ".*?)\\r");
        List<String> inputList = new ArrayList<>();
        for (int i = 0; i < split.length; i++) {
            Matcher matcher = pattern.matcher(split[i]);
            if (matcher.find()) {
                String result = matcher.group();
                // A match whose first character is blank is an indented line, so its owning
                // top-level line and the siblings between them are pulled in before it.
                if (!StringUtils.isNotBlank(result.substring(0, 1))) {
                    List<String> inputReverseList = new ArrayList<>();
                    // Walks upward collecting lines until it reaches one whose first character is
                    // not blank; index 0 is never checked. The collected lines, reversed back into
                    // file order, and the match are added only when such a parent is found.
                    // Example: for lines "interface A", " ip x", " desc y", a match on " desc y"
                    // adds all three.
                    for (int m = i - 1; m > 0; m--) {
                        inputReverseList.add(split[m]);
                        if (StringUtils.isNotBlank(split[m].substring(0, 1))) {
                            Collections.reverse(inputReverseList);
                            inputList.addAll(inputReverseList);
                            inputList.add(result);
                            break;
                        }
                    }
                    // Following lines are appended while their first character is blank, so the
                    // scan stops at the next top-level line. A blank CRLF line ("\r") counts as
                    // indented and is kept, while an empty line makes substring(0, 1) throw.
                    for (int m = i + 1; m < split.length; m++) {
                        // 判断不是顶格配置，就加入到 这个集合
                        if (!StringUtils.isNotBlank(split[m].substring(0, 1))) {
                            inputList.add(split[m]);
                        } else {
                            break;
                        }
                    }
                }
                else {
                    // A top-level match is written with every indented line after it. A line
                    // already added as a child of an earlier match is added again if it matches as
                    // well.
                    inputList.add(result);
                    for (int m = i + 1; m < split.length; m++) {
                        // 判断不是顶格配置，就加入到 这个集合
                        if (!StringUtils.isNotBlank(split[m].substring(0, 1))) {
                            inputList.add(split[m]);
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        // Each line gets replaceParam replaced by param, and the joined text is trimmed after
        // every append. This drops the empty first join element and each line's trailing "\r", but
        // it also strips the indentation of the first line: joining "" with "  ip x\r" yields "ip
        // x".
        String result = "";
        for (String s : inputList) {
            s = StringUtils.replace(s, replaceParam, param);
            result = String.join("\n", result, s).trim();
        }

        // An empty result is replaced by a fixed not-found message, so callers get text rather
        // than an empty string.
        if (StringUtils.isBlank(result)) {
            result = "未检索到相关配置参数";
        }
        return result;
    }


    /*
     * @desc 对比两个配置文件，输出配置2相对配置1的新增配置和删减配置
     * @params file1 配置1内容
     *         file2 配置2内容
     * @return 对比结果
     * @throws IOException
     */
    public static String contrast(String file1, String file2) throws IOException {
        // These CRLF line arrays are used for exact-line lookups by clean, findCatalogue and the
        // child scans, while TextFSM and handleThree receive file1 and file2 unsplit.
        String[] split1 = file1.split("\r\n");
        String[] split2 = file2.split("\r\n");
        // All four parses share this interpreter: peizhi1 and peizhi2 are bound as Python
        // variables, and each result is read back by name after its exec.
        PythonInterpreter pythonInterpreter = PythonToolUtils.setJython(model);

        pythonInterpreter.set("peizhi1", file1);
        pythonInterpreter.exec(
                "with open('show_run.template', 'r') as f:\n                fsm = TextFSM(f)\n                show_run1 = fsm.ParseText(peizhi1)");
        List<String[]> show_run1List = new ArrayList<>();
        // Each parsed row comes back as a PyList. getList flattens it into a fixed-width String[]:
        // three columns here (top line, one-space lines, two-space lines) and two for the second
        // template.
        List<PyList> show_run1 = (List) pythonInterpreter.get("show_run1").__tojava__(List.class);
        getList(show_run1, show_run1List, 3);
        pythonInterpreter.exec(
                "with open('show_run2.template', 'r') as f:\n                fsm = TextFSM(f)\n                show_run_erji1 = fsm.ParseText(peizhi1)");
        List<String[]> show_run_erji1List = new ArrayList<>();
        List<PyList> show_run_erji1 = (List) pythonInterpreter.get("show_run_erji1").__tojava__(List.class);
        getList(show_run_erji1, show_run_erji1List, 2);

        // Only second-level entries with at least one two-space child are kept as candidate
        // headings. catalogue1_1List then holds their heading text, still carrying its leading
        // whitespace, so it can equal a raw line exactly.
        List<String[]> catalogue1List = new ArrayList<>();

//        遍历二级标题截取后续的配置内的目录数据
        for (String[] strings : show_run_erji1List) {
            if (StringUtils.isNotBlank(strings[1])) {
                //通过标题获取所有的数据
                catalogue1List.add(strings);
            }
        }


        /**
         * 第一个文件二级配置
         */
        List<String> catalogue1_1List = new ArrayList<>();
        for (String[] strings : catalogue1List) {
            catalogue1_1List.add(strings[0]);
        }

        pythonInterpreter.set("peizhi2", file2);
        pythonInterpreter.exec(
                "with open('show_run2.template', 'r') as f:\n                fsm = TextFSM(f)\n                show_run_erji2 = fsm.ParseText(peizhi2)");
        List<String[]> show_run_erji2List = new ArrayList<>();
        List<PyList> show_run_erji2 = (List) pythonInterpreter.get("show_run_erji2").__tojava__(List.class);
        getList(show_run_erji2, show_run_erji2List, 2);


        List<String[]> catalogue2List = new ArrayList<>();

        for (String[] strings : show_run_erji2List) {
            if (StringUtils.isNotBlank(strings[1])) {
                //通过标题获取所有的数据
                catalogue2List.add(strings);
            }
        }

        List<String> catalogue2_2List = new ArrayList<>();
        for (String[] strings : catalogue2List) {
            catalogue2_2List.add(strings[0]);
        }


        //过滤第一个文件的一级标题!
        show_run1List = show_run1List.stream().filter(u -> !Objects.equals(u[0], "!")).collect(
                Collectors.toList());
        pythonInterpreter.exec(
                "with open('show_run.template', 'r') as f:\n                fsm = TextFSM(f)\n                show_run2 = fsm.ParseText(peizhi2)");
        List<String[]> show_run2List = new ArrayList<>();
        List<PyList> show_run2 = (List) pythonInterpreter.get("show_run2").__tojava__(List.class);
        getList(show_run2, show_run2List, 3);
        //过滤第二个文件的一级标题!
        show_run2List = show_run2List.stream().filter(u -> !Objects.equals(u[0], "!")).collect(
                Collectors.toList());

        //Configuration1一级标题集合
        List<String> view1 = new ArrayList<>();
        //Configuration2一级标题集合
        List<String> view2 = new ArrayList<>();
        //Configuration1二级标题集合
        List<String> view31 = new ArrayList<>();
        //Configuration2二级标题集合
        List<String> view32 = new ArrayList<>();


        for (String[] strings : show_run1List) {
            view1.add(strings[0]);
            if (StringUtils.isNotBlank(strings[1]) && StringUtils.isNotBlank(strings[2])) {
                //通过标题获取所有的数据
                view31.add(strings[1]);
            }
        }
        for (String[] strings : show_run2List) {
            view2.add(strings[0]);
            if (StringUtils.isNotBlank(strings[1]) && StringUtils.isNotBlank(strings[2])) {
                //通过标题获取所有的数据
                view32.add(strings[1]);
            }

        }

        //二级标题联合集合
        List<String> newCatalogue1 = clean(catalogue1_1List, split1);
        List<String> newCatalogue2 = clean(catalogue2_2List, split2);

        //把两个集合进行对比 获取相同的标题
        List<String> unionCatalogue = new ArrayList<>();
        for (String str : newCatalogue1) {
            if (newCatalogue2.stream().map(String::trim).collect(Collectors.toList()).contains(str.trim())) {
                unionCatalogue.add(str);
            }
        }


        //拿一级标题跟一级标题进行对比--获取两个文件他们之间的差异的一级标题!
        List<String> differentView1 = new ArrayList<>();
        List<String> differentView2 = new ArrayList<>();
        // Top-level headings are compared after trimming: differentView1 holds sections found only
        // in file 1, reported as removed, and differentView2 holds those found only in file 2,
        // reported as added.
        for (String str : view1) {
            if (!view2.stream().map(String::trim).collect(Collectors.toList()).contains(str.trim())) {
                differentView1.add(str);
            }
        }
        for (String str : view2) {
            if (!view1.stream().map(String::trim).collect(Collectors.toList()).contains(str.trim())) {
                differentView2.add(str);
            }
        }
        String configText = "配置2新增配置:";
        // Each section found only in file 2 is written as its top line, then all its one-space
        // lines, then all its two-space lines, so the two levels are grouped rather than
        // interleaved as in the file. The first line of each group has lost its indentation to the
        // trim in getList.
        for (String str : differentView2) {
            for (String[] strings : show_run2List) {
                if (Objects.equals(str, strings[0]) && StringUtils.isNotBlank(str)) {
                    if (StringUtils.isNotBlank(strings[0])) {
                        configText = String.join("\n", configText, strings[0]);
                    }
                    if (StringUtils.isNotBlank(strings[1])) {
                        for (String st : strings[1].split("\n")) {
                            configText = String.join("\n", configText, st);
                        }
                    }
                    if (StringUtils.isNotBlank(strings[2])) {
                        for (String st : strings[2].split("\n")) {
                            configText = String.join("\n", configText, st);
                        }
                    }

                }

            }

        }
        // For sections in both files, one-space lines are compared by trimmed text, and those
        // found only in file 2 are written under the section's top line. Every pair of rows with
        // equal top lines is compared, so a top line repeated in either file gives repeated
        // output.
        for (String[] strings : show_run1List) {
            for (String[] arrays : show_run2List) {
                if (Objects.equals(strings[0], arrays[0])) {
                    List<String> s1 = Arrays.asList(strings[1].split("\n"));
                    List<String> s2 = Arrays.asList(arrays[1].split("\n"));
                    List<String> different1 = new ArrayList<>();
                    List<String> different2 = new ArrayList<>();
                    for (String str : s1) {
                        if (!s2.stream().map(String::trim).collect(Collectors.toList()).contains(str.trim())) {
                            different1.add(str);
                        }
                    }
                    for (String str : s2) {
                        if (!s1.stream().map(String::trim).collect(Collectors.toList()).contains(str.trim())) {
                            different2.add(str);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(different2)) {
                            configText = String.join("\n", configText, strings[0]);
                            for (String str : different2) {
                                configText = String.join("\n", configText, str);
                            }

                    }

                }
            }
        }


        List<String> view12 = new ArrayList<>();
        List<String> view22 = new ArrayList<>();
        for (String[] strings : show_run_erji1List) {
            view12.add(strings[0]);
        }
        for (String[] strings : show_run_erji2List) {
            view22.add(strings[0]);
        }

        //拿File1二级标题和Files中的二级标题进行对比-获取两个文件之间的不同二级标题项
        List<String> differentView12 = new ArrayList<>();
        List<String> differentView22 = new ArrayList<>();

        // Second-level headings that have children, taken before clean, are collected here when
        // they appear only in file 2; each one is then looked up as an exact line of file 2.
        for (String str : catalogue1_1List) {
            if (!catalogue2_2List.stream().map(String::trim).collect(Collectors.toList()).contains(str.trim())) {
                differentView12.add(str);
            }
        }

        for (String str : catalogue2_2List) {
            if (!catalogue1_1List.stream().map(String::trim).collect(Collectors.toList()).contains(str.trim())) {
                differentView22.add(str);
            }
        }


        //如果在配置1中找不到这个相对应的标题名字的话,那就去files2里面把配置拿出来
        for (String str : differentView22) {
            // Each exact occurrence is written with its top-level parent, found by scanning upward
            // without reaching index 0, then the heading, then the following lines whose second
            // character is whitespace. For example, " vlan 10" followed by "  name x" and " vlan
            // 20" writes the parent, " vlan 10" and "  name x", and stops at " vlan 20". A line
            // shorter than two characters makes substring throw, and the catch ends the scan.
            for (int i = 0; i < split2.length; i++) {
                if (Objects.equals(str, split2[i])) {
                    for (int m = i - 1; m > 0; m--) {
                        // 向上查找所属的顶格配置
                        if (StringUtils.isNotBlank(split2[m].substring(0, 1))) {
                            configText = String.join("\n", configText, split2[m]);
                            break;
                        }
                    }
                    configText = String.join("\n", configText, str);
                    for (int n = i + 1; n < split2.length; n++) {
                        try {
                            // 第二个字符为空白的行追加到结果中
                            if (StringUtils.isBlank(split2[n].substring(1, 2))) {
                                configText = String.join("\n", configText, split2[n]);
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            break;
                        }
                    }
                }

            }
        }

        // For headings present in both files, handleThree gathers the deeper lines under every
        // occurrence in each file. Lines found only in file 2 are written after the parent found
        // in file 2 and the heading. Together, the two conditions fire whenever differentCy2 is
        // non-empty.
        for (String str : unionCatalogue) {
            List<String> zuzu1 = handleThree(str, file1);
            List<String> zuzu2 = handleThree(str, file2);
            List<String> differentCy1 = new ArrayList<>();
            List<String> differentCy2 = new ArrayList<>();
            for (String st : zuzu1) {
                if (!zuzu2.stream().map(String::trim).collect(Collectors.toList()).contains(st.trim())) {
                    differentCy1.add(st);
                }
            }
            for (String st : zuzu2) {
                if (!zuzu1.stream().map(String::trim).collect(Collectors.toList()).contains(st.trim())) {
                    differentCy2.add(st);
                }
            }
            // When both sides differ, only the file 2 lines are written here, under the parent
            // found in file 2.
            if (CollectionUtils.isNotEmpty(differentCy1) && CollectionUtils.isNotEmpty(differentCy2)) {
                configText = String.join("\n", configText, findCatalogue(str, split2));
                configText = String.join("\n", configText, str);
                for (String s : differentCy2) {
                    configText = String.join("\n", configText, s);
                }
            }
            if (CollectionUtils.isEmpty(differentCy1) && CollectionUtils.isNotEmpty(differentCy2)) {
                configText = String.join("\n", configText, findCatalogue(str, split2));
                configText = String.join("\n", configText, str);
                for (String s : differentCy2) {
                    configText = String.join("\n", configText, s);
                }
            }

        }

        // Everything after this header lists lines present in configuration 1 but missing from
        // configuration 2, built by the same steps as the additions with the files' roles swapped.
        configText = String.join("\n", configText, "配置2删减配置:");

        for (String str : differentView1) {
            for (String[] strings : show_run1List) {
                if (Objects.equals(str, strings[0]) && StringUtils.isNotBlank(str)) {
                    if (StringUtils.isNotBlank(strings[0])) {
                        configText = String.join("\n", configText, strings[0]);
                    }
                    if (StringUtils.isNotBlank(strings[1])) {
                        for (String st : strings[1].split("\n")) {
                            configText = String.join("\n", configText, st);

                        }
                    }
                    if (StringUtils.isNotBlank(strings[2])) {
                        for (String s : strings[2].split("\n")) {
                            configText = String.join("\n", configText, s);

                        }
                    }

                }

            }

        }
        // Here the file 1 side is written: one-space lines of a shared section that have no
        // trimmed equal in file 2 go under the section's top line.
        for (String[] strings : show_run1List) {
            for (String[] arrays : show_run2List) {
                if (Objects.equals(strings[0], arrays[0])) {
                    List<String> s1 = Arrays.asList(strings[1].split("\n"));
                    List<String> s2 = Arrays.asList(arrays[1].split("\n"));
                    List<String> different1 = new ArrayList<>();
                    List<String> different2 = new ArrayList<>();

                    for (String str : s1) {
                        if (!s2.stream().map(String::trim).collect(Collectors.toList()).contains(str.trim())) {
                            different1.add(str);
                        }
                    }
                    for (String str : s2) {
                        if (!s1.stream().map(String::trim).collect(Collectors.toList()).contains(str.trim())) {
                            different2.add(str);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(different1)) {
                            configText = String.join("\n", configText, strings[0]);
                            for (String str : different1) {
                                configText = String.join("\n", configText, str);
                            }

                    }

                }
            }

        }

        // This mirrors the file 2 heading scan over split1, but it checks the line length instead
        // of catching the exception.
        for (String str : differentView12) {
            for (int i = 0; i < split1.length; i++) {
                if (Objects.equals(str, split1[i])) {
                    for (int m = i - 1; m > 0; m--) {
                        // 向上查找所属的顶格配置
                        if (StringUtils.isNotBlank(split1[m].substring(0, 1))) {
                            configText = String.join("\n", configText, split1[m]);
                            break;
                        }

                    }
                    configText = String.join("\n", configText, str);
                    // As in the file 2 loop, a line shorter than two characters ends the child scan.
                    for (int n = i + 1; n < split1.length; n++) {
                        // 第二个字符为空白的行追加到结果中
                        if (split1[n].length() > 1 && StringUtils.isBlank(split1[n].substring(1, 2))) {
                            configText = String.join("\n", configText, split1[n]);
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        // This mirrors the earlier union loop with file 1 as the source: parents come from split1,
        // and lines found only in file 1 are written whenever differentCy1 is non-empty.
        for (String str : unionCatalogue) {
            List<String> zuzu1 = handleThree(str, file1);
            List<String> zuzu2 = handleThree(str, file2);
            List<String> differentCy1 = new ArrayList<>();
            List<String> differentCy2 = new ArrayList<>();
            for (String st : zuzu1) {
                if (!zuzu2.stream().map(String::trim).collect(Collectors.toList()).contains(st.trim())) {
                    differentCy1.add(st);
                }
            }
            for (String st : zuzu2) {
                if (!zuzu1.stream().map(String::trim).collect(Collectors.toList()).contains(st.trim())) {
                    differentCy2.add(st);
                }
            }
            if (CollectionUtils.isNotEmpty(differentCy1) && CollectionUtils.isNotEmpty(differentCy2)) {
                configText = String.join("\n", configText, findCatalogue(str, split1));
                configText = String.join("\n", configText, str);
                for (String s : differentCy1) {
                    configText = String.join("\n", configText, s);
                }
            }

            // Only the one-sided case for file 1 is handled here. The case where both sides differ
            // is handled above with the file 1 lines alone.
            if (CollectionUtils.isNotEmpty(differentCy1) && CollectionUtils.isEmpty(differentCy2)) {
                configText = String.join("\n", configText, findCatalogue(str, split1));
                configText = String.join("\n", configText, str);
                for (String s : differentCy1) {
                    configText = String.join("\n", configText, s);
                }
            }
        }

        if (StringUtils.isBlank(configText)) {
            configText = "参数对比未找到差异";
        }
        return configText;
    }

    /**
     * Flattens TextFSM rows: a list value is joined with "\n" and trimmed, and a scalar value is
     * kept through toString. The trim removes the empty first join element and the leading
     * whitespace of the first item only, so [" a", " b"] becomes "a\n b". A row longer than num
     * throws ArrayIndexOutOfBoundsException, and a shorter one leaves null slots.
     */
    private static void getList(List<PyList> pyLists, List<String[]> list, int num) {
        for (PyList pyList : pyLists) {
            String[] content = new String[num];
            for (int i = 0; i < pyList.size(); i++) {
                if (pyList.get(i) instanceof PyList) {
                    PyList o1 = (PyList) pyList.get(i);
                    String o = "";
                    for (Object o2 : o1) {
                        o = String.join("\n", o, o2.toString());
                    }
                    content[i] = o.trim();
                } else {
                    content[i] = pyList.get(i).toString();
                }
            }
            list.add(content);
        }
    }

    /**
     * Duplicates in list, or repeated matching lines in split, produce repeated entries. A match
     * on the last line, or before a next line shorter than two characters, is skipped.
     */
    public static List<String> clean(List<String> list, String[] split) {
        List<String> newList = new ArrayList<>();
        for (String s : list) {
            for (int i = 0; i < split.length; i++) {
                // Example: with split [" vlan 10", "  name x"], " vlan 10" is kept because the
                // next line has a space at index 1; if the next line is " name x" instead, it is
                // dropped.
                if (Objects.equals(s, split[i]) && i + 1 < split.length && split[i + 1].length() > 1
                        && StringUtils.isBlank(split[i + 1].substring(1, 2))) {
                    newList.add(s);
                }
            }
        }
        return newList;
    }

    /**
     * For the first exact occurrence of s that has a parent, returns the nearest line above it
     * whose first character is not blank, scanning no higher than index 1; later occurrences are
     * tried only when an earlier one has no such line. Returns null when s is absent or no
     * occurrence has a parent.
     */
    public static String findCatalogue(String s, String[] split) {
        for (int i = 0; i < split.length; i++) {
            if (Objects.equals(s, split[i])) {
                for (int m = i - 1; m > 0; m--) {
                    // 向上查找所属的顶格配置
                    if (StringUtils.isNotBlank(split[m].substring(0, 1))) {
                        return split[m];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects every non-blank line between each occurrence of s and the next line indented by
     * fewer than two whitespace characters. Because the
     * lookbehind keeps s out of the group, s itself is not included.
     */
    public static List<String> handleThree(String s, String file) {
        List<String> list = new ArrayList<>();
        String replace = s;
        // s is quoted, so its regex characters match literally, but it can match inside a longer
        // line: for " vlan 1", the line " vlan 10" also matches and contributes "0". Example: in
        // "a\r\n b\r\n  c\r\n  d\r\n e\r\n" with s " b", the group is "\r\n  c\r\n  d\r\n",
        // because the lazy match ends only at a newline followed by at most one whitespace
        // character and then a non-whitespace one. An occurrence with no such newline after it
        // yields nothing.
        Pattern pattern = Pattern.compile("(?<=" + Pattern.quote(replace) + ")(.*?)\\n(?=\\s?\\S)", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(file);
        List<String> wrapList = new ArrayList<>();
        while (matcher.find()) {
            String group = matcher.group();
            wrapList.add(group);
        }
        for (String str : wrapList) {
            // Splitting on "\r\n" turns the rest of the heading line into an empty entry, which
            // the blank check drops; the kept entries retain their indentation.
            String[] split = str.split("\r\n");
            for (String st : split) {
                if (StringUtils.isNotBlank(st)) {
                    list.add(st);
                }
            }
        }
        return list;
    }
}
