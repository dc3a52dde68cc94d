/*
 * Declares a pair of calls to pause and resume log writing.
 */
package com.prirarix.pctool.crt.base;

public interface LogRecorder {

    void pauseLogWriting();

    void resumeLogWriting();

}
