/*
 * Routes script console output: log and error both send the message to every registered listener
 * as a ConsoleLogOutputEvent with this console as source. debug goes only to the SLF4J logger. The
 * listener set is created on the first registration.
 */
package com.prirarix.pctool.crt.context;

import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class Console {
    private static final Logger logger = LoggerFactory.getLogger(Console.class);

    /**
     * Null until the first listener is added; the HashSet ignores duplicate listeners and keeps no
     * order.
     */
    private Collection<ConsoleLogOutputListener> listeners;

    public void debug(String message) {
        logger.debug(message);
    }

    public void log(String message) {
        fireConsoleLogOutputEvent(message);
    }

    public void error(String message) {
        fireConsoleLogOutputEvent(message);
    }

    public void addConsoleLogOutputListener(ConsoleLogOutputListener listener) {
        if (this.listeners == null)
            this.listeners = new HashSet<>();
        this.listeners.add(listener);
    }

    /**
     * Called only when listeners is non-null.
     */
    private void dispatchEvent(ConsoleLogOutputEvent evt) {
        for (ConsoleLogOutputListener listener : this.listeners)
            listener.handle(evt);
    }

    /**
     * With no listeners registered, messages are dropped.
     */
    protected void fireConsoleLogOutputEvent(String logText) {
        if (this.listeners != null) {
            dispatchEvent(new ConsoleLogOutputEvent(this, logText));
        }
    }
}
