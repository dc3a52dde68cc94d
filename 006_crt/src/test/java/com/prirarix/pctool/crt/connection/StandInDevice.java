package com.prirarix.pctool.crt.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A tiny network device for tests: asks for user name and password (when asked to), then shows the
 * prompt "R1#" and answers "show version" from its own table.
 */
class StandInDevice {
    static final String PROMPT = "R1#";
    static final String VERSION = "System description      : Prirarix Switch(S5750) By Prirarix Networks\r\n"
            + "System software version : RGOS 11.4(1)B12\r\n"
            + "System serial number    : G1ABC123\r\n";

    static void serve(InputStream in, OutputStream out, boolean askLogin) throws IOException {
        if (askLogin) {
            write(out, "\r\nUsername:");
            if (!"admin".equals(readLine(in))) {
                write(out, "\r\n% Login invalid\r\n");
                return;
            }
            write(out, "\r\nPassword:");
            if (!"secret".equals(readLine(in))) {
                write(out, "\r\n% Login invalid\r\n");
                return;
            }
        }
        write(out, "\r\n" + PROMPT);
        String line;
        while ((line = readLine(in)) != null) {
            if (line.equals("show version")) {
                write(out, line + "\r\n" + VERSION + PROMPT);
            } else if (line.equals("exit")) {
                return;
            } else {
                write(out, line + "\r\n" + PROMPT);
            }
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** A line ends at CR or LF; an LF right after CR is skipped. Null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r' || c == '\n') {
                if (sb.length() == 0) {
                    continue;
                }
                return sb.toString().trim();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString().trim();
    }
}
