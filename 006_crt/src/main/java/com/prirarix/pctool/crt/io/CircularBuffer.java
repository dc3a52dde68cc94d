/*
 * Fixed-capacity ring of chars that, once full, overwrites the oldest char on each write. When the
 * ring is full, the oldest char sits at writeIndex, so reads start there and wrap to index 0.
 * Until then, chars lie in order from 0 to count. All the Appendable methods feed addLast one char
 * at a time, and charAt, subSequence and getChars turn the logical order back into physical slots.
 */
package com.prirarix.pctool.crt.io;

import com.prirarix.pctool.crt.utils.I18nUtils;

public class CircularBuffer implements Appendable, CharSequence {
    private final char[] buffer;
    /**
     * Slot for the next write. Once the buffer is full, this is also where the oldest char is
     * kept.
     */
    private int writeIndex = 0;
    /**
     * Number of valid chars, which never goes above the capacity.
     */
    private int count = 0;

    public CircularBuffer(int capacity) {

        // A zero or negative capacity is rejected because addLast would index an empty array.
        if (capacity <= 0) {
            throw new IllegalArgumentException(I18nUtils.getMessage("pctool_riip_core_capacity_cannot_less_than_zero"));
        }

        this.buffer = new char[capacity];
    }

    public void addLast(char ch) {
        int length = buffer.length;

        this.buffer[writeIndex++] = ch;

        // Count stops growing at the capacity. After that, each write replaces the oldest char.
        if (length > this.count) {
            this.count++;
        }

        // Wraps around so that the next write goes to slot 0.
        if (writeIndex == length) {
            writeIndex = 0;
        }
    }

    public void addLast(char[] chars) {
        addLast(chars, 0, chars.length);
    }

    public void addLast(char[] chars, int begin, int end) {

        // Copies chars[begin, end). An empty range, where begin equals end, is rejected like an
        // out-of-range one.
        if (begin < 0 || begin >= end || end > chars.length) {
            throw new StringIndexOutOfBoundsException();
        }

        int length = buffer.length;

        for (int i = begin; i < end; ++i) {
            this.buffer[writeIndex++] = chars[i];

            if (length > this.count) {
                this.count++;
            }

            if (writeIndex == length) {
                writeIndex = 0;
            }
        }


    }

    @Override
    public CircularBuffer append(CharSequence csq) {
        int length = csq.length();
        for (int i = 0; i < length; ++i) {
            addLast(csq.charAt(i));
        }

        return this;
    }

    @Override
    public CircularBuffer append(CharSequence csq, int start, int end) {
        int length = csq.length();

        // An empty range, where start is at or past end, throws instead of being a no-op.
        if (start >= end || start >= length || length < end - 1) {
            throw new StringIndexOutOfBoundsException();
        }

        for (int i = start; i < end; ++i) {
            addLast(csq.charAt(i));
        }

        return this;
    }

    @Override
    public CircularBuffer append(char c) {
        addLast(c);
        return this;
    }

    /**
     * For example, with capacity 4 and "abcdef" appended, the slots hold e f c d and writeIndex is
     * 2. bias is then 2, so "cd" is copied first and "ef" after it, giving "cdef".
     */
    public char[] getChars() {

        if (this.count == 0) {
            return new char[0];
        }
        char[] chars;

        if (this.count == buffer.length) {
            chars = new char[this.count];
            // bias is how many chars lie from the oldest char to the end of the array.
            int bias = this.count - this.writeIndex;
            System.arraycopy(this.buffer, this.writeIndex, chars, 0, bias);
            System.arraycopy(this.buffer, 0, chars, bias, writeIndex);
        } else {
            chars = new char[this.count];
            // Not full yet, so writeIndex equals count and the chars already start at 0.
            System.arraycopy(this.buffer, 0, chars, 0, writeIndex);
        }
        return chars;
    }

    /**
     * Resets only the indices; old chars stay in the array but can no longer be read.
     */
    public void clear() {
        this.writeIndex = 0;
        this.count = 0;
    }

    @Override
    public int length() {
        return this.count;
    }

    @Override
    public char charAt(int index) {

        if (this.count == 0 || index >= this.count) {
            throw new StringIndexOutOfBoundsException();
        }

        // When full, logical index i is at (writeIndex + i) modulo capacity. In the "cdef"
        // example, index 3 maps to 2 + 3 - 4 = 1, which is 'f'.
        if (this.count == buffer.length) {
            if (this.writeIndex + index < this.count) {
                return buffer[this.writeIndex + index];
            }
            return buffer[this.writeIndex + index - this.count];
        }

        return this.buffer[index];
    }

    public String substring(int begin, int end) {
        return subSequence(begin, end).toString();

    }

    public String substring(int begin) {
        return subSequence(begin, this.count).toString();
    }


    @Override
    public CharSequence subSequence(int begin, int end) {

        // The whole range returns this live buffer rather than a copy, so later appends change it.
        // Every other range returns a String snapshot.
        if (begin == 0 && this.count == end) {
            return this;
        }

        if (begin >= end || begin >= this.count || this.count < end) {
            throw new StringIndexOutOfBoundsException();
        }

        char[] chars;

        if (this.count == buffer.length) {
            chars = new char[end - begin];
            // The range fits before the array end without wrapping.
            if (this.writeIndex + end < this.count) {
                System.arraycopy(this.buffer, this.writeIndex + begin, chars, 0, end - begin);
            }
            else {
                // Split range: from the "cdef" example, (1, 3) copies slot 3 ('d') and then slot 0
                // ('e'), giving "de".
                int bias = this.count - this.writeIndex;
                if (this.writeIndex + begin < this.count) {
                    System.arraycopy(this.buffer, this.writeIndex + begin, chars, 0, bias - begin);
                    System.arraycopy(this.buffer, 0, chars, bias - begin, end - begin - (bias - begin));
                }
                else {
                    // The range lies fully in the wrapped part. For example, (2, 4) copies from
                    // slot 2 - 2 = 0, giving "ef".
                    System.arraycopy(this.buffer, begin - bias, chars, 0, end - begin);
                }
            }
        }
        else {
            chars = new char[end - begin];
            System.arraycopy(this.buffer, begin, chars, 0,  chars.length);
        }

        return new String(chars);
    }

    @Override
    public String toString() {
        return new String(getChars());
    }
}
