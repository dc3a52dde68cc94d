// Stand-in for the maker's remote-access library (mbs): one monitor connection. Both sides may call the
// other; a call waits for its answer. Lines on the wire: "REQ id method params", "RES id result",
// "ERR id message" (texts Base64), after a "HELLO version username password" / "OK" or "FAIL message".
package com.prirarix.mbs.monitor.core.misc;

import com.prirarix.mbs.monitor.core.exception.RpcException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcChannel implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(RpcChannel.class);

    public static final String VERSION = "1";

    private static final long CALL_TIMEOUT_SECONDS = 30;

    private final Socket socket;

    private final BufferedReader reader;

    private final OutputStream out;

    private final AtomicLong ids = new AtomicLong();

    private final Map<Long, CompletableFuture<String>> pending = new ConcurrentHashMap<>();

    private volatile CallHandler callHandler;

    public RpcChannel(Socket socket) throws IOException {
        this.socket = socket;
        this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.out = socket.getOutputStream();
    }

    /** Client side: introduces itself; the other side refuses another protocol version. */
    public void hello(String username, String password) throws IOException {
        send("HELLO " + VERSION + " " + enc(username) + " " + enc(password));
        String answer = reader.readLine();
        if (answer == null) {
            throw new IOException("connection closed", new RpcException("connection closed"));
        }
        if (answer.startsWith("FAIL ")) {
            String message = dec(answer.substring(5));
            throw new IOException(message, new RpcException(message));
        }
    }

    /** Server side: reads the client's hello and accepts it if the version is this one. */
    public boolean acceptHello() throws IOException {
        String line = reader.readLine();
        String[] parts = line == null ? new String[0] : line.split(" ");
        if (parts.length < 2 || !"HELLO".equals(parts[0]) || !VERSION.equals(parts[1])) {
            send("FAIL " + enc("协议版本不一致"));
            return false;
        }
        send("OK");
        return true;
    }

    public void setCallHandler(CallHandler callHandler) {
        this.callHandler = callHandler;
    }

    /** Reads the other side's lines until the connection ends (runs on its own daemon thread). */
    public void start(String name) {
        Thread thread = new Thread(this::readLoop, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void readLoop() {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ", 4);
                long id = Long.parseLong(parts[1]);
                if ("REQ".equals(parts[0])) {
                    // answered on a thread of its own: the handler may call this side's peer back
                    String method = parts[2];
                    String params = parts.length > 3 ? dec(parts[3]) : "";
                    Thread answering = new Thread(() -> answer(id, method, params), "monitor-call-" + method);
                    answering.setDaemon(true);
                    answering.start();
                } else {
                    CompletableFuture<String> call = pending.remove(id);
                    if (call == null) {
                        continue;
                    }
                    String text = parts.length > 2 ? dec(parts[2]) : "";
                    if ("RES".equals(parts[0])) {
                        call.complete(text);
                    } else {
                        call.completeExceptionally(new RpcException(text));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("monitor connection ended", e);
        } finally {
            close();
        }
    }

    private void answer(long id, String method, String params) {
        CallHandler handler = callHandler;
        try {
            try {
                String result = handler == null ? "" : handler.handleCall(method, params);
                send("RES " + id + " " + enc(result == null ? "" : result));
            } catch (RuntimeException e) {
                send("ERR " + id + " " + enc(String.valueOf(e.getMessage())));
            }
        } catch (IOException e) {
            LOGGER.debug("answer to {} not sent", method, e);
        }
    }

    public String call(String method, String params) throws IOException {
        long id = ids.incrementAndGet();
        CompletableFuture<String> result = new CompletableFuture<>();
        pending.put(id, result);
        try {
            send("REQ " + id + " " + method + " " + enc(params == null ? "" : params));
            return result.get(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (TimeoutException e) {
            throw new IOException("no answer to " + method, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        } finally {
            pending.remove(id);
        }
    }

    private synchronized void send(String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            LOGGER.debug("close", e);
        }
        pending.values().forEach(call -> call.completeExceptionally(new IOException("connection closed")));
        pending.clear();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    private static String enc(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String dec(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
