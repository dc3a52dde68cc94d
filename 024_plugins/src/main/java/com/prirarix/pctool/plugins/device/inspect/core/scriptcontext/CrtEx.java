/*
 * Script context whose Sleep can be cut short by a flag that another thread sets through
 * timeoutBreak, or by interrupting the sleeping thread.
 */
package com.prirarix.pctool.plugins.device.inspect.core.scriptcontext;

import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.device.inspect.core.base.TimeoutBreak;
import com.prirarix.pctool.crt.connection.Connection;
import com.prirarix.pctool.crt.context.CRT;

/**
 * 可中断实现
 */
public class CrtEx extends CRT implements TimeoutBreak {
    protected volatile boolean timeoutBreak = false;

    public CrtEx(Connection connection) {
        super(connection);
    }

    /**
     * Sleeps in 10 ms steps, rechecking the flag and the interrupt status each step. A request for
     * 25 ms runs three steps (25, 15 and 5 left) and lasts about 30 ms. Zero or a negative value
     * returns at once.
     */
    public void Sleep(long millisecond) {
        while (true) {
            if (timeoutBreak) {
                return;
            }

            if (millisecond <= 0 || Thread.currentThread().isInterrupted()) {
                break;
            }
            ThreadUtils.sleep(10);
            millisecond -= 10;
        }
    }

    @Override
    public void timeoutBreak() {
        this.timeoutBreak = true;
    }
}
