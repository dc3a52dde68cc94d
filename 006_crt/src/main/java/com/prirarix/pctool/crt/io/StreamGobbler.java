/*
 * Turns a source InputStream into a buffered one fed in the background: the constructor starts a
 * daemon thread that keeps reading the source into a growable byte array, and the read methods
 * take bytes out of it, waiting while it is empty. Both sides share buffer, readPos, writePos,
 * endOfStream, error and closed under the one lock object, and every change is followed by
 * notifyAll so waiting readers check again. Bytes from readPos up to writePos are the unread data.
 * A source error or end of stream reaches a reader only after the buffered bytes have been
 * drained.
 */
package com.prirarix.pctool.crt.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class StreamGobbler extends InputStream {

    private final Object lock = new Object();

    /**
     * 是否到了源输入流的底部
     */
    private boolean endOfStream = false;
    /**
     * 是否已关闭
     */
    private boolean closed = false;

    /**
     * 源输入流
     */
    private final InputStream source;

    /**
     * 在读的过程中, 如果出现异常, 就把异常放过来.
     */
    private IOException error = null;

    /**
     * Holds the unread bytes; the pump thread may swap in a larger array, so the field is only
     * touched under lock.
     */
    private byte[] buffer = new byte[8192];
    /**
     * 下次读取时, 去这里拿
     */
    private int readPos = 0;
    /**
     * 后台的线程把从源流中读出来后, 就放这里
     */
    private int writePos = 0;

    public StreamGobbler(InputStream source) {
        this.source = source;

        // As a daemon, a pump still blocked on its source does not keep the JVM from exiting.
        PumpThread t = new PumpThread();
        t.setName("StreamGobbler-" + hashCode());
        t.setDaemon(true);
        t.start();
    }
    
    /**
     * 从源流中一直读, 一直读, 读到写到自己的缓冲中
     */
    class PumpThread extends Thread {
        @Override
        public void run() {
            // 用变量接一下, 以减少锁的次数
            byte[] buf = new byte[8192];
            try {
                // Each source read happens before the lock is taken, so readers can keep draining
                // the buffer while the pump blocks on the source.
                while (true) {
                    // 读取源的数据
                    int length = source.read(buf);
                    synchronized (lock) {
                        // A return of -1 ends the pump, and so does 0.
                        if (length <= 0) {
                            break;
                        }

                        /*
                         * 保证缓冲区的剩余空间大于读取到的数据
                         * buffer的写位点到buffer的实际长度: 
                         *   如果剩余空间不够写, 就创建一个足够大的数组, 为了节约下次再创建的时机, 可以掌握一些原则.
                         * readPos, writePos: 读位点, 写位点
                         */
                        if (buffer.length - writePos < length) {
                            /*
                             * 当前数据的位移
                             */
                            int count = writePos - readPos;
                            /*
                             * 变实际所需要的
                             */
                            int newMin = count + length;
                            // When the tail lacks room, the unread bytes are moved to the front; a
                            // new array is made only if unread plus incoming bytes exceed the
                            // current length, otherwise the same array is compacted in place.
                            byte[] newBuffer = buffer;
                            if (newMin > buffer.length) {
                                // 为了避免扩容, 就多留一些
                                int newLength = newMin / 3;
                                // The spare room is a third of the needed size, kept within
                                // 256..8192; for example 3000 unread plus 8192 incoming gives
                                // newMin 11192 and spare 3730, so the new array holds 14922 bytes.
                                if (newLength < 256) {
                                    newLength = 256; // ensure_minimum_size
                                }
                                if (newLength > 8192) {
                                    newLength = 8192; // throttle_growth
                                }
                                newBuffer = new byte[newMin + newLength];
                            }

                            /*
                             * 保持数据不变
                             */
                            System.arraycopy(buffer, readPos, newBuffer, 0, count);
                            buffer = newBuffer;
                            readPos = 0;
                            writePos = count;
                        }
                        /*
                         * 将新数据写入, 并更新缓冲的writePos
                         */
                        System.arraycopy(buf, 0, buffer, writePos, length);
                        writePos += length;
                        // 唤醒读线程, 去读数据
                        lock.notifyAll();
                    }
                }
                /*
                 * 源的流读完了
                 */
                synchronized (lock) {
                    // Readers waiting on an empty buffer wake on this notifyAll and return -1.
                    endOfStream = true;
                    lock.notifyAll();
                }
            } catch (IOException ex) {
                /*
                 * 出现异常, 暂存异常, 然后通知前面的方法抛出异常
                 */
                synchronized (lock) {
                    // Readers rethrow this same instance once the buffer is empty, and the pump
                    // thread then ends.
                    error = ex;
                    lock.notifyAll();
                }
            }
        }
    }

    @Override
    public int read() throws IOException {
        synchronized (lock) {
            if (closed) {
                throw new IOException("This StreamGobbler is closed.");
            }
            // A loop rather than an if, because notifyAll wakes every waiter and another reader
            // may already have taken the bytes; spurious wakeups are checked again here too.
            while (readPos == writePos) {
                if (error != null) {
                    throw error;
                } else if (endOfStream) {
                    return -1;
                }
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            // Masking with 0xff returns 0..255, leaving -1 free to mean end of stream.
            return buffer[readPos++] & 0xff;
        }
    }

    @Override
    public int available() throws IOException {
        // Counts only bytes already buffered, so it never waits on the source.
        synchronized (lock) {
            if (closed) {
                throw new IOException("This StreamGobbler is closed.");
            }
            // 只局限内部缓冲最大数量
            return writePos - readPos;
        }
    }

    @Override
    public int read(byte b[]) throws IOException {
        return this.read(b, 0, b.length);
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            /*
             * 不知道为什么没有把压榨线程结束  
             */
            if (closed) {
                return;
            }
    
            closed = true;
            // Setting endOfStream too lets readers already waiting in the loop return -1 once
            // woken, since the loop does not check closed again.
            endOfStream = true;
    
            lock.notifyAll();
    
            source.close();
        }
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        // 好吧, 验证参数是有的
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || (off + len) > b.length || (off + len) < 0 || off > b.length) {
            // The (off + len) < 0 test catches int overflow when off and len are both large.
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            // A zero-length request returns 0 at once, without locking or waiting, even when
            // closed or at end of stream.
            return 0;
        }
        
        synchronized (lock) {
            /*
             * 1. 如果已经关闭, 那自然不能读了
             */
            if (closed) {
                throw new IOException("This StreamGobbler is closed.");
            }

            /*
             * 2. 如果中间的数据没有准备好(还没从源读出来), 则得等一等, 等数据准备好
             */
            while (readPos == writePos) {
                if (error != null) {
                    throw error;
                } else if (endOfStream) {
                    return -1;
                }
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }

            /*
             * 3. 拷贝的数据长度
             */
            int available = writePos - readPos;
            // At most the bytes already buffered are returned, without waiting for more: with 100
            // bytes buffered and len 4096, the call returns 100.
            int copylen = (available > len) ? len : available;

            /*
             * 4. 从内部缓冲拷贝数据, 并更新读指针位置
             */
            System.arraycopy(buffer, readPos, b, off, copylen);
            readPos += copylen;

            return copylen;
        }
    }
}
