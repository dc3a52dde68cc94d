package com.prirarix.pctool.toolkit.bridge.util;

import java.io.BufferedWriter;
import java.io.Writer;

/**
 * 会话日志的缓冲写入：终端收发的内容先进缓冲，发送命令时 flush，关闭标签时 close
 */
public class LogBufferedWriter extends BufferedWriter {

    public LogBufferedWriter(Writer out) {
        super(out);
    }
}
