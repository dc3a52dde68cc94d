/*
 * Root object given to scripts, grouping session, screen and dialog. Each of them is reachable
 * under both lower-case and capitalised field names, so scripts may use either spelling. sleep
 * blocks on this object's monitor. interrupt wakes it and marks the instance cancelled, and it
 * also interrupts a DefaultScreen; after that, every sleep throws CancellationException.
 */
package com.prirarix.pctool.crt.context;

import com.prirarix.pctool.crt.base.Interrupt;
import com.prirarix.pctool.crt.connection.Connection;

import java.util.concurrent.CancellationException;

public class CRT implements Interrupt {

    public final Session session;
    public final Screen screen;
    public final Dialog dialog;

    public final Session Session;
    public final Screen Screen;
    public final Dialog Dialog;

    private volatile boolean isInterrupted = false;

    /**
     * With this constructor dialog is null.
     */
    public CRT(Connection connection) {
        screen = new DefaultScreen(this, connection);
        Screen = this.screen;
        session = new Session();
        Session = this.session;
        dialog = null;
        Dialog = null;
    }

    public CRT(Connection connection, Dialog dialog) {
        this.session = new Session();
        this.Session = session;
        this.screen = new DefaultScreen(this, connection);
        this.Screen = screen;
        this.dialog = dialog;
        this.Dialog = dialog;
    }

    /**
     * The screen is supplied by the caller and must be non-null; setCrt links it back to this
     * instance.
     */
    public CRT(Screen screen, Dialog dialog) {
        this.session = new Session();
        this.Session = session;
        this.screen = screen;
        this.Screen = screen;
        this.dialog = dialog;
        this.Dialog = dialog;
        this.screen.setCrt(this);
    }

    public void Sleep(long timeout) {
        sleep(timeout);
    }

    /**
     * wait releases the monitor, so the synchronized interrupt can enter and its notifyAll ends
     * the sleep early; a timeout of 0 waits until notified, and a negative one makes wait throw
     * IllegalArgumentException.
     */
    public synchronized void sleep(long timeout) {
        // 如果已经被触发了中断，立即抛出CancellationException异常。
        if (isInterrupted) throw new CancellationException("interrupted");

        // Every path sets the flag false, so the body runs once: a sleep woken by interrupt
        // returns normally, and only later calls throw.
        boolean interrupted = true;
        while(interrupted) {
            try {
                wait(timeout);
                interrupted = false;
            } catch(InterruptedException e) {
                // 按照java的语法，异常被catch了，这个中断的标志位又被清除
                // 所以这个标志位又被重新设置
                Thread.currentThread().interrupt();
                interrupted = false;
            } finally {
                interrupted = false;
            }
        }
    }

    public boolean isSimulator() {
        return true;
    }

    // 中断屏幕并唤醒sleep中的等待
    @Override
    public synchronized void interrupt() {
        // Only DefaultScreen gets interrupted; other Screen implementations are left as they are.
        if (this.screen instanceof DefaultScreen) {
            ((DefaultScreen) this.screen).interrupt();
        }
        // The flag is never cleared, so cancellation is permanent for this CRT.
        isInterrupted = true;
        notifyAll();
    }

    public Screen getScreen() {
        return screen;
    }

    public void setEnableAutoSendBSWhenMore(boolean enable) {
        this.screen.setEnableAutoSendBSWhenMore(enable);
    }
}
