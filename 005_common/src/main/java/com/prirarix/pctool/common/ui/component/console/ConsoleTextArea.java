/*
 * Routes reads and writes of an InlineCssTextArea through one read-write lock. The lock is static,
 * so every ConsoleTextArea instance shares it. appendText passes the actual append to the FX
 * thread, while appendNewLineText and deleteText change the text on the calling thread.
 */
package com.prirarix.pctool.common.ui.component.console;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javafx.application.Platform;

import org.fxmisc.richtext.InlineCssTextArea;

/**
 * @projectName PCTool
 * @description: 使用读写锁同步访问的控制台文本域
 */
public class ConsoleTextArea extends InlineCssTextArea {
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    @Override
    public String getText() {
        lock.readLock().lock();
        String text = super.getText();
        lock.readLock().unlock();
        return text;
    }

    /**
     * Gives the ranged read its own name and takes the same read lock as getText.
     */
    public String getTextExt(int start, int end) {
        lock.readLock().lock();
        String text = super.getText(start, end);
        lock.readLock().unlock();
        return text;
    }

    @Override
    public void appendText(String text) {
        lock.writeLock().lock();
        // The write lock is held only while the task is posted; the append itself runs later on
        // the FX thread, after the lock has been released.
        Platform.runLater(() -> {
            try {
                super.appendText(text);
            }catch (Exception e){}
        });
        lock.writeLock().unlock();
    }

    public void appendNewLineText(String text) {
        lock.writeLock().lock();
        // Wraps the text in the platform line separator on both sides; for example, "ok" on Linux
        // becomes "\nok\n".
        super.appendText(System.lineSeparator() + text + System.lineSeparator());
        lock.writeLock().unlock();
    }

    @Override
    public void deleteText(int start, int end) {
        lock.writeLock().lock();
        super.deleteText(start, end);
        lock.writeLock().unlock();
    }

    @Override
    public void displaceCaret(int pos) {
        // Moving the caret takes the read lock, so it can run at the same time as other readers.
        lock.readLock().lock();
        super.displaceCaret(pos);
        lock.readLock().unlock();
    }

    @Override
    public int getCaretPosition() {
        lock.readLock().lock();
        int position = super.getCaretPosition();
        lock.readLock().unlock();
        return position;
    }

    @Override
    public int getLength() {
        lock.readLock().lock();
        int length = super.getLength();
        lock.readLock().unlock();
        return length;
    }
}
