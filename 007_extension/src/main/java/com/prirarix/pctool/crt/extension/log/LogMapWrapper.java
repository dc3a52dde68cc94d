/*
 * Holds in memory the command texts, grouped by key in order of first appearance, and an extended
 * string map. On first demand it builds a CRLF-joined UTF-8 byte buffer with per-line start
 * offsets and per-command ranges. Plain lookups return stored strings directly until a line range
 * filter is set. After that, lookups go through getCmdRange, which passes each range to the
 * filter, and read bytes from the buffer. The reader field doubles as the "index built" flag, so
 * it is assigned last.
 */
package com.prirarix.pctool.crt.extension.log;

import com.prirarix.pctool.crt.extension.inspect.entity.Pair;
import com.prirarix.pctool.crt.extension.inspect.exception.ExecutionException;
import com.prirarix.pctool.crt.extension.log.base.ILogMap;
import com.prirarix.pctool.crt.io.RandomAccessByteReader;
import com.prirarix.pctool.crt.io.RandomAccessByteReaderFactory;
import com.prirarix.pctool.crt.io.RandomByteReaderInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * {@link Map} 形式的 {@link ILogMap} 包装类。<br/>
 * 使用该类会将日志内容存储在内存中，有可能会产生内存溢出问题，需要仔细评估。
 *
 * @see ILogMap
 * @see Map
 */
public class LogMapWrapper implements ILogMap {

    /**
     * 字节数据读取器。
     */
    protected RandomAccessByteReader reader;

    /**
     * 每行的开始字节偏移。
     */
    protected int[] lines;
    /**
     * 所有的指令数据。
     */
    protected Map<String, List<String>> commands;
    /**
     * 所有的指令行号数据。
     */
    protected Map<String, List<LineRange>> commandLines;
    /**
     * 所有的扩展指令数据。
     */
    protected Map<String, String> extended;
    /**
     * 主内容范围过滤器。
     */
    private BiFunction<String, LineRange, LineRange> lineRangeFilter;
    /**
     * 是否正在过滤内容范围。
     */
    private volatile boolean filtering;

    /**
     * 初始化一个 {@link LogMapWrapper} 实例。
     *
     * @param commands  主内容指令数据
     * @param extended  扩展内容指令数据
     */
    public LogMapWrapper(List<Pair<String, String>> commands, Map<String, String> extended) {
        loadCommands(commands, extended);
    }

    /**
     * 初始化一个 {@link LogMapWrapper} 实例。
     *
     * @param commands  主内容指令数据
     * @param extended  扩展内容指令数据
     */
    public LogMapWrapper(Map<String, List<String>> commands, Map<String, String> extended) {
        // Flattens each key's list into pairs, skipping null values, so both constructors share
        // loadCommands; the extra 8 slots only pad the initial capacity.
        List<Pair<String, String>> commandList = new ArrayList<>(commands.size() + 8);
        for (Map.Entry<String, List<String>> entry : commands.entrySet()) {
            String key = entry.getKey();
            for (String value : entry.getValue()) {
                if (value == null) {
                    continue;
                }
                commandList.add(new Pair<>(key, value));
            }
        }
        loadCommands(commandList, extended);
    }

    public static LogMapWrapper of(Map<String, String> commands, Map<String, String> extended) {
        // Produces one pair per key; null values are dropped later in loadCommands.
        return new LogMapWrapper(commands.entrySet().stream().map(e -> {
            return new Pair<>(e.getKey(), e.getValue());
        }).collect(Collectors.toList()), extended);
    }

    private void loadCommands(List<Pair<String, String>> commandList, Map<String, String> extended) {
        // Pairs with the same key are grouped in arrival order, so the index passed to getOne
        // counts occurrences of that key. Pairs (A,x), (B,y), (A,z) become A=[x,z], B=[y], and the
        // byte buffer is later laid out as x, z, y.
        Map<String, List<String>> commandMap = new LinkedHashMap<>();
        for (Pair<String, String> entry: commandList) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value == null) {
                continue;
            }
            commandMap.computeIfAbsent(key, k -> new ArrayList<>())
                    .add(value);
        }
        this.commands = commandMap;
        // The extended map is copied, so later changes to the caller's map are not seen; a null
        // map throws NullPointerException from the HashMap constructor.
        this.extended = new HashMap<>(extended);
    }

    /**
     * 按需懒加载所有数据到内存中。
     */
    private void ensureLoaded() {
        // Unsynchronized fast path; buildIndex checks again under the lock so the index is built
        // once.
        if (reader != null) {
            return;
        }
        buildIndex();
    }

    /**
     * 构建所有内容到内存，并生成内容的索引数据。
     */
    private synchronized void buildIndex() {
        if (reader != null) {
            return;
        }
        // Offsets are ints, so the joined content must stay below Integer.MAX_VALUE bytes.
        int byteOffset = 0;
        int lineOffset = 0;
        // 为所有主指令内容生成索引。
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        Map<String, List<LineRange>> commandLines = new LinkedHashMap<>();
        List<Integer> lineMetas = new ArrayList<>();
        String key;
        for (Map.Entry<String, List<String>> entry: this.commands.entrySet()) {
            key = entry.getKey();
            for (String command: entry.getValue()) {
                int byteStart = byteOffset;
                int lineStart = lineOffset;
                try (BufferedReader in = new BufferedReader(new StringReader(command), 256)) {
                    int curLines = 0;
                    String line;
                    byte[] bytes;
                    while ((line = in.readLine()) != null) {
                        bytes = line.getBytes(StandardCharsets.UTF_8);
                        out.write(bytes);
                        // 当前行偏移记录到缓存
                        lineMetas.add(byteOffset);
                        out.write('\r');
                        out.write('\n');
                        // 更新当前字节偏移
                        byteOffset += bytes.length + 2;
                        curLines += 1;
                    }
                    // 更新当前行偏移
                    lineOffset += curLines;
                    // 记录当前指令
                    commandLines.computeIfAbsent(key, k -> new ArrayList<>())
                            .add(new LineRange(byteStart, byteOffset, lineStart, lineOffset));
                } catch (IOException e) {
                    // StringReader does not do real I/O; the checked exception is wrapped so
                    // callers see an unchecked one.
                    throw new ExecutionException(e);
                }
            }
        }
        this.commandLines = commandLines;
        this.lines = lineMetas.stream().mapToInt(Integer::intValue).toArray();
        // Assigned after commandLines and lines so that ensureLoaded's null check only passes once
        // every index field is in place.
        this.reader = RandomAccessByteReaderFactory.create(out.toByteArray());
    }

    @Override
    public int size() {
        // Counts distinct keys, not values; valueCount gives the number of values per key.
        return commands.size();
    }

    @Override
    public boolean isEmpty() {
        return commands.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return commands.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String get(Object key) {
        return getOne(key, 0);
    }

    @Override
    public String getOne(Object key, int index) {
        // Without a filter, the stored string is returned as given, with its original line
        // endings. With a filter, the bytes come from the index, where every line ends in CRLF, so
        // the result for "a\nbc" is "a\r\nbc\r\n".
        if (lineRangeFilter == null) {
            if (commands != null && (key instanceof String)) {
                List<String> cmdList = commands.get(key);
                if (cmdList == null || cmdList.size() <= index) {
                    return null;
                }
                return cmdList.get(index);
            }
            return null;
        }
        LineRange cmdPos = getCmdRange(key, index);
        if (cmdPos == null) {
            return null;
        }
        int size = cmdPos.getEnd() - cmdPos.getStart();
        if (size == 0) {
            return "";
        }
        byte[] bytes = new byte[size];
        // Locks the shared reader so that setting the position and reading form one step against
        // concurrent readers.
        synchronized (reader) {
            reader.position(cmdPos.getStart());
            reader.get(bytes);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public int valueCount(Object key) {
        if (commands != null && (key instanceof String)) {
            List<String> cmdList = commands.get(key);
            if (cmdList == null) {
                // Returns -1 both for unknown keys and for keys that are not Strings, and 0 never
                // occurs because lists are only created on add.
                return -1;
            }
            return cmdList.size();
        }
        return -1;
    }

    @Override
    public String put(String key, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // The reader and its bytes are kept. Emptying lines and commandLines makes getLine return
        // null and getTotalLine return 0; a map not yet indexed will build an empty index later.
        commands.clear();
        extended.clear();
        synchronized (this) {
            if (this.commandLines != null) {
                commandLines.clear();
            }
            lines = new int[0];
        }
    }

    @Override
    public Set<String> keySet() {
        return commands.keySet();
    }

    @Override
    public Collection<String> values() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getExtended(Object key) {
        if (extended != null && (key instanceof String)) {
            return extended.get(key);
        }
        return null;
    }

    @Override
    public int getSize(Object key) {
        return getOneSize(key, 0);
    }

    @Override
    public int getOneSize(Object key, int index) {
        LineRange cmdPos = getCmdRange(key, index);
        if (cmdPos == null) {
            return -1;
        }
        // Byte length in the index, including CRLFs, so "a\nbc" gives 7. Calling this builds the
        // index even when no filter is set.
        return cmdPos.getEnd() - cmdPos.getStart();
    }

    @Override
    public int getExtendedSize(Object key) {
        if (extended != null && (key instanceof String)) {
            String value = extended.get(key);
            if (value == null || value.isEmpty()) {
                // An empty value reports -1 just like a missing key, and any other value reports
                // its UTF-8 byte count.
                return -1;
            }
            return value.getBytes(StandardCharsets.UTF_8).length;
        }
        return -1;
    }

    @Override
    public BufferedReader getReader(Object key) {
        return getOneReader(key, 0);
    }

    @Override
    public BufferedReader getOneReader(Object key, int index) {
        if (lineRangeFilter == null) {
            if (commands != null && (key instanceof String)) {
                List<String> cmdList = commands.get(key);
                if (cmdList == null || cmdList.size() <= index) {
                    return null;
                }
                String value = cmdList.get(index);
                if (value == null) {
                    return null;
                }
                return new BufferedReader(new StringReader(value));
            }
            return null;
        }
        // Each call to getOneInputStream runs getCmdRange and the filter again; the first call
        // only tests for null, and the second supplies the stream.
        if (getOneInputStream(key, index) == null) {
            return null;
        }
        return new BufferedReader(new InputStreamReader(getOneInputStream(key, index), StandardCharsets.UTF_8));
    }

    @Override
    public BufferedReader getExtendedReader(Object key) {
        if (extended != null && (key instanceof String)) {
            String value = extended.get(key);
            if (value == null) {
                return null;
            }
            return new BufferedReader(new StringReader(value));
        }
        return null;
    }

    @Override
    public InputStream getInputStream(Object key) {
        return getOneInputStream(key, 0);
    }

    /**
     * Converts the end offset to a length, as getOneInputStream passes a start and a length.
     */
    @Override
    public InputStream getInputStream(int start, int end) {
        return new RandomByteReaderInputStream(reader, start, end - start);
    }

    @Override
    public InputStream getOneInputStream(Object key, int index) {
        LineRange cmdPos = getCmdRange(key, index);
        if (cmdPos == null) {
            return null;
        }
        int curLen = cmdPos.getEnd() - cmdPos.getStart();
        return new RandomByteReaderInputStream(reader, cmdPos.getStart(), curLen);
    }

    @Override
    public InputStream getExtendedInputStream(Object key) {
        if (extended != null && (key instanceof String)) {
            String value = extended.get(key);
            if (value == null) {
                return null;
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // The extended value gets its own byte reader over its UTF-8 bytes, separate from the
            // indexed buffer.
            return new RandomByteReaderInputStream(RandomAccessByteReaderFactory.create(bytes), 0L, bytes.length);
        }
        return null;
    }

    @Override
    public String getLine(int index) {
        this.ensureLoaded();
        // Indexes are zero-based; anything outside 0 to total-1 returns null.
        if (this.lines.length <= index || index < 0) {
            return null;
        }
        int curPos = lines[index];
        int curLen;
        // 最后一行，直接读到数据结尾
        if (index == this.lines.length - 1) {
            // The last line has no following start offset, so it runs to the end of the buffer.
            curLen = (int) reader.size() - curPos;
        } else {
            curLen = lines[index + 1] - curPos;
        }
        // 去除结尾换行符
        curLen = curLen - 2;
        if (curLen <= 0) {
            return "";
        }
        byte[] firstBytes = new byte[curLen];
        synchronized (reader) {
            reader.position(curPos);
            reader.get(firstBytes);
        }
        return new String(firstBytes, StandardCharsets.UTF_8);
    }

    @Override
    public int getTotalLine() {
        this.ensureLoaded();
        return this.lines.length;
    }

    /**
     * 获取指定指令的数据范围。
     *
     * @param key   指定命令
     * @param index 同名命令的序号
     * @return 指令行数据范围
     */
    protected LineRange getCmdRange(Object key, int index) {
        // 按需加载
        this.ensureLoaded();

        if (this.commandLines != null && (key instanceof String)) {
            List<LineRange> cmdList = this.commandLines.get(key);
            if (cmdList == null || cmdList.size() <= index) {
                return null;
            }
            LineRange lineRange = cmdList.get(index);
            // While a filter is running, ranges come back unfiltered, so a filter that reads
            // through this map gets raw ranges instead of re-entering itself.
            if (filtering) {
                return lineRange;
            }
            return applyFilter((String) key, lineRange);
        }
        return null;
    }

    /**
     * 通过过滤器对指令行数据范围进行过滤。
     *
     * @param cmd   指令
     * @param range 指令数据的范围
     * @return 过滤后的数据范围
     */
    private LineRange applyFilter(String cmd, LineRange range) {
        // Read once into a local so that a concurrent setLineRangeFilter cannot change the filter
        // between the null check and the call.
        BiFunction<String, LineRange, LineRange> filter = lineRangeFilter;
        if (filter == null) {
            return range;
        }
        try {
            filtering = true;
            return filter.apply(cmd, range);
        } finally {
            // Reset in finally so that an exception from the filter does not leave later lookups
            // permanently unfiltered.
            filtering = false;
        }
    }

    @Override
    public void setLineRangeFilter(BiFunction<String, LineRange, LineRange> lineRangeFilter) {
        this.lineRangeFilter = lineRangeFilter;
    }

    @Override
    public CmdPos[] getCmdMeta() {
        this.ensureLoaded();
        if (this.commandLines == null || this.commandLines.isEmpty()) {
            return new CmdPos[0];
        }
        List<CmdPos> poses = new ArrayList<>(this.commandLines.size() + 8);
        String command;
        // Output follows key order of first appearance, then occurrence order within each key,
        // which matches the order of the byte layout.
        for (Map.Entry<String, List<LineRange>> entry: this.commandLines.entrySet()) {
            command = entry.getKey();
            for (LineRange pos: entry.getValue()) {
                poses.add(new CmdPos(command, pos.start, pos.end, pos.startLine, pos.endLine));
            }
        }
        return poses.toArray(new CmdPos[0]);
    }
}
