package com.prirarix.pctool.crt.io.screen;

import java.util.function.BiConsumer;

/**
 * 屏幕用于记录输入, 维护分析时的上下文, 以更准确
 */
public interface ScreenSimulate extends Appendable {

    /**
     * 获取指定的行与列
     * @param startRow 开始行, 含
     * @param startCol 开始列, 含
     * @param endRow 结束行, 含
     * @param endCol 结束列, 不含
     * @return 字符串
     */
    String get(int startRow, int startCol, int endRow, int endCol);

    /**
     * 清除屏幕
     */
    void clear();

    /**
     * width and height must be positive; the simple simulator throws IllegalArgumentException
     * otherwise.
     */
    static ScreenSimulate create(int width, int height, String ttyType) {
        return new SimpleScreenSimulate(width, height, ttyType);
    }

    @Override
    ScreenSimulate append(CharSequence csq);

    @Override
    ScreenSimulate append(CharSequence csq, int start, int end);


    /**
     * 添加
     * @param cs 字符数组
     * @return 当前对象
     */
    ScreenSimulate append(char[] cs);

    ScreenSimulate append(char[] cs, int offset, int length);

    @Override
    ScreenSimulate append(char c);

    /**
     * 获取屏幕宽度
     * @return 屏幕宽度
     */
    int getWidth();

    /**
     * 获取屏幕高度
     * @return 屏幕高度
     */
    int getHeight();

    /**
     * 获取当前在哪行
     * @return 行数, 0开始
     */
    int getRow();

    /**
     * 获取当前列
     * @return 列数
     */
    int getCol();

    /**
     * ttytype
     * @return tty type
     */
    String getTtyType();

    /**
     * 获取指定行的信息
     * @param row 0开始
     * @return 返回的行
     */
    String getLine(int row);

    /**
     * 获取最后一条命令
     * @return 最后一条命令
     */
    String getLastCommand();

    /**
     * 设置命令
     * @param command 命令
     */
    void setLastCommand(String command);

    /**
     * The listener receives each line as it scrolls off the top or is cleared, before it is
     * discarded.
     */
    void addPopLineEventListener(BiConsumer<ScreenSimulate, CharSequence> popLineConsumer);

    void removePopLineEventListener(BiConsumer<ScreenSimulate, CharSequence> popLineConsumer);
    /**
     * Wraps a simulator so every call runs under a read/write lock; callers should then use only
     * the returned object.
     */
    static ScreenSimulate synchronizedSimulate(ScreenSimulate simulate) {
        return new SynchronizedScreenSimulate(simulate);
    }
}
