/*
 * Cuts the output of a device log command down to the lines inside a time window that ends at the
 * newest timestamp in that output. The getLineRangeByFilterTime methods locate the section,
 * findBoundaryTime picks the boundary "*Mon d hh:mm:ss" stamp, and the window from the CmdFeature
 * is subtracted from it. buildRangeByTime then rescans the text and moves one edge of the range.
 * Commands ending in "re" are treated as newest-first output and all others as oldest-first.
 * Stamps carry no year, so parseLogTime infers it from the current year and the newest month.
 */
package com.prirarix.pctool.crt.extension.inspect.util;

import cn.hutool.core.io.IoUtil;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.util.exception.LogFilterException;
import com.prirarix.pctool.crt.extension.log.CmdPos;
import com.prirarix.pctool.crt.extension.log.LineRange;
import com.prirarix.pctool.crt.extension.log.base.ILogMap;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.utils.CharSeqUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFilterUtil {
    private LogFilterUtil() {
    }

    public static boolean isEmpty(String str) {
        return CharSeqUtils.isBlank(str);
    }

    /**
     * Finds the first "*Mon d hh:mm:ss" stamp anywhere in the line and returns it without the
     * asterisk and with whitespace runs collapsed, so "*Mar  3 08:15:42 up" gives "Mar 3
     * 08:15:42". Returns null when there is no stamp.
     */
    public static String extractTime(String input) {
        // 定义正则表达式模式
        String pattern = "\\*[A-Z][a-z]+\\s+\\d+\\s+\\d{2}:\\d{2}:\\d{2}";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(input);
        if (m.find()) {
            return m.group().replaceAll("\\s+", " ").replace("*", "");
        }
        return null;
    }

    /**
     * The index plus one is the month number, so "Mar" is 3; abbreviations must match case
     * exactly.
     */
    private static final List<String> monthNames = Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");

    /**
     * Returns the first section whose command equals cmd, or a fresh CmdPos when none does; cmd
     * must not be null.
     */
    private static CmdPos findCmdPos(ILogMap logMap, String cmd) {
        CmdPos[] cmdMeta = logMap.getCmdMeta();
        CmdPos cmdPos = new CmdPos();
        for (CmdPos pos : cmdMeta) {
            if (cmd.equals(pos.getCommand())) {
                cmdPos = pos;
                break;
            }
        }
        return cmdPos;
    }

    /**
     * For "re" commands it scans forward and returns the first stamp, otherwise it scans backward
     * and returns the last one. It returns null when no line from startLine to endLine-1 has a
     * stamp, which includes an empty section.
     */
    private static String findBoundaryTime(CmdPos cmdPos, String cmd, ILogMap logMap) {
        int start = cmdPos.getStartLine();
        int end = cmdPos.getEndLine();
        String fromTime = null;
        if (cmd.endsWith("re")) {
            for (int i = start; i < end; i++) {
                String line = logMap.getLine(i);
                fromTime = extractTime(line);
                if (!isEmpty(fromTime)) {
                    return fromTime;
                }
            }
        } else {
            for (int i = end - 1; i >= start; i--) {
                String line = logMap.getLine(i);
                fromTime = extractTime(line);
                if (!isEmpty(fromTime)) {
                    break;
                }
            }
        }
        return fromTime;
    }

    /**
     * Filters like the three-argument form, but over a section the caller supplies, without
     * checking the command; when no stamp is found it returns that given range object itself.
     */
    public static LineRange getLineRangeByFilterTime(ILogMap logMap, String cmd, CmdFeature cmdFeature, LineRange rangeWithEach) throws LogFilterException {
        CmdPos range = new CmdPos();
        range.setCommand(cmd);
        range.setStartLine(rangeWithEach.getStartLine());
        range.setStart(rangeWithEach.getStart());
        range.setEnd(rangeWithEach.getEnd());
        range.setEndLine(rangeWithEach.getEndLine());

        String fromTime = findBoundaryTime(range, cmd, logMap);

        if (fromTime != null && !isEmpty(fromTime)) {
            String[] logTime = fromTime.split(" ");
            // timeVal joins amount and unit, so 3 and "D" give "3D"; the unit letter is later
            // stripped and the rest parsed as an int.
            String timeVal = cmdFeature.getLogFilterTimeVal() + cmdFeature.getLogFilterTimeUnit();

            String month = logTime[0];
            int day = Integer.parseInt(logTime[1]);

            // An unknown month abbreviation stops filtering with a LogFilterException carrying a
            // localized format error.
            int monthInt = monthNames.indexOf(month);
            if (monthInt == -1) {
                throw new LogFilterException(I18nUtils.getMessage("pctool_riip_ext_log_format_error"));
            }
            monthInt += 1;
            LocalDateTime now = LocalDateTime.now();
            int nowMonth = now.getMonthValue();
            int nowDay = now.getDayOfMonth();

            LocalDateTime datetime = null;
            LocalDateTime parsedTime = parseLogTime(fromTime, null);
            // Year windows skip the calendar check below and subtract whole years from the newest
            // stamp.
            if (timeVal.contains("Y")) {
                datetime = parsedTime.minusYears(Integer.parseInt(timeVal.replace("Y", "")));
            } else {
                // For hour, day or month windows, a newest stamp later in the calendar than today
                // gives back a range of zero bytes at the section start, so no log lines are
                // inspected.
                if (nowMonth < monthInt || (nowMonth == monthInt && day > nowDay)) {
                    // next year ignore the logs
                    LineRange emptyRange = new LineRange();
                    emptyRange.setStartLine(range.getStartLine());
                    emptyRange.setStart(range.getStart());
                    emptyRange.setEnd(range.getStart());
                    emptyRange.setEndLine(range.getStartLine() + 1);
                    return emptyRange;
                }

                // "M" means months here, so "2M" taken from Mar 3 gives Jan 3.
                if (timeVal.contains("H")) {
                    datetime = parsedTime.minusHours(Integer.parseInt(timeVal.replace("H", "")));
                } else if (timeVal.contains("D")) {
                    datetime = parsedTime.minusDays(Integer.parseInt(timeVal.replace("D", "")));
                } else if (timeVal.contains("M")) {
                    datetime = parsedTime.minusMonths(Integer.parseInt(timeVal.replace("M", "")));
                }
            }

            // monthInt, the newest stamp's month, is passed on so that lines with a higher month
            // number are dated to the previous year.
            return buildRangeByTime(range, logMap, datetime, monthInt, cmd);
        }

        return rangeWithEach;
    }

    /**
     * Filters only when cmd exactly equals one of the listed log commands, and returns null for
     * any other command.
     */
    public static LineRange getLineRangeByFilterTime(ILogMap logMap, String cmd, CmdFeature cmdFeature) throws LogFilterException {
        List<String> logParseCmds = Arrays.asList("show logging", "show log", "show logging re", "sh log", "sh logging", "sh log re", "sh logging re");
        boolean needFilter = false;
        for (String logParseCmd : logParseCmds) {
            if (cmd.equals(logParseCmd)) {
                needFilter = true;
                break;
            }
        }

        if (!needFilter) {
            return null;
        }

        // If the command has no recorded section, the fresh CmdPos from findCmdPos is used as it
        // is.
        CmdPos range = findCmdPos(logMap, cmd);

        String fromTime = findBoundaryTime(range, cmd, logMap);

        if (fromTime != null && !isEmpty(fromTime)) {
            String timeVal = cmdFeature.getLogFilterTimeVal() + cmdFeature.getLogFilterTimeUnit();

            String[] logTime = fromTime.split(" ");

            String month = logTime[0];
            int day = Integer.parseInt(logTime[1]);

            int monthInt = monthNames.indexOf(month);
            if (monthInt == -1) {
                throw new LogFilterException(I18nUtils.getMessage("pctool_riip_ext_log_format_error"));
            }
            monthInt += 1;
            LocalDateTime now = LocalDateTime.now();
            int nowMonth = now.getMonthValue();
            int nowDay = now.getDayOfMonth();

            LocalDateTime datetime = null;
            LocalDateTime parsedTime = parseLogTime(fromTime, null);
            if (timeVal.contains("Y")) {
                datetime = parsedTime.minusYears(Integer.parseInt(timeVal.replace("Y", "")));
            } else {
                if (nowMonth < monthInt || (nowMonth == monthInt && day > nowDay)) {
                    // next year ignore the logs
                    LineRange emptyRange = new LineRange();
                    emptyRange.setStartLine(range.getStartLine());
                    emptyRange.setStart(range.getStart());
                    emptyRange.setEnd(range.getStart());
                    emptyRange.setEndLine(range.getStartLine() + 1);
                    return emptyRange;
                }

                if (timeVal.contains("H")) {
                    datetime = parsedTime.minusHours(Integer.parseInt(timeVal.replace("H", "")));
                } else if (timeVal.contains("D")) {
                    datetime = parsedTime.minusDays(Integer.parseInt(timeVal.replace("D", "")));
                } else if (timeVal.contains("M")) {
                    datetime = parsedTime.minusMonths(Integer.parseInt(timeVal.replace("M", "")));
                }
            }

            return buildRangeByTime(range, logMap, datetime, monthInt, cmd);
        }
        // When the section has no stamp, the full section is returned as a new LineRange.
        LineRange newRange = new LineRange();
        newRange.setStartLine(range.getStartLine());
        newRange.setStart(range.getStart());
        newRange.setEnd(range.getEnd());
        newRange.setEndLine(range.getEndLine());
        return newRange;
    }

    /**
     * Expects an already extracted stamp, and a null or blank one counts as not after, so untimed
     * lines never stop buildRangeFromTime.
     */
    private static boolean isLineAfter(String line, LocalDateTime datetime, int lastMonth) {
        if (isEmpty(line)) {
            return false;
        }
        LocalDateTime logTime = parseLogTime(line, lastMonth);
        return logTime.isAfter(datetime);
    }

    /**
     * Newest-first output keeps its head down to the cutoff, and oldest-first output keeps its
     * tail from the cutoff.
     */
    private static LineRange buildRangeByTime(CmdPos range, ILogMap logMap, LocalDateTime datetime, int lastMonth, String cmd) throws LogFilterException {
        if (cmd.endsWith("re")) {
            return buildRangeUntilTime(range, logMap, datetime, lastMonth, cmd);
        } else {
            return buildRangeFromTime(range, logMap, datetime, lastMonth, cmd);
        }
    }

    /**
     * Walks down from the section start, keeping untimed lines and lines stamped after datetime,
     * and stops at the first stamp at or before it. The kept lines form the range: same start,
     * with endLine advanced by their count and end advanced by their byte length.
     */
    private static LineRange buildRangeUntilTime(CmdPos range, ILogMap logMap, LocalDateTime datetime, int lastMonth, String cmd) throws LogFilterException {
        int filteredRangeStartLine = range.getStartLine();
        int filteredRangeEndLine = range.getEndLine();
        int filteredRangeStartOffset = range.getStart();
        int filteredRangeEndOffset = 0;

        int relLines = filteredRangeEndLine - filteredRangeStartLine;
        // Sections over 100000 lines are streamed line by line instead of read into one string;
        // both paths apply the same test.
        if (relLines > 100000) {
            try (BufferedReader reader = IoUtil.getUtf8Reader(logMap.getInputStream(range.getStart(), range.getEnd()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line counts as its UTF-8 bytes plus two for "\r\n", so "*Mar 3 08:15:42
                    // up" adds 18+2 = 20 bytes.
                    line = line + "\r\n";
                    byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                    String timedLine = extractTime(line);
                    if (!isEmpty(timedLine) && !isLineAfter(timedLine, datetime, lastMonth)) {
                        break;
                    }
                    filteredRangeStartLine += 1;
                    filteredRangeEndOffset += bytes.length;
                }
            } catch (IOException e) {
                throw new LogFilterException(e.toString());
            }
        } else {
            String origin = IoUtil.read(logMap.getInputStream(range.getStart(), range.getEnd()), StandardCharsets.UTF_8);
            String[] lines = origin.split("\r\n|\n");
            for (String line : lines) {
                line = line + "\r\n";
                byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                String timedLine = extractTime(line);
                if (!isEmpty(timedLine) && !isLineAfter(timedLine, datetime, lastMonth)) {
                    break;
                }
                filteredRangeStartLine += 1;
                filteredRangeEndOffset += bytes.length;
            }
        }

        LineRange newRange = new LineRange();
        newRange.setStartLine(range.getStartLine());
        newRange.setStart(filteredRangeStartOffset);
        newRange.setEndLine(filteredRangeStartLine);
        newRange.setEnd(filteredRangeStartOffset + filteredRangeEndOffset);

        return newRange;
    }

    /**
     * Skips lines from the section start, untimed ones included, until the first stamp after
     * datetime; the range then starts at that line and ends where the section ends. With cutoff
     * Mar 3 10:00:00 and lines stamped 09:00 and 11:00, the first line is dropped and the start
     * moves past its bytes.
     */
    private static LineRange buildRangeFromTime(CmdPos range, ILogMap logMap, LocalDateTime datetime, int lastMonth, String cmd) throws LogFilterException {
        int filteredRangeStartLine = range.getStartLine();
        int filteredRangeEndLine = range.getEndLine();
        int filteredRangeStartOffset = range.getStart();
        int filteredRangeEndOffset = 0;

        int relLines = filteredRangeEndLine - filteredRangeStartLine;
        if (relLines > 100000) {
            String line = null;
            try (BufferedReader reader = IoUtil.getUtf8Reader(logMap.getInputStream(range.getStart(), range.getEnd()))) {
                while ((line = reader.readLine()) != null) {
                    line = line + "\r\n";
                    byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                    String timedLine = extractTime(line);
                    if (isLineAfter(timedLine, datetime, lastMonth)) {
                        break;
                    }
                    filteredRangeStartLine += 1;
                    filteredRangeEndOffset += bytes.length;
                }
            } catch (IOException e) {
                throw new LogFilterException(e.toString());
            }
        } else {
            String origin = IoUtil.read(logMap.getInputStream(range.getStart(), range.getEnd()), StandardCharsets.UTF_8);
            String[] lines = origin.split("\r\n|\n");
            for (String line : lines) {
                line = line + "\r\n";
                byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                String timedLine = extractTime(line);
                if (isLineAfter(timedLine, datetime, lastMonth)) {
                    break;
                }
                filteredRangeStartLine += 1;
                filteredRangeEndOffset += bytes.length;
            }
        }

        // When no stamp is after the cutoff every line is skipped, and the start moves past all
        // bytes counted.
        LineRange newRange = new LineRange();
        newRange.setStartLine(filteredRangeStartLine);
        newRange.setStart(filteredRangeStartOffset + filteredRangeEndOffset);
        newRange.setEndLine(range.getEndLine());
        newRange.setEnd(range.getEnd());

        return newRange;
    }

    /**
     * Builds the date by zero-padding month and day, so "Mar 3 08:15:42" becomes
     * current-year-03-03 08:15:42.
     */
    private static LocalDateTime parseLogTime(String line, Integer lastMonth) {
        String[] split = line.split(" ");
        int month = monthNames.indexOf(split[0]) + 1;
        int day = Integer.parseInt(split[1]);
        String time = split[2];
        int year = LocalDateTime.now().getYear();
        // A month later than lastMonth is put in the previous year, so with lastMonth 1 "Dec 30
        // 23:00:00" falls in last December; a null lastMonth keeps the current year.
        if (lastMonth != null && lastMonth < month) {
            year = year - 1;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return LocalDateTime.parse(String.format("%s-%s-%s %s", year, month >= 10 ? month : "0" + month, day >= 10 ? day : "0" + day, time), formatter);
    }
}
