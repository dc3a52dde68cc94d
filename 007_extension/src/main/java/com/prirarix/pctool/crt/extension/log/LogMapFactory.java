/*
 * Converts a text log that contains ANSI colour codes and backspaces into an indexed binary file,
 * and loads or rewrites such files. Conversion streams the cleaned log lines into a temporary file
 * while it writes a header to the output. The header holds the magic and version, one entry per
 * command found between prompt lines that contain the splitter, the length of every line, and
 * named ranges of appended extension data. It ends with the header size and the end offset, and
 * the temporary content is then copied behind it. The loaders choose a memory-mapped or a
 * file-backed LogMap by file size and Java version, and saveXLogMap either rewrites a file with
 * merged extension data or copies it while changing the byte inversion.
 */
package com.prirarix.pctool.crt.extension.log;

import cn.hutool.core.io.IoUtil;

import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.io.InvertByteInputStream;
import com.prirarix.pctool.crt.io.InvertByteOutputStream;
import com.prirarix.pctool.crt.utils.ByteArrayUtils;
import com.prirarix.pctool.crt.utils.CharSeqUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Holds only static members; the private constructor stops instantiation.
 */
public class LogMapFactory {

    private LogMapFactory() {
    }

    /**
     * 小文件大小
     */
    public final static int SMALL_FILE_SIZE = 1024 * 1024;
    /**
     * JDK 11 版本
     */
    public static final boolean LE_JDK11_VERSION = Double.parseDouble(System.getProperty("java.specification.version", "1.8")) < 11;
    /**
     * 临时文件前缀
     */
    private static final String TEMP_FILE_PREFIX = "logx";
    /**
     * 临时文件后缀
     */
    private static final String TEMP_FILE_SUFFIX = ".temp";


    /**
     * 加载映射
     *
     * @param xLogFile 日志压缩文件
     * @param isInvert  日志压缩文件非原始的反转字节的文件
     * @return {@link LogMap}
     * @throws IOException
     * @deprecated 替换为 {@link #loadMap(File, boolean)}
     */
    @Deprecated
    public static LogMap loadFrom(File xLogFile, boolean isInvert) throws IOException {
        // Delegates with unpackingZip set to false, so the same size and version rule as the
        // three-argument form picks the implementation.
        return loadFrom(xLogFile, isInvert, false);
    }

    /**
     * 加载映射
     *
     * @param xLogFile    日志压缩文件
     * @param isInvert    日志压缩文件非原始的反转字节的文件
     * @param unpackingZip 是否解压zip文件
     * @return {@link LogMap}
     * @throws IOException
     * @deprecated 替换为 {@link #loadMap(File, boolean)}
     */
    @Deprecated
    public static LogMap loadFrom(File xLogFile, boolean isInvert, boolean unpackingZip) throws IOException {
        // Memory mapping is chosen only when both conditions hold: the file is at most 1048576
        // bytes, and java.specification.version parses below 11 (for example "1.8", which is also
        // the default when the property is absent). A 2 MB file, or any file on Java 11 or later,
        // gets FileLogMap.
        if (xLogFile.length() <= SMALL_FILE_SIZE && LE_JDK11_VERSION)
            return new MappedLogMap(xLogFile, isInvert, unpackingZip);
        else
            return new FileLogMap(xLogFile, isInvert, unpackingZip);
    }

    /**
     * 加载映射
     *
     * @param xLogFile 日志压缩文件
     * @param isInvert 日志压缩文件是否原始的字节文件为反转字节
     * @return {@link MappedLogMap} | {@link FileLogMap}
     * @throws IOException
     */
    public static LogMap loadMap(File xLogFile, boolean isInvert) throws IOException {
        // Same rule as loadFrom, but the constructors receive no unpackingZip flag.
        if (xLogFile.length() <= SMALL_FILE_SIZE && LE_JDK11_VERSION)
            return new MappedLogMap(xLogFile, isInvert);
        else
            return new FileLogMap(xLogFile, isInvert);
    }

    /**
     * 加载映射
     *
     * @param xLogFile 日志压缩文件
     * @return {@link MappedLogMap} | {@link FileLogMap}
     * @throws IOException
     */
    public static LogMap loadMap(File xLogFile) throws IOException {
        // Both branches pass false as the inversion flag, and the saveXLogMap overloads read their
        // sources through this form.
        if (xLogFile.length() <= SMALL_FILE_SIZE && LE_JDK11_VERSION)
            return new MappedLogMap(xLogFile, false);
        else
            return new FileLogMap(xLogFile, false);
    }

    /**
     * 转换日志文件为XLog格式
     *
     * @param logReader     日志文件 {@link BufferedReader}
     * @param xLogOutput    日志映射输出数据流
     * @param extendDataMap 扩展数据映射
     * @param contentHandle 内容处理器
     * @throws IOException
     */
    public static void covertCrtLogToXLog(BufferedReader logReader,
                                          DataOutputStream xLogOutput,
                                          Map<String, Object> extendDataMap,
                                          UnaryOperator<String> contentHandle) throws IOException {

        // Counts header bytes as they are written: the magic, a zero byte, the version and a zero
        // byte. The running total becomes the header size written near the end, and the content
        // then starts at that size plus 8, after the two trailing ints.
        int logMetaSize = LogMap.HEADER_MAGIC.length + 1 + LogMap.SUPPORTED_VERSION.length + 1;
        xLogOutput.write(LogMap.HEADER_MAGIC);
        xLogOutput.write(0);
        xLogOutput.write(LogMap.SUPPORTED_VERSION);
        xLogOutput.writeByte(0);
        // 日志内容大小
        int logContentSize = 0;
        // 行映射
        List<Short> lines = new ArrayList<>(32);
        // A leading zero entry gives the line table one more slot than there are lines; for
        // example, three log lines produce a count of 4 in the header.
        lines.add((short) 0);
        // 分割符
        String splitter = null;
        // Both stay null until a preamble line carrying "splitter:" is found, and the second loop
        // matches on them.
        byte[] splitterBytes = null;
        // 临时文件
        Path tempFilePath = Files.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
        // Content goes to a temporary file because the header comes first in the output, and it
        // needs the command ranges and line lengths that are only known after every line has been
        // read.
        try (OutputStream tempOutput = new BufferedOutputStream(Files.newOutputStream(tempFilePath))) {
            String nextLine;
            // 行号
            int lineOffset = 0;
            boolean splitterCheck = true;
            boolean firstLine = true;
            // First pass: copies preamble lines into the content until one contains "splitter:".
            // That line is kept in the content and ends the pass.
            do {
                // 读取一行
                nextLine = logReader.readLine();
                if (nextLine == null) {
                    break;
                }
                if (firstLine) {
                    // 去除UTF8 BOM标记
                    nextLine = CrtUtils.removeBom(nextLine);
                    firstLine = false;
                }
                // 跳过空行
                if (CharSeqUtils.isBlank(nextLine)) {
                    // Blank lines are left out of both the content and the line table, so line
                    // positions count only non-blank lines.
                    continue;
                }

                // 去除颜色字符 和 退格符
                nextLine = CrtUtils.doBackspace(CrtUtils.removeAnsiColor(nextLine));

                if (contentHandle != null) {
                    nextLine = contentHandle.apply(nextLine);
                }

                byte[] lineBytes = nextLine.getBytes(UTF_8);

                // 行数据长度 + \r\n 占用2个字节
                int lineLength = lineBytes.length + 2;

                // This check runs only when assertions are enabled. The length is stored as a
                // 16-bit value, so lengths from 32768 to 65535 become negative shorts but keep
                // their low 16 bits when written.
                assert lineLength <= 65535;
                // 写入数据
                tempOutput.write(lineBytes);
                tempOutput.write('\r');
                tempOutput.write('\n');
                // 记录行长度和日志大小
                lines.add((short) lineLength);
                // logContentSize is the running byte offset of the next line in the content; after
                // lines of 3 and 10 bytes it is 5 + 12 = 17.
                logContentSize += lineLength;
                // Before this increment, lineOffset is the zero-based index of the current
                // non-blank line.
                lineOffset++;

                int index = nextLine.indexOf("splitter:");

                if (index > -1) {
                    // Everything after "splitter:", trimmed, becomes the splitter, so "splitter:
                    // #" gives "#". The break means any later line containing "splitter:" is
                    // treated as ordinary log content.
                    splitter = nextLine.substring(index + "splitter:".length()).trim();
                    splitterBytes = splitter.getBytes(UTF_8);
                    // 成功获取分割符不再从后续继续获取
                    splitterCheck = false;
                    break;
                }

            } while (true);

            // 是否获取到分割符
            if (splitterCheck) {
                // Without a splitter no command can be found, so the log is rejected with a
                // NullPointerException carrying a localized message. The header bytes already
                // written to xLogOutput remain there.
                throw new NullPointerException(
                        I18nUtils.getMessage("pctool_riip_ext_no_found_splitter")
                );
            }

            // 开始位置
            int startPos = 0;
            // 结束位置
            int endPos = logContentSize;
            // 开始行号
            int startLine = 0;
            // 命令
            String cmd = null;

            // 开始读取日志内容
            do {
                // 读取一行
                nextLine = logReader.readLine();

                if (nextLine == null) {
                    break;
                }

                if (CharSeqUtils.isBlank(nextLine)) {
                    continue;
                }

                // The stop markers are tested on the raw line, before colour codes are removed.
                // The marker line and everything after it are left out of the content.
                if (nextLine.startsWith("pctool append patrol result") || nextLine.startsWith("riip append patrol result")) {
                    break;
                }

                // 去除颜色字符 和 退格符
                nextLine = CrtUtils.doBackspace(CrtUtils.removeAnsiColor(nextLine));

                if (contentHandle != null) {
                    nextLine = contentHandle.apply(nextLine);
                }

                byte[] lineBytes = nextLine.getBytes(UTF_8);
                // 行数据长度 + \r\n 占用2个字节
                int lineLength = lineBytes.length + 2;

                assert lineLength <= 65535;

                // Each line containing the splitter opens a new command and closes the previous
                // one. The match here is on text, while the byte position used for the end offset
                // is searched again in the UTF-8 bytes.
                int index = nextLine.indexOf(splitter);
                if (index > -1) {
                    // The first prompt line has no previous command, so no entry is written for
                    // it.
                    if (cmd != null) {
                        byte[] cmdBytes = cmd.getBytes(UTF_8);
                        assert cmdBytes.length <= Short.MAX_VALUE;
                        // 写入命令映射
                        xLogOutput.writeByte(1);
                        xLogOutput.writeShort(cmdBytes.length);
                        xLogOutput.write(cmdBytes);
                        xLogOutput.writeInt(startPos);
                        // The end reaches into the current prompt line up to the splitter bytes,
                        // counted from the start of the content. With endPos 40 and the splitter
                        // at byte 4 of this line, the previous command ends at 44.
                        xLogOutput.writeInt(endPos + ByteArrayUtils.indexOf(lineBytes, splitterBytes));
                        xLogOutput.writeInt(startLine);
                        // startLine and this value are both taken while lineOffset still indexes a
                        // prompt line, so each is that line's index plus one.
                        xLogOutput.writeInt(lineOffset + 1);
                        // One command entry costs a marker byte, a 2-byte length, the name bytes
                        // and four 4-byte ints, so a name "ls" adds 1 + 2 + 2 + 16 = 21.
                        logMetaSize += 1 + 2 + cmdBytes.length + 4 + 4 + 4 + 4;
                    }
                    // 提取命令
                    cmd = nextLine.substring(index + splitter.length()).trim();
                    // 记录命令开始位置
                    startPos = endPos + lineLength;
                    // 记录命令开始行号
                    startLine = lineOffset + 1;
                }
                // 写入数据
                tempOutput.write(lineBytes);
                tempOutput.write('\r');
                tempOutput.write('\n');
                // 记录行长度和日志大小
                lines.add((short) lineLength);
                logContentSize += lineLength;
                // endPos follows the content size, so it is always the offset where the next line
                // will start.
                endPos = logContentSize;
                lineOffset++;
            } while (true);

            // 写入最后一个命令的映射
            if (cmd != null) {
                // The last command has no following prompt, so its range runs from its start to
                // the end of the log lines. Math.max keeps the end from falling below the start.
                byte[] cmdBytes = cmd.getBytes(UTF_8);
                assert cmdBytes.length <= Short.MAX_VALUE;
                xLogOutput.writeByte(1);
                xLogOutput.writeShort(cmdBytes.length);
                xLogOutput.write(cmdBytes);
                xLogOutput.writeInt(startPos);
                xLogOutput.writeInt(Math.max(startPos, endPos));
                xLogOutput.writeInt(startLine);
                xLogOutput.writeInt(lineOffset + 1);
                logMetaSize += 1 + 2 + cmdBytes.length + 4 + 4 + 4 + 4;
            }
            // 命令映射
            logMetaSize++;
            // Each entry is preceded by the byte 1, so a 0 ends the command list.
            xLogOutput.writeByte(0);
            // 内容在临时文件中的长度写入标头
            logMetaSize += 4;
            // This is written before extension data is appended, so it is the size of the log
            // lines alone. logContentSize keeps growing below so that the final offset also covers
            // the extension bytes.
            xLogOutput.writeInt(logContentSize);
            // 行数
            logMetaSize += 4;
            xLogOutput.writeInt(lines.size());
            // 每一行的长度写入标头
            for (Short lineLength : lines) {
                logMetaSize += 2;
                // Lengths are written in table order with the leading zero first, so slot i holds
                // the byte length of line i, counting from 1.
                xLogOutput.writeShort(lineLength);
            }
            // 扩展数据范围映射
            int startContentSize = 0;
            // 写入扩展数据
            for (Map.Entry<String, Object> entry : extendDataMap.entrySet()) {
                // extendDataMap must not be null here. Its bytes follow the log lines in the
                // temporary file, but each range is recorded relative to the start of the
                // extension data, beginning at 0.
                String extKey = entry.getKey();
                Object value = entry.getValue();
                int extLength = 0;
                // A String is stored as its UTF-8 bytes; "abc" takes 3 bytes and gets the range 0
                // to 3 if it is the first entry.
                if (value instanceof String) {
                    byte[] extdata = ((String) value).getBytes(UTF_8);
                    extLength += extdata.length;
                    logContentSize += extdata.length;
                    // 写入临时原始日志文件
                    tempOutput.write(extdata);
                } else if (value instanceof InputStream) {
                    // The stream is drained and then closed here, so the caller hands InputStream
                    // values over to this method.
                    try (InputStream ins = (InputStream) value) {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = ins.read(buffer)) != -1) {
                            extLength += length;
                            logContentSize += length;
                            // 写入临时原始日志文件
                            tempOutput.write(buffer, 0, length);
                        }
                    }
                } else if (value instanceof File) {
                    // A File value is opened and closed here, and its size is taken from
                    // file.length() after copying.
                    File file = (File) value;
                    try (InputStream ins = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = ins.read(buffer)) != -1) {
                            // 写入临时原始日志文件
                            tempOutput.write(buffer, 0, length);
                        }
                    }
                    extLength += file.length();
                    logContentSize += file.length();
                } else if (value != null) {
                    // Any other non-null type aborts with an IOException after part of the header
                    // has been written. A null value is skipped, with no entry and no bytes.
                    throw new IOException(I18nUtils.getMessage("pctool_riip_ext_un_support_data_type"));
                } else {
                    // 空值不写入映射
                    continue;
                }
                // 写入日志映射标头
                byte[] extKeyData = extKey.getBytes(UTF_8);
                assert extKeyData.length <= Short.MAX_VALUE;
                xLogOutput.writeByte(1);
                xLogOutput.writeShort(extKeyData.length);
                xLogOutput.write(extKeyData);
                // Start and end are both offsets into the extension data, so entries of 3 and 5
                // bytes get the ranges 0..3 and 3..8.
                xLogOutput.writeInt(startContentSize);
                startContentSize += extLength;
                xLogOutput.writeInt(startContentSize);
                // Each extension entry costs a marker byte, a 2-byte key length, the key bytes and
                // two ints.
                logMetaSize += 1 + 2 + extKeyData.length + 4 + 4;
            }
            //扩展数据范围映射
            logMetaSize++;
            // A zero ends the extension list. The two ints that follow, the header size and the
            // end offset, are not counted in logMetaSize.
            xLogOutput.writeByte(0);
            // 映射结束位置
            xLogOutput.writeInt(logMetaSize);
            // 写入内容偏移
            int logContentOffset = logMetaSize + logContentSize + 4 + 4;
            // Content starts at logMetaSize + 8, so adding the content size gives the end of the
            // file. A 100-byte header with 500 bytes of lines and extension data gives 608.
            xLogOutput.writeInt(logContentOffset);
        }
        // The copy begins only after the try block above has closed, and so flushed, the temporary
        // output.
        try (InputStream tempInput = new BufferedInputStream(Files.newInputStream(tempFilePath))) {
            // 复制临时原始日志文件
            byte[] buffer = new byte[8192];
            int length;
            while ((length = tempInput.read(buffer)) != -1) {
                xLogOutput.write(buffer, 0, length);
            }
        } finally {
            // The temporary file is removed whether or not the copy succeeds.
            Files.delete(tempFilePath);
        }
    }

    /**
     * 转换日志文件为XLog格式
     *
     * @param logFile       日志文件
     * @param outputFile    输出压缩原始文件
     * @param isInvert      输出压缩原始文件是否反转字节
     * @throws IOException
     */
    public static void covertCrtLogToXLog(File logFile,
                                          File outputFile,
                                          boolean isInvert) throws IOException {
        // Converts with no extension data, so only the extension terminator is written for that
        // section.
        covertCrtLogToXLog(logFile, outputFile, isInvert, Collections.emptyMap());
    }

    /**
     * 转换日志文件为XLog格式
     *
     * @param logFile       日志文件
     * @param outputFile    输出压缩原始文件
     * @param isInvert      输出压缩原始文件是否反转字节
     * @param extendDataMap 扩展数据映射
     * @throws IOException
     */
    public static void covertCrtLogToXLog(File logFile,
                                          File outputFile,
                                          boolean isInvert,
                                          Map<String, Object> extendDataMap) throws IOException {
        // Passes a null handler, so lines are cleaned only of colour codes and backspaces.
        covertCrtLogToXLog(logFile, outputFile, isInvert, extendDataMap, null);
    }

    /**
     * 转换日志文件为XLog格式
     *
     * @param logFile       日志文件
     * @param outputFile    输出压缩原始文件
     * @param isInvert      输出压缩原始文件是否反转字节
     * @param extendDataMap 扩展数据映射
     * @param contentHandle 内容处理器
     * @throws IOException
     */
    public static void covertCrtLogToXLog(File logFile,
                                          File outputFile,
                                          boolean isInvert,
                                          Map<String, Object> extendDataMap,
                                          UnaryOperator<String> contentHandle) throws IOException {
        // Writes straight into outputFile, which is created or truncated first; when isInvert is
        // set, the bytes pass through InvertByteOutputStream beneath the buffer. Closing the
        // DataOutputStream at the end flushes the buffered bytes.
        try (BufferedReader logReader = CrtUtils.getReader(logFile);
             DataOutputStream xLogOutput = new DataOutputStream(new BufferedOutputStream(isInvert ? new InvertByteOutputStream(
                     Files.newOutputStream(outputFile.toPath(),
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) :
                     Files.newOutputStream(outputFile.toPath(),
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)))) {
            covertCrtLogToXLog(logReader, xLogOutput, extendDataMap, contentHandle);
        }
    }

    /**
     * 转换日志文件为XLog格式
     *
     * @param logPath       日志文件路径
     * @param outputPath    输出压缩原始文件路径
     * @param isInvert      输出压缩原始文件是否反转字节
     * @param extendDataMap 扩展数据映射
     * @throws IOException
     */
    public static void covertCrtLogToXLog(Path logPath,
                                          Path outputPath,
                                          boolean isInvert,
                                          Map<String, Object> extendDataMap) throws IOException {
        // Delegates with a null handler.
        covertCrtLogToXLog(logPath, outputPath, isInvert, extendDataMap, null);
    }

    /**
     * 转换日志文件为XLog格式
     *
     * @param logPath       日志文件路径
     * @param outputPath    输出压缩原始文件路径
     * @param isInvert      输出压缩原始文件是否反转字节
     * @param extendDataMap 扩展数据映射
     * @param contentHandle 内容处理器
     * @throws IOException
     */
    public static void covertCrtLogToXLog(Path logPath,
                                          Path outputPath,
                                          boolean isInvert,
                                          Map<String, Object> extendDataMap,
                                          UnaryOperator<String> contentHandle) throws IOException {
        // The temporary file is created in the output's own directory, so the move at the end
        // stays within that directory. The existing output is replaced only after the conversion
        // has been written and closed.
        Path tempPath = Files.createTempFile(outputPath.toAbsolutePath().getParent(), TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
        try {
            try (BufferedReader logReader = CrtUtils.getReader(logPath);
                 DataOutputStream xLogOutput = new DataOutputStream(new BufferedOutputStream(isInvert ? new InvertByteOutputStream(
                         Files.newOutputStream(tempPath,
                         StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) :
                         Files.newOutputStream(tempPath,
                         StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)))) {
                covertCrtLogToXLog(logReader, xLogOutput, extendDataMap, contentHandle);
            }
            // This runs after the try-with-resources has closed and flushed the stream, so the
            // moved file is complete.
            Files.move(tempPath, outputPath, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // what is left by a failed conversion.
            Files.deleteIfExists(tempPath);
        }
    }

    /**
     * 转换日志文件为XLog格式
     */
    public static void covertCrtLogToXLog(File logFile, Charset charset,
                                          File outputFile,
                                          boolean isInvert,
                                          Map<String, Object> extendDataMap) throws IOException {
        // Same as the Path variant, except that the log is decoded with the given charset.
        covertCrtLogToXLog(logFile, charset, outputFile, isInvert, extendDataMap, null);
    }

    /**
     * 转换日志文件为XLog格式
     */
    public static void covertCrtLogToXLog(File logFile, Charset charset,
                                          File outputFile,
                                          boolean isInvert,
                                          Map<String, Object> extendDataMap,
                                          UnaryOperator<String> contentHandle) throws IOException {
        Path outputPath = outputFile.toPath();
        // Unlike the other File overload, this one writes a temporary file beside the output and
        // moves it into place afterwards.
        Path tempPath = Files.createTempFile(outputPath.toAbsolutePath().getParent(), TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
        try {
            // Decodes with the caller's charset instead of using CrtUtils.getReader.
            try (BufferedReader logReader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), charset));
                 DataOutputStream xLogOutput = new DataOutputStream(new BufferedOutputStream(isInvert ? new InvertByteOutputStream(
                         Files.newOutputStream(tempPath,
                         StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) :
                         Files.newOutputStream(tempPath,
                         StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)))) {
                covertCrtLogToXLog(logReader, xLogOutput, extendDataMap, contentHandle);
            }
            Files.move(tempPath, outputPath, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tempPath);
        }
    }

    public static void saveXLogMap(File src, boolean srcInvert,
                                   File dst, boolean dstInvert,
                                   Map<String, Object> extendDataMap) throws IOException {
        // Converts both Files to Paths and uses the Path implementation, including its plain-copy
        // path for empty extension data.
        saveXLogMap(src.toPath(), srcInvert, dst.toPath(), dstInvert, extendDataMap);
    }

    /**
     * Always loads and rewrites the source, so a null or empty extendDataMap makes the inner
     * saveXLogMap throw. isInvert controls only the output.
     */
    public static void saveXLogMap(File xLogFile,
                                   File saveFile,
                                   boolean isInvert,
                                   Map<String, Object> extendDataMap) throws IOException {
        Path saveFilePath = saveFile.toPath();
        Path tempPath = Files.createTempFile(saveFilePath.toAbsolutePath().getParent(), TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
        try {
            // The LogMap must stay open until saveXLogMap returns, because existing extension
            // values are read from it while the output is written.
            try (LogMap logMap = loadMap(xLogFile);
                 DataOutputStream xLogOutput = new DataOutputStream(new BufferedOutputStream(isInvert ? new InvertByteOutputStream(
                         Files.newOutputStream(tempPath,
                         StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) :
                         Files.newOutputStream(tempPath,
                         StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)))) {
                saveXLogMap(logMap, extendDataMap, xLogOutput);
            }
            Files.move(tempPath, saveFilePath, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tempPath);
        }
    }

    /**
     * Chooses a byte-level copy or a full rewrite, depending on whether there is extension data to
     * add.
     */
    public static void saveXLogMap(Path src, boolean srcInvert,
                                   Path dst, boolean dstInvert,
                                   Map<String, Object> extendDataMap) throws IOException {
        Path tempPath = Files.createTempFile(dst.toAbsolutePath().getParent(), TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
        try {
            // With nothing to merge, the structure is left as it is and only the byte form may
            // change.
            if (extendDataMap == null || extendDataMap.isEmpty()) {
                if (srcInvert == dstInvert) {
                    // 源和目标文件格式一致无须处理 copy文件即可
                    Files.copy(src, tempPath, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    try (InputStream inputStream = Files.newInputStream(src);
                         OutputStream outputStream = Files.newOutputStream(tempPath, StandardOpenOption.CREATE
                                 , StandardOpenOption.TRUNCATE_EXISTING)) {
                        // When the flags differ, the source is read through InvertByteInputStream
                        // if srcInvert is set, and the target is written through
                        // InvertByteOutputStream if dstInvert is set. IoUtil.copy moves the bytes,
                        // and the try closes both streams.
                        IoUtil.copy(srcInvert ? new InvertByteInputStream(inputStream) : inputStream,
                                dstInvert ? new InvertByteOutputStream(outputStream) : outputStream);
                    }
                }
            } else {
                // With extended data the source is parsed via loadMap(File), which tells an
                // inverted source by its magic, so srcInvert is not needed to read it.
                try (LogMap logMap = loadMap(src.toFile());
                     DataOutputStream xLogOutput = new DataOutputStream(
                             new BufferedOutputStream(dstInvert ? new InvertByteOutputStream(Files.newOutputStream(tempPath)) : Files.newOutputStream(tempPath))
                     )
                ) {
                    // dstInvert selects the output wrapper, and newOutputStream with no options
                    // creates or truncates the temporary file.
                    saveXLogMap(logMap, extendDataMap, xLogOutput);
                }
            }
            // dst is replaced only after the output streams in either branch have been closed.
            Files.move(tempPath, dst, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tempPath);
        }
    }

    /**
     * 将日志映射与扩展数据保存为XLog格式
     *
     * @param xLogOutput    日志映射输出数据流
     * @param extendDataMap 扩展数据映射
     * @throws IOException
     */
    public static void saveXLogMap(LogMap log,
                                   Map<String, Object> extendDataMap,
                                   DataOutputStream xLogOutput) throws IOException {
        // 检查参数
        if (extendDataMap == null || extendDataMap.isEmpty()) {
            // Rejects a null or empty map before any byte is written, so nothing reaches
            // xLogOutput in that case.
            throw new IOException("extendDataMap为空");
        }
        // 写入标头
        xLogOutput.write(LogMap.HEADER_MAGIC);
        // The loaded map's fileType byte goes where covertCrtLogToXLog writes 0.
        xLogOutput.write(log.fileType);
        xLogOutput.write(LogMap.SUPPORTED_VERSION);
        xLogOutput.writeByte(0);

        // 计算原始日志内容起始位置
        int orignLogStartPos = log.metaSize + 8;
        // 写入命令
        for (Map.Entry<String, List<LineRange>> commandEntry : log.commands.entrySet()) {
            String command = commandEntry.getKey();
            byte[] cmdbytes = command.getBytes(UTF_8);
            // One entry is written per stored range, so a command that appears several times
            // produces repeated entries with the same name.
            for (LineRange lineRange : commandEntry.getValue()) {
                xLogOutput.writeByte(1);
                xLogOutput.writeShort(cmdbytes.length);
                xLogOutput.write(cmdbytes);
                xLogOutput.writeInt(lineRange.start - orignLogStartPos);
                xLogOutput.writeInt(lineRange.end - orignLogStartPos);
                xLogOutput.writeInt(lineRange.startLine);
                xLogOutput.writeInt(lineRange.endLine);
            }
        }
        // 写入命令映射
        xLogOutput.writeByte(0);
        // 内容在临时文件中的长度写入标头
        xLogOutput.writeInt(log.logSize);
        // 每一行的长度写入标头
        xLogOutput.writeInt(log.lines.length);
        // The leading zero slot is written explicitly. Each later slot gets the difference of
        // consecutive values in log.lines, so values 0, 5, 17 give lengths 5 and 12.
        xLogOutput.writeShort(0);
        for (int i = 1; i < log.lines.length; i++) {
            xLogOutput.writeShort(log.lines[i] - log.lines[i - 1]);
        }
        // 合并扩展数据映射
        Object mark = new Object();
        Map<String, Object> saveExtendDataMap = new LinkedHashMap<>(log.extended.size() + extendDataMap.size());
        for (Map.Entry<String, ?> ext : log.extended.entrySet()) {
            // Existing keys come first, in their old order. A new value for an existing key
            // replaces the sentinel but keeps the key's position, and a null new value drops that
            // entry, because nulls are skipped below.
            saveExtendDataMap.put(ext.getKey(), mark);
        }
        // 加入新增扩展数据
        saveExtendDataMap.putAll(extendDataMap);
        // 重新定位新增的扩展数据映射位置
        int startPos = log.logMetaEndPosition;
        // 日志内容大小
        int logContentOffset = log.logSize;
        // 临时日志文件
        Path tempPath = Files.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
        // Extension bytes are staged in a temporary file because the header, written first, needs
        // their lengths, and the old log content is streamed between the header and this data.
        try (OutputStream tempStream = new BufferedOutputStream(Files.newOutputStream(tempPath))) {
            // 扩展数据在扩展内容中的位置
            int extDataPos = 0;
            for (Map.Entry<String, Object> entry : saveExtendDataMap.entrySet()) {
                String extKey = entry.getKey();
                Object value = entry.getValue();
                // Existing data is read through getExtendedInputStream, and that stream is closed
                // in the InputStream branch after copying.
                if (value == mark) {
                    value = log.getExtendedInputStream(extKey);
                }
                int extLogSize = 0;
                if (value instanceof String) {
                    byte[] extdata = ((String) value).getBytes(UTF_8);
                    extLogSize = extdata.length;
                    logContentOffset += extdata.length;
                    // 写入临时原始日志文件
                    tempStream.write(extdata);
                } else if (value instanceof InputStream) {
                    try (InputStream ins = (InputStream) value) {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = ins.read(buffer)) != -1) {
                            extLogSize += length;
                            logContentOffset += length;
                            // 写入临时原始日志文件
                            tempStream.write(buffer, 0, length);
                        }
                    }
                } else if (value instanceof File) {
                    File file = (File) value;
                    try (InputStream ins = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = ins.read(buffer)) != -1) {
                            // 写入临时原始日志文件
                            tempStream.write(buffer, 0, length);
                        }
                    }
                    extLogSize += (int) file.length();
                    logContentOffset += (int) file.length();
                } else if (value != null) {
                    // Unsupported types fail with an IOException after part of the header has been
                    // written.
                    throw new IOException(I18nUtils.getMessage("pctool_riip_ext_un_support_data_type"));
                } else {
                    // 空值不写入映射
                    continue;
                }
                byte[] extKeyData = extKey.getBytes(UTF_8);
                assert extKeyData.length <= Short.MAX_VALUE;
                // 写入日志映射标头
                xLogOutput.writeByte(1);
                xLogOutput.writeShort(extKeyData.length);
                xLogOutput.write(extKeyData);
                // Ranges are rebuilt from 0 in merged order, so an existing entry keeps its old
                // range only if every entry before it keeps its size.
                xLogOutput.writeInt(extDataPos);
                extDataPos += extLogSize;
                xLogOutput.writeInt(extDataPos);
                // startPos begins at the loaded map's logMetaEndPosition and grows by the same
                // per-entry size that logMetaSize uses during conversion.
                startPos += 1 + 2 + extKeyData.length + 4 + 4;
            }
            // 扩展数据范围映射
            startPos++;
            xLogOutput.writeByte(0);
            // 映射结束位置
            xLogOutput.writeInt(startPos);
            // 写入内容偏移
            startPos = startPos + logContentOffset + 4 + 4;
            // Content begins at the header size plus 8 and holds log.logSize bytes of log lines
            // followed by the extension bytes, so this value is the end offset of the file.
            xLogOutput.writeInt(startPos);
        }
        // 写入原始日志内容所有数据 (注意: 由于该数据有可能是较大的数据块需通过字节流的模式输出，而不是直接读入内存操作)
        log.exportLog(xLogOutput);
        // 写入扩展数据
        try (InputStream tempStream = new BufferedInputStream(Files.newInputStream(tempPath))) {
            // 复制临时原始日志文件
            byte[] buffer = new byte[8192];
            // The staged extension data is copied after exportLog has written the old log content,
            // in the order the header's offsets assume.
            int length;
            while ((length = tempStream.read(buffer)) != -1) {
                xLogOutput.write(buffer, 0, length);
            }
        } finally {
            // The staging file is removed even if the copy fails.
            Files.delete(tempPath);
        }
    }
}
