/*
 * A console whose debug, log and error methods ignore their arguments; setDebugConsumer stores one
 * static consumer that subclasses such as SimpleConsole read.
 */
package com.prirarix.pctool.crt.context;

import java.util.function.Consumer;

@SuppressWarnings("unused")
public class NullConsole {
    protected static Consumer<Object[]> DEBUG_CONSUMER;

    public static final NullConsole INSTANCE = new NullConsole();

    protected NullConsole() {
    }

    public void debug(Object... params) {
    }

    public void log(Object... params) {
    }

    public void error(Object... params) {
    }

    public static void setDebugConsumer(Consumer<Object[]> consumer) {
        DEBUG_CONSUMER = consumer;
    }
}
