/*
 * Wraps one object with a count of its borrowers. borrow adds one, returnObj subtracts one, and
 * take reads the object without counting; all three synchronize on the instance. When the count
 * falls to zero or below, the cleaner runs and the object is cleared.
 */
package com.prirarix.pctool.crt.extension.inspect.domain;

import java.util.function.Consumer;

/**
 * 引用计数对象
 * 1 borrow使用时需要递增引用
 * 2 每次使用完毕必须调用returnObj归还引用计数--
 * 3 支持多线程递增递减
 */
public class ReferenceCount<T> {

    private static final String OBJECT_NULL_MESSAGE = "object is null";

    /**
     * 引用计数对象
     */
    protected T obj;

    /**
     * 计数
     */
    protected int count;

    /**
     * the Cleaner
     */
    protected final Consumer<T> cleaner;

    public ReferenceCount(T obj, Consumer<T> cleaner) {
        this.obj = obj;
        this.cleaner = cleaner;
        count = 0;
    }

    public synchronized T borrow() {
        if (obj == null) {
            throw new IllegalStateException(OBJECT_NULL_MESSAGE);
        }
        count++;
        return obj;
    }

    /**
     * 提取，但是不增加引用计数
     */
    public synchronized T take() {
        if (obj == null) {
            throw new IllegalStateException(OBJECT_NULL_MESSAGE);
        }
        return obj;
    }

    /**
     * 归还
     */
    public synchronized void returnObj() {
        if (obj == null) {
            return;
        }
        // Example: two borrows and then two returns clean on the second return, and a return with
        // no borrow cleans at once. obj is nulled even if the cleaner throws, so later borrow and
        // take throw and later returns do nothing.
        if (--count <= 0) {
            try {
                cleaner.accept(obj);
            } finally {
                obj = null;
            }
        }
    }

    public int getCount() {
        return count;
    }
}
