/*
 * Wraps another ScreenSimulate so that threads can share it: each method forwards to the delegate
 * while holding one side of a single ReentrantReadWriteLock. Queries take the read lock, so
 * several can run at the same time, while the appends, clear, setLastCommand and the listener
 * changes take the write lock and run alone. When the delegate calls pop-line listeners from
 * append or clear, as SimpleScreenSimulate does, those listeners run with the write lock held.
 */
package com.prirarix.pctool.crt.io.screen;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;

/**
 * 定义一个读写锁,保证线程安全
 */
public class SynchronizedScreenSimulate implements ScreenSimulate {

    /**
     * 读写锁
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Both locks come from the same ReadWriteLock, so a holder of the write lock shuts out all
     * readers and every other writer.
     */
    private final Lock writeLock = rwLock.writeLock();

    private final Lock readLock = rwLock.readLock();

    private final ScreenSimulate delegate;

    /**
     * 构造实际需要分析的屏幕
     * @param delegate terminal simulate
     */
    public SynchronizedScreenSimulate(ScreenSimulate delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public String get(int startRow, int startCol, int endRow, int endCol) {
        try {
            this.readLock.lock();
            return delegate.get(startRow, startCol, endRow, endCol);
        }
        finally {
            this.readLock.unlock();
        }
    }

    @Override
    public void clear() {
        try {
            this.writeLock.lock();
            // Clearing resets rows, cursor and last command and may notify listeners, so it needs
            // exclusive access.
            delegate.clear();
        }
        finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public ScreenSimulate append(CharSequence csq) {
        try {
            this.writeLock.lock();
            // This wrapper is returned, not the delegate, so chained appends on the result also
            // take the lock.
            delegate.append(csq);
            return this;
        }
        finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public ScreenSimulate append(CharSequence csq, int start, int end) {
        try {
            this.writeLock.lock();
            delegate.append(csq, start, end);
            // Like the other append overloads, this returns the wrapper so that chained calls stay
            // locked.
            return this;
        }
        finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public ScreenSimulate append(char[] cs) {
        try {
            this.writeLock.lock();
            delegate.append(cs);
            return this;
        }
        finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public ScreenSimulate append(char[] cs, int offset, int len) {
        try {
            this.writeLock.lock();
            delegate.append(cs, offset, len);
            return this;
        }
        finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public ScreenSimulate append(char c) {
        try {
            this.writeLock.lock();
            delegate.append(c);
            return this;
        }
        finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public int getWidth() {
        try {
            this.readLock.lock();
            return delegate.getWidth();
        }
        finally {
            this.readLock.unlock();
        }
    }

    @Override
    public int getHeight() {
        try {
            this.readLock.lock();
            return delegate.getHeight();
        }
        finally {
            this.readLock.unlock();
        }
    }

    @Override
    public int getRow() {
        try {
            this.readLock.lock();
            // Each getter locks on its own, so a getRow followed by a getCol may see two different
            // appends; callers must not assume the two agree.
            return delegate.getRow();
        }
        finally {
            this.readLock.unlock();
        }
    }

    @Override
    public int getCol() {
        try {
            this.readLock.lock();
            // The read lock is enough because SimpleScreenSimulate's getCol only inspects the
            // current row.
            return delegate.getCol();
        }
        finally {
            this.readLock.unlock();
        }
    }

    @Override
    public String getTtyType() {
        try {
            this.readLock.lock();
            return delegate.getTtyType();
        }
        finally {
            this.readLock.unlock();
        }
    }

    @Override
    public String getLine(int row) {
        try {
            this.readLock.lock();
            // Passes on whatever the delegate returns; SimpleScreenSimulate gives null for a row
            // past its stored lines.
            return delegate.getLine(row);
        }
        finally {
            this.readLock.unlock();
        }
    }

    @Override
    public String getLastCommand() {
        try {
            this.readLock.lock();
            return delegate.getLastCommand();
        }
        finally {
            this.readLock.unlock();
        }
    }

    @Override
    public void setLastCommand(String command) {
        try {
            this.writeLock.lock();
            // Takes the write lock because it replaces the stored command, which clear also
            // resets.
            delegate.setLastCommand(command);
        }
        finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void addPopLineEventListener(BiConsumer<ScreenSimulate, CharSequence> popLineConsumer) {
        try {
            this.writeLock.lock();
            // SimpleScreenSimulate keeps listeners in a plain ArrayList that append and clear
            // iterate, so changing it under the write lock keeps a change from overlapping an
            // append.
            delegate.addPopLineEventListener(popLineConsumer);
        }
        finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void removePopLineEventListener(BiConsumer<ScreenSimulate, CharSequence> popLineConsumer) {
        try {
            this.writeLock.lock();
            delegate.removePopLineEventListener(popLineConsumer);
        }
        finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public String toString() {
        try {
            this.readLock.lock();
            // Taking the read lock keeps appends from changing rows while the delegate builds the
            // text.
            return delegate.toString();
        }
        finally {
            this.readLock.unlock();
        }
    }
}
