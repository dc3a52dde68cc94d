package com.prirarix.pctool.login.util;

import java.io.BufferedReader;
import java.io.IOException;

import javax.xml.bind.ValidationException;

/**
 * 安全输入工具类
 *
 */
public final class SafetyInputUtil {

    /**
     * Default limit of 10240 characters per line; carriage returns are not counted.
     */
    private int maxInputLen = 1024 * 10;

    private SafetyInputUtil() {
    }

    /**
     * Creates a new instance on every call, so a limit set on one handler never affects another.
     */
    public static SafetyInputUtil inputHandler() {
        return new SafetyInputUtil();
    }

    /**
     * Sets the maximum number of characters a line may have.
     */
    public SafetyInputUtil maxInputLength(int maxInputLength) {
        this.maxInputLen = maxInputLength;
        return this;
    }

    /**
     * Reads one line, failing when it is longer than the maximum length.
     *
     * @return the line, or null at the end of the stream
     * @throws ValidationException
     */
    public String safeReadLine(BufferedReader in) throws ValidationException {
        final StringBuilder sb = new StringBuilder();

        int count = 0;
        try {
            // Reads one char at a time so the limit applies before the line is buffered; readLine
            // would buffer the whole line first.
            do {
                final int c = in.read();
                if (c == -1) {
                    // End of stream with nothing read returns null, but a last line with no
                    // newline is still returned. A line made only of CRs also gives null at EOF.
                    if (sb.length() == 0) {
                        return null;
                    }
                    break;
                }
                if (c == '\n') {
                    break;
                }
                // Skip return characters.
                if (c == '\r') {
                    continue;
                }
                // A line of exactly maxInputLen chars is accepted; one more char throws.
                if (++count > maxInputLen) {
                    throw new ValidationException(
                            "Invalid readLine. Read more than maximum characters allowed (" + maxInputLen + ')');
                }
                sb.append((char) c);
            } while (true);
        } catch (IOException e) {
            // I/O failures are rethrown as ValidationException, so callers catch a single
            // exception type.
            throw new ValidationException("Invalid readLine. Problem reading from input stream", e);
        }
        return sb.toString();
    }

}
