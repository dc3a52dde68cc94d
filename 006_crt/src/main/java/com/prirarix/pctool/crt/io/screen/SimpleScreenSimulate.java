package com.prirarix.pctool.crt.io.screen;

import com.prirarix.pctool.crt.utils.I18nUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

/**
 * 屏幕用于分析记录操作时的屏幕情况
 */
public class SimpleScreenSimulate implements ScreenSimulate {

    /**
     * 用于匹配ANSI转义的正则
     */
    public static final Pattern PATTERN_ANSI_COLOR = Pattern.compile("\\x1B\\[(\\d{1,2}(;\\d{1,2})?)?[m|K]",
            Pattern.MULTILINE);

    /**
     * 屏幕的宽度
     */
    protected int width;
    /**
     * 屏幕的高度
     */
    protected int height;
    /**
     * 当前在第几行
     */
    protected int row = 0;
    /**
     * 当前在第几列
     */
    protected int col = 0;
    /**
     * 终端类型, xterm/vt300, vt100, linux
     */
    protected String ttyType;
    /**
     * 最后一行命令
     */
    protected String lastCommand;

    /*
     * 弹出事件
     */
    protected final List<BiConsumer<ScreenSimulate, CharSequence>> popLineEvents = new ArrayList<>();

    protected List<StringBuilder> screen;

    /**
     * 构造用于存储屏幕数据的
     * @param columns 屏幕的宽度
     * @param rows 屏幕的行数
     * @param terminalType ttytype
     */
    public SimpleScreenSimulate(int columns, int rows, String terminalType) {
        if (columns <= 0 || rows <= 0) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_width_height_error"));
        }
        this.width = columns;
        this.height = rows;
        this.ttyType = terminalType;
        /*
         * 初始化指定长度的内容
         */
        this.screen = new ArrayList<>(rows);
        int len = rows;
        for (int _i = 0; _i < len; _i++) {
            screen.add(new StringBuilder());
        }
    }

    /**
     * 获取指定行列范围内的字符串, 用于分析或显示
     * @param startRow 开始行, 含
     * @param startCol 开始列, 含
     * @param endRow 结束行, 含
     * @param endCol 结束列, 不含
     * @return 字符串
     */
    @Override
    public String get(int startRow, int startCol, int endRow, int endCol) {
        if (startRow >= height) {
            return "";
        }
        if (endRow < startRow) {
            return "";
        }

        startRow = (startRow < 0) ? 0 : startRow;
        endRow = (endRow >= height) ? height - 1 : endRow;
        startCol = Math.max(startCol, 0);
        endCol = Math.max(endCol, 0);

        StringBuilder result = new StringBuilder();
        for (int i = startRow; i <= endRow; i++) {
            StringBuilder str = screen.get(i);
            if (startRow == i && i == endRow) {  // 同一行
                int begin = Math.min(str.length(), startCol);
                result.append(str.substring(begin, Math.max(begin, Math.min(str.length(), endCol))));
            }
            else if (startRow == i) {
                result.append(str.substring(Math.min(str.length(), startCol)));
                result.append("\r\n");
            }
            else if (i == endRow) {  // 最后一行
                result.append(str.substring(0, Math.min(str.length(), endCol)));
            }
            else {
                result.append(str);
                result.append("\r\n");
            }
        }

        return result.toString().trim();
    }

    @Override
    public ScreenSimulate append(CharSequence charSequence) {
        return append(charSequence, 0, charSequence.length());
    }

    @Override
    public ScreenSimulate append(CharSequence chars, int fromIndex, int toIndex) {
        StringBuilder sb = screen.get(row);
        sb.append(chars, fromIndex, toIndex);
        sanitizeRow(sb);
        return this;
    }

    @Override
    public ScreenSimulate append(char[] cs) {
        return append(cs, 0, cs.length);
    }

    @Override
    public ScreenSimulate append(char[] cs, int offset, int len) {
        StringBuilder sb = screen.get(row);
        sb.append(cs, offset, len);
        sanitizeRow(sb);
        return this;
    }

    @Override
    public ScreenSimulate append(char c) {
        StringBuilder sb = screen.get(row);
        sb.append(c);
        sanitizeRow(sb);
        return this;
    }

    private void sanitizeRow(final StringBuilder sb) {
        int len = sb.length();
        String str = PATTERN_ANSI_COLOR.matcher(sb).replaceAll("");
        sb.delete(0, len);
        sb.append(str);
        layoutRows(sb);
    }

    private void layoutRows(final StringBuilder sb) {
        int lastIndex = sb.length() - 1;
        // 查找下清屏指令, 存在清屏指令则下一个字符进行单独处理
        int clear = sb.lastIndexOf("\f");
        if (clear != -1) {
            if (clear == lastIndex) {
                clear();
            }
            else {
                String last = sb.substring(clear + 1);
                clear();
                this.append(last);
            }
            return;
        }
        /*
         * 查找换行位
         */
        int newLine = sb.lastIndexOf("\n");
        int verticalTab = sb.lastIndexOf("\u000B");  // 代表垂直换行/制表
        if (newLine == -1 && verticalTab == -1) {
            return;
        }
        int _last = Math.min(newLine, verticalTab);
        if (_last == -1) {
            _last = Math.max(newLine, verticalTab);
        }
        if (_last != lastIndex) {
            String lineStr = sb.substring(0, _last + 1);
            String left = sb.substring(_last + 1);
            sb.delete(0, sb.length());  // 整行清除
            append(lineStr);
            append(left);
            return;
        }
        /*
         * 解析换行, 由于行存在换行, 因此当前列是0开始
         */
        int newCursorPos = 0;
        /*
         * 重新解析
         */
        int _i = 0;
        int len = sb.length();
        StringBuilder buf = new StringBuilder();
        List<StringBuilder> lines = new LinkedList<>();
        for (; _i < len; _i++) {
            char ch = sb.charAt(_i);
            if (ch == '\r') {
                newCursorPos = 0;
            }
            else if (ch == '\n') {
                lines.add(buf);
                buf = new StringBuilder();
            }
            else if (ch == '\b') {
                int sblen = buf.length();
                if (newCursorPos > 0 && newCursorPos < sblen) {
                    buf.deleteCharAt(--newCursorPos);
                }
                /*
                 * 位于行末
                 */
                else if (newCursorPos == sblen && newCursorPos > 0) {
                    buf.deleteCharAt(--newCursorPos);  // 移动光标, 并删除
                }
            }
            /*
             * TAB
             */
            else if (ch == '\t') {
                String str = "    ";
                buf.append(str);
                newCursorPos += str.length();
            }
            else if (ch == '\u000B') {  // VT垂直制表 或 垂直换行
                // 刷到换行并换行
                lines.add(buf);
                buf = new StringBuilder();
                // 将已有的内容补齐, 以闭合光标位置的元素
                for (int i = 0; i < newCursorPos; i++) {
                    buf.append(' ');
                }
            }
            /*
             * VT100、VT300字符集切换
             */
            else if (ch == '\u0007' || ch == '\u000F' || ch == '\u000E') {
                continue;
            }
            else {
                int sblen = buf.length();
                if (newCursorPos < sblen) {
                    buf.setCharAt(newCursorPos++, ch);
                }
                else if (newCursorPos == sblen) {
                    newCursorPos++;
                    buf.append(ch);
                }
                else {
                    int padlen = newCursorPos - sblen;
                    for (int i = 0; i < padlen; i++) { // 光标指针落后, 需要补齐空格
                        buf.append(' ');
                    }
                    newCursorPos++;
                    buf.append(ch);
                }
            }
        }
        lines.add(buf);
        /*
         * 确定当前的列位置
         */
        col = newCursorPos;
        /*
         * 解析过的行
         */
        int i = 0;
        for (StringBuilder line: lines) {
            if (i == 0) {
                screen.set(row, line);
            }
            else {
                /*
                 * 判断最后一行是不是在块内, 如果不是, 则将上一行的数据弹出
                 */
                if (row + 1 < height) {
                    row++;
                    screen.set(row, line);
                }
                else {
                    if (!screen.isEmpty()) {
                        if (!popLineEvents.isEmpty()) {
                            StringBuilder flush = screen.get(0);
                            for (BiConsumer<ScreenSimulate, CharSequence> popLineEvent : popLineEvents) {
                                popLineEvent.accept(this, flush);
                            }
                        }
                        screen.remove(0);
                    }
                    screen.add(line);
                }
            }
            i++;
        }
    }

    /**
     * 获取当前列数据
     * @return 当前列
     */
    @Override
    public int getCol() {
        // 光标在当前行末, 回车后回到行首
        StringBuilder line = this.screen.get(row);
        return line.length() - line.lastIndexOf("\r") - 1;
    }

    @Override
    public String getLine(int row) {
        return screen.size() <= row ? null : screen.get(row).toString();
    }

    @Override
    public void clear() {
        if (!popLineEvents.isEmpty()) {
            for (int i = 0; i <= row; i++) {
                for (BiConsumer<ScreenSimulate, CharSequence> popLineEvent : popLineEvents) {
                    popLineEvent.accept(this, screen.get(i));
                }
            }
        }
        /*
         * 清除screen
         */
        this.row = 0;
        this.col = 0;
        for (StringBuilder line: screen) {
            line.delete(0, line.length());
        }
        this.lastCommand = null;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getRow() {
        return row;
    }

    @Override
    public String getTtyType() {
        return ttyType;
    }

    /**
     * 获取行命令
     * @return 命令
     */
    @Override
    public String getLastCommand() {
        return lastCommand;
    }

    @Override
    public void setLastCommand(String command) {
        if (command == null) {
            this.lastCommand = null;
        }
        else {
            this.lastCommand = command.replace("\r", "\\r")
                    .replace("\n", "\\n");
        }
    }

    @Override
    public void addPopLineEventListener(BiConsumer<ScreenSimulate, CharSequence> popLineConsumer) {
        popLineEvents.add(popLineConsumer);
    }

    @Override
    public void removePopLineEventListener(BiConsumer<ScreenSimulate, CharSequence> popLineConsumer) {
        popLineEvents.remove(popLineConsumer);
    }

    @Override
    public String toString() {
        int size = 0;
        for (StringBuilder line: screen) {
            size += line.length();
            size += 2;
        }
        StringBuilder buffer = new StringBuilder(size);
        for (int i = 0; i <= row; i++) {
            buffer.append(screen.get(i));
            if (i != row) {
                buffer.append("\r\n");
            }
        }
        return buffer.toString();
    }
}
