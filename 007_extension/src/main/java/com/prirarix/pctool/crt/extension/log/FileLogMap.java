/*
 * Opens a log file read-only, wraps it in a byte reader and hands that reader to the inherited
 * initialize step of LogMap. The deprecated constructor can also wrap the reader so that every
 * byte is inverted. Both constructors close the instance if anything up to and including
 * initialize throws, so a half-built map does not keep the file open.
 */
package com.prirarix.pctool.crt.extension.log;

import cn.hutool.core.io.IoUtil;

import com.prirarix.pctool.crt.io.InvertByteRandomAccessByteReader;
import com.prirarix.pctool.crt.io.RandomAccessByteReaderFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 基于文件的日志数据存储计算方式的实现。<br/>
 * 日志数据都存储在文件中，将文件内容与指令进行绑定。
 *
 * @see MappedLogMap
 * @see ILogMap
 */
class FileLogMap extends LogMap {
    /**
     * 日志文件
     */
    private RandomAccessFile file;

    /**
     * 用于日志读取和数据进行分割。
     *
     * @param logFile        输入日志文件
     * @param isInvert       是否对读取的字节取反
     * @param ignoreLineMeta 是否忽略行元数据
     * @throws IOException IO异常
     */
    @Deprecated
    FileLogMap(File logFile, boolean isInvert, boolean ignoreLineMeta) throws IOException {
        this.ignoreLineMeta = ignoreLineMeta;
        // Stays true until initialize returns, so the finally block can tell failure from success
        // without catching and rethrowing the exception.
        boolean throwEx = true;
        try {
            // 文件访问实例
            file = new RandomAccessFile(logFile, "r");
            this.reader = RandomAccessByteReaderFactory.create(file);
            if (isInvert) {
                // The inverting reader wraps the file-backed one, so initialize and all later
                // reads see inverted bytes.
                this.reader = new InvertByteRandomAccessByteReader(this.reader);
            }
            this.initialize();
            throwEx = false;
        } finally {
            if (throwEx) {
                // 读取异常的时候，关闭文件读取实例。
                IoUtil.close(this);
            }
        }
    }

    /**
     * 用于日志读取和数据进行分割。
     *
     * @param logFile        输入日志文件
     * @param ignoreLineMeta 是否忽略行元数据
     * @throws IOException IO异常
     */
    FileLogMap(File logFile, boolean ignoreLineMeta) throws IOException {
        this.ignoreLineMeta = ignoreLineMeta;
        boolean throwEx = true;
        try {
            // 文件访问实例
            file = new RandomAccessFile(logFile, "r");
            this.reader = RandomAccessByteReaderFactory.create(file);
            this.initialize();
            throwEx = false;
        } finally {
            if (throwEx) {
                // 读取异常的时候，关闭文件读取实例。
                IoUtil.close(this);
            }
        }
    }

    @Override
    public void close() {
        isClosed = true;
        this.reader = null;
        try {
            // 关闭文件读取实例
            file.close();
            // When the constructor failed before the file opened, file is still null and the
            // resulting exception is swallowed by the empty catch, like any other failure while
            // closing.
            this.file= null;
        } catch (Exception e) {
        }
    }
}
