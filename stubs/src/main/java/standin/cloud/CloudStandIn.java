// Stand-in for the product cloud (sign-in, update site, statistics, log upload, news, tool catalogue) and for the two
// outside hosts the public-IP tool asks, which cannot be had here: a small local HTTP(S) server that the program's
// settings (pctool.base-url, ..., a hosts file and a trust store) point at.
package standin.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves what its data folder holds and keeps what the program sends.
 * <ul>
 * <li>every request body is kept as {@code <data>/received/<path>/<n>.txt};</li>
 * <li>a request is answered with the file {@code <data>/<path>} where there is one; otherwise a body sent is
 * acknowledged with {@code {"code":200,"success":true}}, and a request without one gets 404; every answer carries
 * its MD5 (lower-case hex) as {@code Content-MD5};</li>
 * <li>the update check ({@code .../crossUpdateByModule.xml}) compares each posted module's {@code clientVersion} with
 * {@code <data>/updates/<moduleId>.properties} ({@code version}, {@code location}, {@code force}) and answers which
 * modules need an update;</li>
 * <li>sign-in, against the accounts of {@code <data>/accounts.properties}: the overseas login
 * ({@code anno/api/pctool/oversea/login}, account and password posted) answers the account's user or refuses; the
 * USO page ({@code uso/index.html}) posts a user name to {@code uso/login}, which answers the user and a token, and
 * the sign-in callback ({@code anno/api/pctool/uso/auth}) checks that token;</li>
 * <li>the public-IP tool's hosts: {@code ip.chinaz.com} answers the asker's address, {@code ipJson.jsp} its place;</li>
 * <li>the signed-in user's actions under {@code app/} (the user is the {@code userId} header): the day's points
 * sign-in, phone binding and certificate binding change what {@code app/getUserPoint}, {@code app/getPointList} and
 * {@code app/getCertificateList} answer afterwards (the points history its first {@code pageSize} records); a phone
 * is bound only with the code last sent to it ({@code app/retrievePointNewPhoneCode}, which prints the code and
 * writes it to {@code <data>/sms/<phone>.txt}), a document's download address is that of {@code doc/<fileId>.pdf},
 * and any other {@code app/} action without a file is acknowledged with {@code {"code":"ok","data":null}}.</li>
 * </ul>
 * Run: {@code java -cp <lib>/* standin.cloud.CloudStandIn <port> <data folder> [<net folder>]}. With a net folder it
 * also answers on ports 80 (HTTP), 443 and 8902 (HTTPS) and writes there what points the program at it (see
 * {@link #tls(Path)} and {@link #settings(Path, int)}).
 */
public class CloudStandIn {

    /** The fixed host names of the code that the hosts file points here; the certificate names them too. */
    static final String[] NAMES = {"uso.example", "auth.example", "whois.pconline.com.cn", "ip.chinaz.com"};

    private static final String PASSWORD = "changeit";

    private static final Pattern MODULE = Pattern.compile(
            "\\{[^{}]*?\"moduleId\"\\s*:\\s*\"([^\"]*)\"[^{}]*?\"clientVersion\"\\s*:\\s*\"([^\"]*)\"[^{}]*}");

    private final List<HttpServer> servers = new ArrayList<>();

    private final Path data;

    private final AtomicLong sequence = new AtomicLong();

    /** USO tokens given out, with the user id each was given to. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** What each user changed under app/: the day of the last points sign-in, the bound phone, the certificates. */
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();

    private static final String OK = "{\"code\":\"ok\",\"data\":null}";

    public CloudStandIn(int port, Path data) throws IOException {
        this.data = data;
        listen(port, null);
    }

    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = new CloudStandIn(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "cloud"));
        if (args.length > 2) {
            Path net = Paths.get(args[2]);
            SSLContext tls = tls(net);
            cloud.listen(80, null);
            cloud.listen(443, tls);
            cloud.listen(8902, tls);
            settings(net, cloud.getPort());
        }
        cloud.start();
        System.out.println("cloud stand-in on http://127.0.0.1:" + cloud.getPort() + " serving " + cloud.data.toAbsolutePath());
    }

    /** Answers on one more port of 127.0.0.1 as well: HTTPS with the given keys, plain HTTP without. */
    public void listen(int port, SSLContext tls) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        HttpServer server = tls == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
        if (tls != null) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        server.createContext("/", this::handle);
        servers.add(server);
    }

    public void start() {
        servers.forEach(HttpServer::start);
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    public int getPort() {
        return servers.get(0).getAddress().getPort();
    }

    /** What the program sent to a path, oldest first. */
    public Path received(String path) {
        return data.resolve("received").resolve(path.replaceFirst("^/", ""));
    }

    /**
     * The stand-in's keys, made with the JDK's keytool on first start: {@code <net>/cloud.p12} (its key and
     * certificate for 127.0.0.1, localhost and {@link #NAMES}) and {@code <net>/trust.jks} (the certificate alone, the
     * program's trust store); password {@value #PASSWORD}.
     */
    static SSLContext tls(Path net) throws Exception {
        Path keys = net.resolve("cloud.p12");
        if (!Files.isRegularFile(keys)) {
            Files.createDirectories(net);
            keytool("-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=cloud stand-in", "-ext", "SAN=ip:127.0.0.1,dns:localhost,dns:" + String.join(",dns:", NAMES),
                    "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "cloud", "-keystore", keys.toString(), "-storepass", PASSWORD,
                    "-file", net.resolve("cloud.crt").toString());
            keytool("-importcert", "-noprompt", "-alias", "cloud", "-file", net.resolve("cloud.crt").toString(),
                    "-storetype", "JKS", "-keystore", net.resolve("trust.jks").toString(), "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        return tls;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool failed: " + command);
        }
    }

    /**
     * Writes, at each start, {@code <net>/hosts} (for {@code -Djdk.net.hosts.file}: localhost, this machine's own name
     * and {@link #NAMES} at 127.0.0.1) and {@code <net>/pctool.properties} (the program's settings for this stand-in:
     * its address, a request-signing key made for it, the USO page for the CEF generation's sign-in, the addresses
     * of the document search, course video and remote-access agent pages it serves).
     */
    static void settings(Path net, int port) throws Exception {
        InetAddress self = InetAddress.getLocalHost();
        Files.writeString(net.resolve("hosts"), "127.0.0.1 localhost " + String.join(" ", NAMES) + "\n::1 localhost\n"
                + self.getHostAddress() + " " + self.getHostName() + "\n");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        Files.writeString(net.resolve("pctool.properties"), "pctool.base-url=http://127.0.0.1:" + port
                + "\npctool-cloud.appid=pctool\npctool-cloud.appkeycipher="
                + Base64.getEncoder().encodeToString(cipher.doFinal("stand-in-app-key".getBytes(StandardCharsets.UTF_8)))
                + "\npctool-cloud.publickey=" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())
                + "\nuso.login.url=https://uso.example:8902/uso/index.html?appId=%s&appToken=%s"
                + "&service=https://auth.example/anno/api/pctool/uso/auth\n"
                + "pctool.search.base-url=http://127.0.0.1:" + port + "/search/index.html\n"
                + "pctool.elearning.api=http://127.0.0.1:" + port + "/elearning/player.html\n"
                + "pctool.bridge.agent-update-url=http://127.0.0.1:" + port + "/updater/bridge/fullUpdate.xml\n");
    }

    private void handle(HttpExchange exchange) throws IOException {
        // the program's bundled pages (whose origin is no web address) call it from the embedded browser: cross-origin
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        if ("OPTIONS".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST");
            exchange.getResponseHeaders().set("Access-Control-Allow-Headers",
                    String.valueOf(exchange.getRequestHeaders().getFirst("Access-Control-Request-Headers")));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        URI target = exchange.getRequestURI();
        // a request path that starts with "//" parses as an authority, which is part of the path here
        String path = ((target.getScheme() == null && target.getAuthority() != null ? "/" + target.getAuthority() : "")
                + target.getPath()).replaceAll("/{2,}", "/").replaceFirst("^/", "");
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
        String type = "application/json;charset=UTF-8";
        byte[] answer;
        String computed;
        int status = 200;
        if (path.endsWith("crossUpdateByModule.xml")) {
            answer = updates(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("anno/api/pctool/oversea/login")) {
            answer = oversea(form(new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("uso/login")) {
            String user = uso(form(new String(body, StandardCharsets.UTF_8)).get("userName"));
            status = user == null ? 403 : 200;
            type = "text/plain;charset=UTF-8";
            answer = (user == null ? "登陆失败" : user).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("anno/api/pctool/uso/auth")) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String owner = tokens.get(query.getOrDefault("token", ""));
            boolean known = owner != null && owner.equals(query.get("userId"));
            type = "text/html;charset=UTF-8";
            answer = ("<html><body>" + (known ? "登录成功" : "登陆失败") + "</body></html>").getBytes(StandardCharsets.UTF_8);
        } else if (path.isEmpty() && String.valueOf(exchange.getRequestHeaders().getFirst("Host")).startsWith("ip.chinaz.com")) {
            type = "text/html;charset=UTF-8";
            answer = ("<html><body><dl>\n<dd class=\"fz24\">" + exchange.getRemoteAddress().getAddress().getHostAddress()
                    + "</dd>\n</dl></body></html>").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("ipJson.jsp")) {
            String ip = form(exchange.getRequestURI().getRawQuery()).getOrDefault("ip", "");
            InetAddress address = InetAddress.getByName(ip.isEmpty() ? exchange.getRemoteAddress().getAddress().getHostAddress() : ip);
            String place = address.isLoopbackAddress() ? "本机地址" : address.isSiteLocalAddress() ? "局域网" : "未知";
            type = "application/json;charset=GBK";
            answer = ("{\"ip\":\"" + address.getHostAddress() + "\",\"pro\":\"\",\"proCode\":\"\",\"city\":\"\",\"cityCode\":\"\","
                    + "\"region\":\"\",\"regionCode\":\"\",\"addr\":\"" + place + "\",\"regionNames\":\"\",\"err\":\"\"}")
                    .getBytes(Charset.forName("GBK"));
        } else if (path.equals("anno/api/pctool/rest/selectFeatureListByFeatureIds")) {
            answer = Features.select(data, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        } else if ((computed = Toolbox.answer(data, path, body)) != null) {
            answer = computed.getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith(Roaming.PATH) && (computed = Roaming.answer(data, path.substring(Roaming.PATH.length()), params(exchange, body),
                new String(body, StandardCharsets.UTF_8), tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-API-JWT-token"))))) != null) {
            status = Roaming.REFUSED.equals(computed) ? 401 : 200;
            answer = computed.getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("app/") && (computed = app(path, params(exchange, body),
                URLDecoder.decode(String.valueOf(exchange.getRequestHeaders().getFirst("userId")), StandardCharsets.UTF_8))) != null) {
            answer = computed.getBytes(StandardCharsets.UTF_8);
        } else if (!path.isEmpty() && Files.isRegularFile(file)) {
            answer = Files.readAllBytes(file);
            String guessed = URLConnection.guessContentTypeFromName(path);
            type = guessed == null ? type : guessed;
        } else if (body.length > 0) {
            answer = "{\"code\":200,\"success\":true}".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            answer = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Content-MD5", md5(answer));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    /**
     * The answer of an app/ action that depends on what the user sent or did before; null where the data folder's
     * file answers.
     */
    private String app(String path, Map<String, String> sent, String userId) throws IOException {
        Map<String, Object> user = users.computeIfAbsent(userId, id -> new ConcurrentHashMap<>());
        String today = LocalDate.now().toString();
        switch (path) {
            case "app/addPoint":
                if (today.equals(user.put("signIn", today))) {
                    return "{\"code\":\"error\",\"data\":\"今日已签到\"}";
                }
                rows(user, "app/getPointList").add(0, "{\"id\":\"" + UUID.randomUUID() + "\",\"opType\":\"" + json(sent.getOrDefault("opType", ""))
                        + "\",\"point\":5,\"createTime\":\"" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "\"}");
                return OK;
            case "app/getPointList":
                List<String> history = rows(user, "app/getPointList");
                int size = (int) Math.min(history.size(), Long.parseLong(sent.getOrDefault("pageSize", String.valueOf(history.size()))));
                return "{\"code\":\"ok\",\"data\":{\"total\":" + history.size() + ",\"rows\":[" + String.join(",", history.subList(0, size)) + "]}}";
            case "app/retrievePointNewPhoneCode":
                String phone = sent.getOrDefault("phone", "");
                if (phone.isEmpty()) {
                    return "{\"code\":\"error\",\"data\":\"手机号不能为空\"}";
                }
                String code = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000));
                user.put("phoneCode", phone + ":" + code);
                Files.createDirectories(data.resolve("sms"));
                Files.writeString(data.resolve("sms").resolve(phone.replaceAll("\\W", "_") + ".txt"), code);
                System.out.println("verification code for " + phone + ": " + code);
                return OK;
            case "app/getUserPoint":
                String point = Files.readString(data.resolve(path));
                if (today.equals(user.get("signIn"))) {
                    point = add(add(point, "totalPoint", 5), "continuousCheckIn", 1).replace("\"hasSignIn\":false", "\"hasSignIn\":true");
                }
                return user.containsKey("phone") ? point.replaceFirst("\"phone\":\"[^\"]*\"",
                        Matcher.quoteReplacement("\"phone\":\"" + json((String) user.get("phone")) + "\"")) : point;
            case "app/updatePointPhone":
                if (!(sent.getOrDefault("phone", "") + ":" + sent.getOrDefault("validCode", "")).equals(user.get("phoneCode"))) {
                    return "{\"code\":\"error\",\"data\":\"验证码错误\"}";
                }
                user.remove("phoneCode");
                user.put("phone", sent.get("phone"));
                return OK;
            case "app/unbindPointPhone":
            case "app/unbindPhone":
                user.put("phone", "");
                return OK;
            case "app/getFileDownloadUrl":
                String doc = "doc/" + sent.get("fileId") + ".pdf";
                return Files.isRegularFile(data.resolve(doc)) ? "{\"code\":\"ok\",\"data\":\"http://127.0.0.1:" + getPort() + "/"
                        + doc + "\"}" : "{\"code\":\"error\",\"data\":\"文件不存在\"}";
            case "app/bindCertificate":
                certificates(user).add("{\"id\":\"" + UUID.randomUUID() + "\",\"classCode\":\"" + json(sent.getOrDefault("classCode", ""))
                        + "\",\"name\":\"" + json(sent.getOrDefault("classCode", "")) + "\",\"code\":\"" + json(sent.getOrDefault("code", "")) + "\"}");
                return OK;
            case "app/unbindCertificate":
                certificates(user).removeIf(c -> c.contains("\"id\":\"" + sent.get("id") + "\""));
                return OK;
            case "app/getCertificateList":
                return "{\"code\":\"ok\",\"data\":[" + String.join(",", certificates(user)) + "]}";
            case "app/selectPushMessage":
            case "app/selectUnreadPushMessageCount":
            case "app/setPushMessageRead":
                return Messages.answer(data, path, sent, userId, user);
            default:
                return Files.isRegularFile(data.resolve(path)) ? null : OK;
        }
    }

    /** The user's certificates, first those of the data folder's list. */
    private List<String> certificates(Map<String, Object> user) {
        return rows(user, "app/getCertificateList");
    }

    /** A list the user changes, first the flat objects (the rows) of the data folder's file that answers it. */
    @SuppressWarnings("unchecked")
    private List<String> rows(Map<String, Object> user, String file) {
        return (List<String>) user.computeIfAbsent(file, key -> {
            List<String> list = Collections.synchronizedList(new ArrayList<>());
            try {
                Matcher m = Pattern.compile("\\{[^{}]*}").matcher(Files.readString(data.resolve(file)));
                while (m.find()) {
                    list.add(m.group());
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return list;
        });
    }

    /** A JSON number field raised by a step. */
    private static String add(String json, String field, int step) {
        Matcher m = Pattern.compile("\"" + field + "\":(\\d+)").matcher(json);
        return m.find() ? m.replaceFirst("\"" + field + "\":" + (Long.parseLong(m.group(1)) + step)) : json;
    }

    /** The fields sent: the query, then a URL-encoded form or the text fields of a multipart body. */
    private static Map<String, String> params(HttpExchange exchange, byte[] body) {
        Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            fields.putAll(form(text));
        } else if (type.startsWith("multipart/")) {
            Matcher m = Pattern.compile("name=\"([^\"]+)\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)\r\n").matcher(text);
            while (m.find()) {
                fields.put(m.group(1), m.group(2));
            }
        }
        return fields;
    }

    static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of a URL-encoded form or query. */
    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    /**
     * An account of {@code <data>/accounts.properties}: {@code account=password;real name;email;phone;user category}
     * (category 2 an original engineer, others a partner); null where there is none.
     */
    private String[] account(String name) throws IOException {
        Properties accounts = new Properties();
        Path file = data.resolve("accounts.properties");
        if (name != null && Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                accounts.load(in);
            }
        }
        String line = name == null ? null : accounts.getProperty(name);
        return line == null ? null : line.split(";", -1);
    }

    /** The overseas login: the posted account's user where its password is the account's, else a refusal. */
    private String oversea(Map<String, String> form) throws IOException {
        String[] a = account(form.get("account"));
        if (a == null || a[0].isEmpty() || !a[0].equals(form.get("password"))) {
            return "{\"code\":401,\"desc\":\"Account or password error\"}";
        }
        return "{\"code\":200,\"desc\":\"ok\",\"data\":{\"username\":\"" + json(form.get("account")) + "\",\"realName\":\""
                + json(a[1]) + "\",\"email\":\"" + json(a[2]) + "\",\"phone\":\"" + json(a[3]) + "\",\"userCategory\":"
                + Long.parseLong(a[4]) + "}}";
    }

    /** The USO sign-in of a user name: the query the sign-in page hands on (user and a new token), null if unknown. */
    private String uso(String name) throws IOException {
        String[] a = account(name);
        if (a == null) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, name);
        return "userId=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&userName="
                + URLEncoder.encode(a[1], StandardCharsets.UTF_8) + "&userType=" + ("2".equals(a[4]) ? 2 : 1) + "&token=" + token;
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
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
