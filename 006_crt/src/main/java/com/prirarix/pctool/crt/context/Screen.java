/*
 * Contract for a terminal screen that scripts drive: read a rectangle of text, send text or keys,
 * wait for strings or the cursor, clear it, and reach its CRT. The capitalised and singular
 * defaults only forward to the lower-case methods, and the listener defaults do nothing unless an
 * implementation overrides them.
 */
package com.prirarix.pctool.crt.context;

import com.prirarix.pctool.crt.event.CursorPositionChangeEvent;
import com.prirarix.pctool.crt.event.StringReceivedListener;
import com.prirarix.pctool.crt.exception.RiipReceiveException;
import com.prirarix.pctool.crt.exception.RiipSendException;

import java.util.function.BiConsumer;

/**
 * 用来处理屏幕相关的交互
 * 部分方法同时提供首字母大写的写法
 */
@SuppressWarnings("unused")
public interface Screen {
    /**
     * Takes coordinates one lower than Get, which subtracts one from each before calling here.
     */
    String get(int top1, int left1, int bottom1, int right1);

    void send(final String text) throws RiipSendException;

    void sendKeys(final String text) throws RiipSendException;

    String readString(final Object... text) throws RiipReceiveException;

    int waitForStrings(Object... text) throws RiipReceiveException;

    boolean waitForCursor(Object... text) throws RiipReceiveException;

    default void Send(String s) throws RiipSendException {
        this.send(s);
    }

    default void SendKeys(String s) throws RiipSendException {
        this.sendKeys(s);
    }

    default String ReadString(final Object... text) throws RiipReceiveException {
        return this.readString(text);
    }

    default int WaitForStrings(Object... text) throws RiipReceiveException {
        return this.waitForStrings(text);
    }

    /**
     * WaitForString and waitForString are singular aliases that forward to waitForStrings and
     * return its int result.
     */
    default int WaitForString(Object... text) throws RiipReceiveException {
        return this.waitForStrings(text);
    }

    default int waitForString(Object... text) throws RiipReceiveException {
        return this.waitForStrings(text);
    }

    default boolean WaitForCursor(Object... text) throws RiipReceiveException {
        return this.waitForCursor(text);
    }

    void clear();

    default void Clear() {
        this.clear();
    }

    /**
     * Turns 1-based coordinates into the ones get expects: Get(1, 1, 24, 80) calls get(0, 0, 23,
     * 79).
     */
    default String Get(int top1, int left1, int bottom1, int right1) {
        return this.get(top1 - 1, left1 - 1, bottom1 - 1, right1 - 1);
    }

    CRT getCrt();

    void setCrt(CRT crt);

    /**
     * Empty by default, like the other listener methods below, so listeners added to an
     * implementation that doesn't override them are never called.
     */
    default void addSendListener(BiConsumer<CRT, String> consumer) {

    }

    default void removeSendListener(BiConsumer<CRT, String> consumer) {

    }

    default void addSendKeysListener(BiConsumer<CRT, String> consumer) {

    }

    default void removeSendKeysListener(BiConsumer<CRT, String> consumer) {
    }

    default void addCursorPositionChangeListener(CursorPositionChangeEvent l) {

    }

    default void removeCursorPositionChangeListener(CursorPositionChangeEvent l) {

    }

    default void addStringReceivedListener(StringReceivedListener listener) {

    }

    default void removeStringReceivedListener(StringReceivedListener listener) {

    }

    default void setEnableAutoSendBSWhenMore(boolean enabled) {

    }
}
