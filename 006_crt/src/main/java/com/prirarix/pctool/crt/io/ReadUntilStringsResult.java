/*
 * Mutable holder for a wait's result: which end string matched, counted from 1 with 0 for no
 * match, and the text read before it.
 */
package com.prirarix.pctool.crt.io;

/**
 * 读取字符串直到出现指定的结束字符串的结果
 * <p>
 * 结果包含两部分：index 表示读取字符串的索引，text 表示读取到的字符串
 * </p>
 */
public class ReadUntilStringsResult {
    private int index;
    private String text;

    public ReadUntilStringsResult() {
    }

    public ReadUntilStringsResult(int index, String text) {
        this.index = index;
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
