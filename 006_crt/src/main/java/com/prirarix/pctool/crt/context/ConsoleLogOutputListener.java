/*
 * Callback for each event that Console emits from log or error.
 */
package com.prirarix.pctool.crt.context;

import java.util.EventListener;

@Deprecated
public interface ConsoleLogOutputListener extends EventListener {
    void handle(ConsoleLogOutputEvent evt);
}
