package com.prirarix.pctool.crt.extension.inspect.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an exception into text for the task error logs.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * @param brief true for the exception's own line only ("class: message"), false for the full
     *              stack trace with its causes
     */
    public static String buildErrorInfo(Throwable throwable, boolean brief) {
        if (brief) {
            return throwable.toString();
        }
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            throwable.printStackTrace(pw);
        }
        return sw.toString();
    }
}
