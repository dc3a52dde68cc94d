/*
 * Read-only CharSequence over a range of a char array that does not copy it. Views and subviews
 * share the same array, so later writes to that array show through them; only toString makes a
 * copy.
 */
package com.prirarix.pctool.crt.io;

public class CharsView implements CharSequence {
    private final char[] chars;
    private final int offset;
    private final int length;

    public CharsView(char[] chars) {
        this.chars = chars;
        this.offset = 0;
        this.length = chars.length;
    }

    public CharsView(char[] chars, int offset, int length) {
        checkBounds(offset, length, chars.length);
        this.chars = chars;
        this.offset = offset;
        this.length = length;
    }

    private void checkBounds(int offset, int length, int size) {
        // Negative when any value is negative or the range overflows size
        if ((offset | length | (offset + length) | (size - (offset + length))) < 0)
            throw new IndexOutOfBoundsException("offset=" + offset + ", length=" + length + ", size=" + size);
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public char charAt(int index) {
        // The index is relative to the view, so it is shifted by offset into the shared array.
        return chars[offset + index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Start and end are relative to this view, and the new range is checked against the whole
        // array. For example, a view at offset 2 with subSequence(1, 3) covers array indices 3 and
        // 4.
        return new CharsView(chars, offset + start, end - start);
    }

    @Override
    public String toString() {
        return new String(chars, offset, length);
    }
}
