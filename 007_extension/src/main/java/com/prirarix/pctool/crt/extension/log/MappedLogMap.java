package com.prirarix.pctool.crt.extension.log;

import cn.hutool.core.io.IoUtil;

import com.prirarix.pctool.crt.io.InvertByteRandomAccessByteReader;
import com.prirarix.pctool.crt.io.RandomAccessByteReaderFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import sun.misc.Unsafe;

/**
 * 内存映射日志查询实现。<br/>
 * 通过内存映射实现文件内容加载到内存。
 *
 * @see FileLogMap
 * @see ILogMap
 */
class MappedLogMap extends LogMap {
    /**
     * 日志文件
     */
    private RandomAccessFile file;
    /**
     * 内存映射初始化实例。
     */
    private MappedByteBuffer mappedBuffer;

    /**
     * 通过内存映射加载日志文件。
     *
     * @param logFile        输入日志文件
     * @param isInvert       是否对读取的字节取反
     * @param ignoreLineMeta 是否忽略行元数据
     * @throws IOException IO异常
     */
    @Deprecated
    MappedLogMap(File logFile, boolean isInvert, boolean ignoreLineMeta) throws IOException {
        // Set before initialize runs, which may depend on it.
        this.ignoreLineMeta = ignoreLineMeta;
        // Stays true until initialization finishes, so any exception closes the partly built
        // instance in the finally block.
        boolean throwEx = true;
        try {
            // 文件访问实例
            file = new RandomAccessFile(logFile, "r");
            // A single read-only mapping of the whole file; a MappedByteBuffer cannot map more
            // than Integer.MAX_VALUE bytes, so larger files fail here.
            this.mappedBuffer = file.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, file.length()
            );
            this.reader = RandomAccessByteReaderFactory.create(mappedBuffer);
            if (isInvert) {
                // Wraps the reader so bytes are inverted as they are read.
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
     * 通过内存映射加载日志文件。
     *
     * @param logFile        输入日志文件
     * @param ignoreLineMeta 是否忽略行元数据
     * @throws IOException IO异常
     */
    MappedLogMap(File logFile, boolean ignoreLineMeta) throws IOException {
        this.ignoreLineMeta = ignoreLineMeta;
        boolean throwEx = true;
        try {
            // 文件访问实例
            file = new RandomAccessFile(logFile, "r");
            this.mappedBuffer = file.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, file.length()
            );
            this.reader = RandomAccessByteReaderFactory.create(mappedBuffer);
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
     * Releases the mapping right away instead of waiting for garbage collection, so the file is
     * not held mapped after close. Buffers that are not direct are left alone. (Java 9+ hides
     * sun.nio.ch.DirectBuffer; Unsafe.invokeCleaner does the same release.)
     */
    private void unmap(MappedByteBuffer mappedByteBuffer) {
        // 清空内存映射
        if (mappedByteBuffer != null && mappedByteBuffer.isDirect()) {
            try {
                Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                ((Unsafe) theUnsafe.get(null)).invokeCleaner(mappedByteBuffer);
            } catch (ReflectiveOperationException ignore) {
            }
        }
    }

    @Override
    public void close() {
        // Marked closed first, so the flag is set even if a later release step fails.
        isClosed = true;
        // 释放内存映射资源
        unmap(mappedBuffer);
        mappedBuffer = null;
        this.reader = null;
        try {
            // 关闭文件读取实例
            file.close();
            this.file = null;
        } catch (Exception e) {
        }
    }
}
