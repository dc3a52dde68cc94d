package com.prirarix.pctool.crt.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.UUID;

/**
 * An HTTP POST of a multipart/form-data body: form fields and files, sent by finish(), which returns
 * the server's answer.
 */
public class MultipartRequest {

    private static final String LINE = "\r\n";

    private final String boundary = "----pctool" + UUID.randomUUID().toString().replace("-", "");
    private final Charset charset;
    private final HttpURLConnection connection;
    private final OutputStream out;

    public MultipartRequest(String requestUrl, String charset) throws IOException {
        this.charset = Charset.forName(charset);
        connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE);
        write("Content-Type: text/plain; charset=" + charset.name() + LINE + LINE);
        write((value == null ? "" : value) + LINE);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        write("--" + boundary + LINE);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE);
        write("Content-Type: application/octet-stream" + LINE + LINE);
        Files.copy(uploadFile.toPath(), out);
        write(LINE);
    }

    /**
     * Ends the body, sends it and returns the response text.
     *
     * @throws IOException also when the server answers with a status other than 200
     */
    public String finish() throws IOException {
        write("--" + boundary + "--" + LINE);
        out.close();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), charset);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}
