/*
 * Session whose logging calls do nothing; Log only forwards to log.
 */
package com.prirarix.pctool.crt.context;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Session {
    public String LogFileName;

    public void Log(boolean on) {
        log(on);
    }

    public void log(boolean on) {

    }

    public void LogUsingSessionOptions() {

    }

}
