/*
 * Parses a binary container read through a RandomAccessByteReader and exposes its command sections
 * as a read-only Map from command key to UTF-8 text. A subclass supplies the reader (and
 * optionally ignoreLineMeta) and then calls initialize(). That method validates the header, reads
 * the command ranges, the per-line length table and the extended ranges, checks the sizes, and
 * turns every stored offset into an absolute reader position. Lookups resolve a key to a
 * LineRange, which a replaceable line range filter may change, and then either copy those bytes
 * into a String or wrap them in a stream. All reads share the one reader, so the stream most
 * recently returned by a getter is tracked and closed before any later read moves the position.
 */
package com.prirarix.pctool.crt.extension.log;

import com.prirarix.pctool.crt.extension.log.base.ILogMap;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;
import com.prirarix.pctool.crt.io.InvertByteRandomAccessByteReader;
import com.prirarix.pctool.crt.io.RandomAccessByteReader;
import com.prirarix.pctool.crt.io.RandomByteReaderInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

/**
 * Subclasses must set reader before calling initialize(). size() counts distinct command keys, not
 * occurrences.
 */
public abstract class LogMap implements ILogMap, Closeable, Map<String, String> {
    /**
     * Values of this many characters or more are not cached. The limit is read once from a system
     * property and defaults to 1024.
     */
    static final int VALUE_CACHE_MAX_SIZE = Integer.getInteger("riip-crt.log.map.value.cache-max-size", 1024);
    static final byte[] HEADER_MAGIC = "RJIL".getBytes(StandardCharsets.UTF_8);
    /**
     * A file that begins with this alternate magic is read through an
     * InvertByteRandomAccessByteReader instead of the raw reader.
     */
    static final byte[] INVERTED_HEADER_MAGIC = new byte[]{
            74, 82, -110, 50
    };
    /**
     * checkVersion compares only the first byte, so the second byte may differ.
     */
    static final byte[] SUPPORTED_VERSION = new byte[]{
            0, 1
    };
    private static final int VERSION_LENGTH = SUPPORTED_VERSION.length;
    private static final int MAGIC_LENGTH = HEADER_MAGIC.length;
    /**
     * Magic, one type byte and the version bytes make 4 + 1 + 2 = 7 bytes. Extended ranges that
     * start below this are rejected.
     */
    private static final int HEADER_SIZE = MAGIC_LENGTH + 1/*type flag*/ + VERSION_LENGTH;
    protected RandomAccessByteReader reader;
    protected boolean isClosed = false;
    /**
     * When this is set before initialize(), the line table is skipped and the line-based methods
     * return null, 0 or zero line numbers.
     */
    protected boolean ignoreLineMeta;
    protected byte fileType;
    protected final byte[] fileVersion = new byte[2];
    /**
     * After initialize(), this holds the absolute reader position of each line start. lines[0] is
     * also where the log text begins.
     */
    protected int[] lines;
    /**
     * Byte length of the log text, counted from lines[0].
     */
    protected int logSize;
    /**
     * Read near the end of the header. The log and all stored ranges are shifted by metaSize + 8.
     */
    protected int metaSize;
    protected int logMetaEndPosition;
    /**
     * Per key, every occurrence in file order. get and getInputStream use occurrence 0.
     */
    protected Map<String, List<LineRange>> commands;
    protected Map<String, Range> extended;
    /**
     * Holds only unfiltered values and is emptied whenever the filter changes.
     */
    private final Map<String, String> valueCache = new HashMap<>(16);
    /**
     * The last stream handed out by a getter. It is closed before the reader is repositioned
     * again.
     */
    private final AtomicReference<AutoCloseable> outerIo = new AtomicReference<>();
    private BiFunction<String, LineRange, LineRange> lineRangeFilter;
    /**
     * True while the filter runs, so lookups made by the filter itself see raw ranges and do not
     * re-enter the filter.
     */
    private boolean filtering = false;

    protected void initialize() throws IOException {
        // The fields are read in on-disk order, and each step depends on the reader position the
        // previous step left: magic, type byte, version, hash flag, command records, log size,
        // line table, extended records, meta size and total size.
        Objects.requireNonNull(reader, "reader");
        checkMagic();
        fileType = reader.get();
        checkVersion();
        checkHashFlag();
        commands = readCommands();
        logSize = reader.getInt();
        lines = readLines();
        logMetaEndPosition = (int) reader.position();
        extended = readExtended();
        metaSize = reader.getInt();
        int size = reader.getInt();
        // The stored total size must equal the reader size exactly, so a truncated or padded
        // source fails here.
        if (reader.size() != size)
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_file_size_error"));
        // The 8L widens the sum to long so large values cannot overflow int. For example, metaSize
        // 100 and logSize 500 need at least 608 bytes.
        if (metaSize < 0 || logSize < 0 || metaSize + 8L + logSize > reader.size())
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_file_size_error"));
        // Stored offsets count from the log start, which lies after the meta block plus 8 bytes.
        // For example, metaSize 100 gives shift 108.
        int shift = this.metaSize + 8;
        shiftCommandRanges(shift);
        shiftLines(shift);
        shiftExtendedRanges(shift);
    }

    private void shiftExtendedRanges(int shift) throws IOException {
        for (Range range : extended.values()) {
            int start = range.getStart();
            int end = range.getEnd();
            // Extended ranges already include logSize from readExtended. A start inside the
            // header, a reversed range, or an end past the source after shifting aborts
            // initialization.
            if (start < HEADER_SIZE || end < start || end + (long) shift > reader.size())
                throw new IOException(I18nUtils.getMessage("pctool_riip_ext_file_offset_error"));
            range.setStart(range.getStart() + shift);
            range.setEnd(range.getEnd() + shift);
        }
    }

    private void shiftLines(int shift) {
        // The table stores unsigned 16-bit values. Adding the shift to the first entry and then
        // taking a running sum gives absolute starts, e.g. raw {0, 12, 5} with shift 108 becomes
        // {108, 120, 125}.
        lines[0] += shift;
        for (int i = 1; i < lines.length; i++) {
            lines[i] += lines[i - 1];
        }
    }

    private void shiftCommandRanges(int shift) throws IOException {
        for (List<LineRange> value : commands.values()) {
            for (LineRange range : value) {
                int start = range.getStart();
                int end = range.getEnd();
                // Unlike extended ranges, command ranges may start at 0, the first log byte. The
                // long cast keeps end + shift from overflowing.
                if (start < 0 || end < start || end + (long) shift > reader.size())
                    throw new IOException(I18nUtils.getMessage("pctool_riip_ext_file_offset_error"));
                range.setStart(range.getStart() + shift);
                range.setEnd(range.getEnd() + shift);
            }
        }
    }

    private int[] readLines() throws IOException {
        int lineCount = reader.getInt();
        // Each entry takes 2 bytes, so the count cannot exceed half of the bytes left. This check
        // also rejects a negative count.
        if (lineCount < 0 || lineCount * 2L > reader.size() - reader.position())
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_file_size_error"));
        if (this.ignoreLineMeta) {
            // Skips the table but keeps a one-element array, so shiftLines still stores the log
            // start in lines[0].
            reader.position(reader.position() + (lineCount * 2L));
            return new int[1];//占位
        }
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(
                new RandomByteReaderInputStream(reader, reader.position(), lineCount * 2L)))) {
            int[] lines = new int[lineCount];
            for (int i = 0; i < lineCount; i++) {
                // The mask reads the short as unsigned, giving 0 to 65535.
                lines[i] = 0xFFFF & dis.readShort();
            }
            return lines;
        }
    }

    private Map<String, Range> readExtended() {
        Map<String, Range> extended = new LinkedHashMap<>(32);
        // A marker byte of 1 precedes each record. Any other byte ends the list and is consumed
        // with it.
        while (reader.get() == 1) {
            int keyLen = reader.getShort() & 0xFFFF;
            byte[] bytes = new byte[keyLen];
            reader.get(bytes);
            extended.put(new String(bytes, StandardCharsets.UTF_8),
                    new Range(reader.getInt() + logSize, reader.getInt() + logSize));
        }
        return extended;
    }

    private Map<String, List<LineRange>> readCommands() {
        Map<String, List<LineRange>> cmd = new LinkedHashMap<>(32);
        // Uses the same marker loop as readExtended. A repeated key appends another occurrence
        // instead of replacing the first.
        while (reader.get() == 1) {
            int keyLen = reader.getShort() & 0xFFFF;
            byte[] bytes = new byte[keyLen];
            reader.get(bytes);
            cmd.computeIfAbsent(new String(bytes, StandardCharsets.UTF_8), k -> new ArrayList<>()).add(
                    new LineRange(reader.getInt(),
                            reader.getInt(),
                            reader.getInt(),
                            reader.getInt())
            );
        }

        return cmd;
    }

    private void checkHashFlag() throws IOException {
        // Any nonzero flag fails initialization.
        if (reader.get() != 0)
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_hash_valid_is_close"));
    }

    @Override
    public int size() {
        // Counts distinct command keys; a key that occurs several times counts once.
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

    /**
     * @see #getOne(Object, int)
     */
    @Override
    public String get(Object key) {
        // While a line range filter is running, it may call get(). In that case the unfiltered
        // value is returned directly and is not cached.
        if (filtering) {
            return getOne(key, 0);
        }
        // A missing key yields null, which is not cached, so it is looked up again on every call.
        String value = valueCache.get(key);
        if (value != null)
            return value;
        value = getOne(key, 0);
        if (value == null)
            return null;
        // A filtered value depends on the filter's state (e.g. the current rule), so it is not
        // cached.
        if (value.length() < VALUE_CACHE_MAX_SIZE && lineRangeFilter == null) {
            // The cast holds because getCmdRange finds a range only for String keys.
            valueCache.put((String) key, value);
        }
        return value;
    }

    @Override
    public String getOne(Object field, int count) {
        checkClosed();
        // count is the zero-based occurrence. The range may have been replaced by the line range
        // filter.
        LineRange cmd = getCmdRange(field, count);
        if (cmd == null)
            return null;
        int offset = cmd.getStart();
        int len = cmd.getEnd() - offset;
        if (len == 0)
            return "";
        // A stream handed out earlier shares this reader, so it is closed before the position
        // moves under it.
        tryCloseOuterIO();
        byte[] bytes = new byte[len];
        reader.position(offset);
        reader.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public int valueCount(Object key) {
        checkClosed();
        if (this.commands != null && key instanceof String) {
            List<LineRange> ranges = commands.get(key);
            if (ranges == null) {
                return 0;
            } else {
                return ranges.size();
            }
        }
        return 0;
    }

    @Override
    public String getExtended(Object key) {
        checkClosed();
        if (this.extended == null || !(key instanceof String))
            return null;
        Range range = extended.get(key);
        if (range == null)
            return null;
        int offset = range.getStart();
        int len = range.getEnd() - offset;
        if (len == 0)
            return "";
        tryCloseOuterIO();
        byte[] bytes = new byte[len];
        reader.position(offset);
        reader.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public int getSize(Object key) {
        return getOneSize(key, 0);
    }

    @Override
    public int getOneSize(Object key, int index) {
        checkClosed();
        LineRange cmd = getCmdRange(key, index);
        // -1 means absent, which keeps it apart from an empty value of size 0.
        if (cmd == null)
            return -1;
        return cmd.getEnd() - cmd.getStart();
    }

    @Override
    public int getExtendedSize(Object key) {
        checkClosed();
        if (this.extended == null || !(key instanceof String))
            return -1;
        Range range = extended.get(key);
        if (range == null)
            return -1;
        return range.getEnd() - range.getStart();
    }

    @Override
    public BufferedReader getReader(Object key) {
        InputStream is = getInputStream(key);
        if (is == null)
            return null;
        return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    @Override
    public BufferedReader getOneReader(Object key, int index) {
        InputStream is = getOneInputStream(key, index);
        if (is == null)
            return null;
        return new BufferedReader(new InputStreamReader(
                getOneInputStream(key, index),
                StandardCharsets.UTF_8)
        );
    }

    @Override
    public BufferedReader getExtendedReader(Object key) {
        InputStream is = getExtendedInputStream(key);
        if (is == null)
            return null;
        return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /**
     * If the same command key occurs more than once, only the first occurrence is returned.
     */
    @Override
    public InputStream getInputStream(Object field) {
        return getOneInputStream(field, 0);
    }

    @Override
    public InputStream getInputStream(int start, int end) {
        // start and end are absolute reader positions, such as a CmdPos start/end pair. No closed
        // check is made here.
        return tryCloseOuterIO(new RandomByteReaderInputStream(reader, start, end - start));
    }

    @Override
    public InputStream getOneInputStream(Object field, int count) {
        checkClosed();
        LineRange cmd = getCmdRange(field, count);
        if (cmd == null)
            return null;
        int size = cmd.getEnd() - cmd.getStart();
        // Registering the new stream closes whichever stream was handed out before it.
        return tryCloseOuterIO(new RandomByteReaderInputStream(reader, cmd.getStart(), size));
    }

    protected LineRange getCmdRange(Object field, int count) {
        if (this.commands == null || !(field instanceof String))
            return null;
        List<LineRange> pos = commands.get(field);
        // Returns null for an unknown key or for an occurrence index past the last one, e.g. count
        // 2 on a key with two occurrences.
        if (pos == null || pos.size() <= count)
            return null;
        LineRange lineRange = pos.get(count);
        // While a filter runs, its own lookups get the raw range, which prevents recursion into
        // the filter.
        return filtering ? lineRange : applyLineRangeFilter((String) field, lineRange);
    }

    private LineRange applyLineRangeFilter(String field, LineRange cmdRange) {
        BiFunction<String, LineRange, LineRange> f = this.lineRangeFilter;
        if (f == null)
            return cmdRange;
        try {
            filtering = true;
            // The filter may return a different range or null. With null, callers treat the key as
            // absent.
            return f.apply(field, cmdRange);
        } finally {
            filtering = false;
        }
    }

    @Override
    public InputStream getExtendedInputStream(Object key) {
        checkClosed();
        if (this.extended == null || !(key instanceof String))
            return null;
        Range range = extended.get(key);
        if (range == null)
            return null;
        int size = range.getEnd() - range.getStart();
        return tryCloseOuterIO(new RandomByteReaderInputStream(reader, range.getStart(), size));
    }

    @Override
    public String getLine(int lineIndex) {
        // Returns null while line metadata is ignored, or for an index outside 0 to lines.length -
        // 1.
        if (this.ignoreLineMeta || lines.length <= lineIndex || lineIndex < 0)
            return null;
        int offset = lines[lineIndex];
        int len;
        if (lineIndex == lines.length - 1) {
            // the last line ends where the log ends
            len = lines[0] + this.logSize - offset;
        } else {
            len = lines[lineIndex + 1] - offset;
        }
        len -= 2; // 删除 CRLF
        // A line that holds only its line break comes back as an empty string.
        if (len <= 0)
            return "";
        tryCloseOuterIO();
        reader.position(offset);
        byte[] bytes = new byte[len];
        reader.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public int getTotalLine() {
        return this.ignoreLineMeta ? 0 : lines.length;
    }

    /**
     * The command meta data
     *
     * @return All command position info, one entry for every occurrence of every command key.
     */
    @Override
    public CmdPos[] getCmdMeta() {
        checkClosed();
        if (this.commands == null || this.commands.isEmpty())
            return new CmdPos[0];
        List<CmdPos> cmdPos = new ArrayList<>(commands.size() + 8);
        // Line numbers are reported as 0 when the line table was skipped.
        if (this.ignoreLineMeta) {
            // Entries follow each key's first appearance in the file, then that key's occurrences
            // in order.
            for (Entry<String, List<LineRange>> entry : this.commands.entrySet()) {
                String field = entry.getKey();
                for (LineRange pos : entry.getValue()) {
                    cmdPos.add(new CmdPos(field, pos.start, pos.end, 0, 0));
                }
            }
        } else {
            for (Entry<String, List<LineRange>> entry : this.commands.entrySet()) {
                String field = entry.getKey();
                for (LineRange pos : entry.getValue()) {
                    cmdPos.add(new CmdPos(field, pos.start, pos.end, pos.startLine, pos.endLine));
                }
            }
        }
        return cmdPos.toArray(new CmdPos[0]);
    }

    public void exportExtended(String key, OutputStream output) throws IOException {
        // Closes any outstanding stream first. The stream opened below registers itself as
        // outstanding and is closed by the try block.
        tryCloseOuterIO();
        try (InputStream extendedInputStream = getExtendedInputStream(key)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = extendedInputStream.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        }
    }

    public void exportExtended(String key, File output) throws IOException {
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(output))) {
            exportExtended(key, os);
        }
    }

    public void exportLog(OutputStream output) throws IOException {
        tryCloseOuterIO();
        // The log starts at lines[0]. With ignoreLineMeta, that entry holds just the meta shift,
        // so the export still works.
        try (RandomByteReaderInputStream is = new RandomByteReaderInputStream(reader, this.lines[0], this.logSize)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        }
    }

    public void exportLog(OutputStream output, BiPredicate<String, String[]> filter) throws IOException {
        tryCloseOuterIO();
        // The filter returns true to drop a line. Otherwise it must leave the text to write in
        // buffer[0], which is reused for every line.
        String[] buffer = new String[1];
        // The local reader shadows the field; the bytes come from this.reader.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new RandomByteReaderInputStream(this.reader, this.lines[0], this.logSize), StandardCharsets.UTF_8))) {
            String input;
            while ((input = reader.readLine()) != null) {
                if (filter != null) {
                    if (filter.test(input, buffer)) {
                        continue; // 该行需要跳过不输出
                    } else {
                        output.write(buffer[0].getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    output.write(input.getBytes(StandardCharsets.UTF_8));
                }
                // readLine strips the original line ending, so each written line ends with CRLF
                // whatever its source ending was.
                output.write('\r');
                output.write('\n');
            }
        }
    }

    public void exportLog(File output) throws IOException {
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(output))) {
            exportLog(os);
        }
    }

    /**
     * The map is read-only: each mutating method throws.
     */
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
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> keySet() {
        // Returns the command map's own key set, in first-appearance order.
        return this.commands.keySet();
    }

    @Override
    public Collection<String> values() {
        // Throws instead of reading every value. Callers iterate keySet and call get per key.
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        throw new UnsupportedOperationException();
    }

    private void checkMagic() throws IOException {
        // An empty source gets its own message, separate from a wrong magic.
        if (reader.size() <= 0L)
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_file_content_empty"));
        byte[] magic = new byte[HEADER_MAGIC.length];
        reader.get(magic);
        if (Arrays.equals(magic, HEADER_MAGIC)) {
            // log
        } else if (Arrays.equals(magic, INVERTED_HEADER_MAGIC)) {
            // Every later read, including the rest of the header, goes through the wrapper, which
            // is why checkMagic runs first in initialize().
            reader = new InvertByteRandomAccessByteReader(reader);
        } else {
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_file_format_unsupport"));
        }
    }

    private void checkVersion() throws IOException {
        reader.get(fileVersion);
        // Only the first version byte must match; files that differ in the second byte are still
        // accepted.
        if (fileVersion[0] != SUPPORTED_VERSION[0]) {
            throw new IOException(I18nUtils.getMessage("pctool_riip_ext_file_version_unsupport"));
        }
    }

    protected void checkClosed() {
        // A read on a closed map fails with an unchecked NullPointerException that carries a
        // localized message.
        if (this.isClosed)
            throw new NullPointerException(I18nUtils.getMessage("pctool_riip_ext_file_closed"));
    }

    protected void tryCloseOuterIO() {
        // 关闭优先级高于所有操作
        AutoCloseable io = this.outerIo.getAndSet(null); // 拿到时直接写null防止二次关闭
        // Close failures are swallowed so the read that triggered the close still proceeds.
        if (io != null) {
            try {
                io.close();
            } catch (Exception ignore) {
            }
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    protected <T extends AutoCloseable> T tryCloseOuterIO(T newIo) {
        // Swaps in the new stream atomically and closes the previous one. The caller's earlier
        // stream therefore becomes closed as soon as another stream is requested.
        AutoCloseable io = this.outerIo.getAndSet(newIo);
        if (io != null) {
            try {
                io.close();
            } catch (Exception ignore) {

            }
        }
        return newIo;
    }

    @Override
    public void setLineRangeFilter(BiFunction<String, LineRange, LineRange> filter) {
        // Clearing the cache stops values cached while no filter was set from bypassing the new
        // filter.
        this.lineRangeFilter = filter;
        valueCache.clear();
    }
}
