/*
 * Event carrying one console message from Console to its listeners; all listeners share one
 * instance, so text changed through setLogText is what later listeners see.
 */
package com.prirarix.pctool.crt.context;

import java.util.EventObject;

@Deprecated
public class ConsoleLogOutputEvent extends EventObject {

    private static final long serialVersionUID = 5596098798146410881L;
    /**
     * The constructor always overwrites this default, so it is null if null was passed.
     */
    private String logText = "";

    public ConsoleLogOutputEvent(Object source, String logText) {
        super(source);
        this.logText = logText;
    }

    public String getLogText() {
        return logText;
    }

    public void setLogText(String logText) {
        this.logText = logText;
    }

}
