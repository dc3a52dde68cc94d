// Stand-in for the product cloud (sign-in, update site, statistics, log upload, news, tool catalogue), which
// cannot be had here: a small local HTTP server that the program's settings (pctool.base-url, ...) point at.
package standin.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves what its data folder holds and keeps what the program sends.
 * <ul>
 * <li>every request body is kept as {@code <data>/received/<path>/<n>.txt};</li>
 * <li>a request is answered with the file {@code <data>/<path>} where there is one; otherwise a body sent is
 * acknowledged with {@code {"code":200,"success":true}}, and a request without one gets 404;</li>
 * <li>the update check ({@code .../crossUpdateByModule.xml}) compares each posted module's {@code clientVersion} with
 * {@code <data>/updates/<moduleId>.properties} ({@code version}, {@code location}, {@code force}) and answers which
 * modules need an update.</li>
 * </ul>
 * Run: {@code java -cp <lib>/* standin.cloud.CloudStandIn <port> <data folder>}.
 */
public class CloudStandIn {

    private static final Pattern MODULE = Pattern.compile(
            "\\{[^{}]*?\"moduleId\"\\s*:\\s*\"([^\"]*)\"[^{}]*?\"clientVersion\"\\s*:\\s*\"([^\"]*)\"[^{}]*}");

    private final HttpServer server;

    private final Path data;

    private final AtomicLong sequence = new AtomicLong();

    public CloudStandIn(int port, Path data) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = new CloudStandIn(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "cloud"));
        cloud.start();
        System.out.println("cloud stand-in on http://127.0.0.1:" + cloud.getPort() + " serving " + cloud.data.toAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** What the program sent to a path, oldest first. */
    public Path received(String path) {
        return data.resolve("received").resolve(path.replaceFirst("^/", ""));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (body.length > 0) {
            Path dir = data.resolve("received").resolve(path);
            Files.createDirectories(dir);
            Files.write(dir.resolve(sequence.incrementAndGet() + ".txt"), body);
        }
        Path file = data.resolve(path);
        byte[] answer;
        int status = 200;
        if (path.endsWith("crossUpdateByModule.xml")) {
            answer = updates(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        } else if (!path.isEmpty() && Files.isRegularFile(file)) {
            answer = Files.readAllBytes(file);
        } else if (body.length > 0) {
            answer = "{\"code\":200,\"success\":true}".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            answer = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    private String updates(String request) throws IOException {
        StringBuilder json = new StringBuilder("[");
        Matcher m = MODULE.matcher(request);
        while (m.find()) {
            String moduleId = m.group(1);
            Properties latest = new Properties();
            Path file = data.resolve("updates").resolve(moduleId + ".properties");
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    latest.load(in);
                }
            }
            boolean newer = compare(latest.getProperty("version", "0"), m.group(2)) > 0;
            json.append(json.length() > 1 ? "," : "").append("{\"moduleId\":\"").append(moduleId)
                    .append("\",\"moduleName\":\"").append(latest.getProperty("name", moduleId))
                    .append("\",\"gupDto\":{\"needToBeUpdated\":").append(newer)
                    .append(",\"forceUpdate\":").append(newer && Boolean.parseBoolean(latest.getProperty("force")))
                    .append(",\"location\":\"").append(newer ? latest.getProperty("location", "") : "").append("\"}}");
        }
        return json.append(']').toString();
    }

    /** Dotted versions, numerically part by part ("1.10.0" > "1.9.2"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D.*", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D.*", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}
