// Stand-in for the product cloud's data roaming (anno/api/sec/dr/), which cannot be had here: it keeps, per signed-in
// account, the customers, groups, devices and agents that the program uploads and gives them back on download and in
// the cloud's customer tree. Part of the cloud stand-in (CloudStandIn).
package standin.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * The data-roaming calls, with what each account uploaded kept in {@code <data>/roaming/<account>/<table>.properties}
 * (each row the JSON object the program sent, unchanged: passwords the program encrypted stay as it sent them).
 * The account is the owner of the request's user token ({@code X-API-JWT-token}, as the stand-in's USO sign-in gave
 * it), else the {@code userId} the request names (its query, or the first {@code userId} field of its JSON body).
 * <ul>
 * <li>CEF generation (024), rows by id: {@code saveSyncDataMap} keeps the posted rows (a row sent deleted is dropped)
 * and answers code 1 with the counts; {@code getVersionDate} answers each non-empty table's largest row version;
 * {@code downloadSyncData} answers the kept rows, those of the chosen customers and groups where {@code ids} names
 * some; {@code getCloudCustomerTree} the customers with their groups as children; {@code get-dwCustomer} the
 * authenticated customers of {@code <data>/anno/api/sec/dr/get-dwCustomer} among the posted codes;
 * {@code saveSyncDecryptionLogx} keeps the decryption records and answers their count.</li>
 * <li>JavaFX generation (004), rows by name (customer; customer and group; customer, group and IP for a device):
 * {@code sync-to-cloud} keeps the posted rows (deleted ones too), {@code sync-to-client} answers the kept rows that
 * the posted identities lack or hold in an older version, and the deleted ones that they still hold.</li>
 * </ul>
 * A request that names no account is refused ({@link #REFUSED}, HTTP 401).
 */
final class Roaming {

    static final String PATH = "anno/api/sec/dr/";

    static final String REFUSED = "{\"code\":401,\"count\":0}";

    /** The CEF generation's tables: name, list field of the upload and download, count field of the upload's answer. */
    private static final String[][] TABLES = {{"customer", "customerList", "customerNum"},
            {"group", "deviceGroupList", "deviceGroupNum"}, {"device", "deviceList", "deviceNum"}, {"agent", "machineAgentList", null}};

    /** The JavaFX generation's tables: name, list field, then the fields that name a row. */
    private static final String[][] FX = {{"fx-customer", "customerDtoList", "name"},
            {"fx-group", "deviceGroupDtoList", "customerName", "name"}, {"fx-device", "deviceDtoList", "customerName", "groupName", "ip"}};

    private static final Pattern USER_ID = Pattern.compile("\"userId\"\\s*:\\s*\"([^\"]+)\"");

    private Roaming() {
    }

    /** The answer to a call under {@link #PATH}; null for one the program does not make. */
    static synchronized String answer(Path data, String call, Map<String, String> sent, String body, String tokenOwner)
            throws IOException {
        Matcher named = USER_ID.matcher(body);
        String account = tokenOwner != null ? tokenOwner : sent.containsKey("userId") ? sent.get("userId") : named.find() ? named.group(1) : "";
        Path dir = data.resolve("roaming").resolve(URLEncoder.encode(account, StandardCharsets.UTF_8));
        if (!List.of("getVersionDate", "saveSyncDataMap", "downloadSyncData", "getCloudCustomerTree", "get-dwCustomer",
                "saveSyncDecryptionLogx", "sync-to-cloud", "sync-to-client").contains(call)) {
            return null;
        } else if (account.isBlank()) {
            return REFUSED;
        }
        Map<String, String> posted = object(body);
        switch (call) {
            case "getVersionDate":
                Map<String, String> versions = new LinkedHashMap<>();
                for (String[] table : TABLES) {
                    rows(dir, table[0]).values().stream().mapToLong(row -> number(field(row, "version")))
                            .max().ifPresent(max -> versions.put(table[0], "\"" + max + "\""));
                }
                return json(versions);
            case "saveSyncDataMap":
                StringBuilder counts = new StringBuilder("{\"code\":1");
                for (String[] table : TABLES) {
                    Map<String, String> kept = rows(dir, table[0]);
                    List<String> list = array(posted.get(table[1]));
                    for (String row : list) {
                        if ("1".equals(field(row, "isDeleted"))) {
                            kept.remove(text(field(row, "id")));
                        } else {
                            kept.put(text(field(row, "id")), row);
                        }
                    }
                    store(dir, table[0], kept);
                    counts.append(table[2] == null ? "" : ",\"" + table[2] + "\":" + list.size());
                }
                return counts.append('}').toString();
            case "downloadSyncData":
                return json(download(dir, new HashSet<>(Arrays.asList(sent.getOrDefault("ids", "").split(",")))));
            case "getCloudCustomerTree":
                List<String> groups = new ArrayList<>(rows(dir, "group").values());
                List<String> customers = new ArrayList<>(rows(dir, "customer").values());
                customers.sort(Comparator.comparing(row -> text(field(row, "name"))));
                List<String> tree = new ArrayList<>();
                for (String customer : customers) {
                    String children = groups.stream().filter(g -> text(field(g, "parentId")).equals(text(field(customer, "id"))))
                            .map(g -> with(g, "label", field(g, "name"))).collect(Collectors.joining(",", "[", "]"));
                    tree.add(with(with(with(with(customer, "parent", "1"), "index", String.valueOf(tree.size())),
                            "label", field(customer, "name")), "children", children));
                }
                return "[" + String.join(",", tree) + "]";
            case "get-dwCustomer":
                Path known = data.resolve(PATH + call);
                List<String> codes = array(body);
                return "[" + (Files.isRegularFile(known) ? array(Files.readString(known)) : List.<String>of()).stream()
                        .filter(c -> codes.contains(field(c, "customerCode"))).collect(Collectors.joining(",")) + "]";
            case "saveSyncDecryptionLogx":
                Map<String, String> records = rows(dir, "logx");
                List<String> sentRecords = array(body);
                sentRecords.forEach(r -> records.put(text(field(r, "localId")), r));
                store(dir, "logx", records);
                return "{\"count\":" + sentRecords.size() + "}";
            case "sync-to-cloud":
                for (String[] table : FX) {
                    Map<String, String> kept = rows(dir, table[0]);
                    array(posted.get(table[1])).forEach(row -> kept.put(identity(row, table), row));
                    store(dir, table[0], kept);
                }
                return "{\"code\":200}";
            default: // sync-to-client
                Map<String, String> answer = new LinkedHashMap<>();
                for (String[] table : FX) {
                    Map<String, String> held = new HashMap<>();
                    array(posted.get(table[1])).forEach(row -> held.put(identity(row, table), field(row, "versionDate")));
                    answer.put(table[1], rows(dir, table[0]).entrySet().stream().filter(e -> held.containsKey(e.getKey())
                            ? time(field(e.getValue(), "versionDate")) > time(held.get(e.getKey()))
                            : !"true".equals(field(e.getValue(), "isDeleted")))
                            .map(Map.Entry::getValue).collect(Collectors.joining(",", "[", "]")));
                }
                return json(answer);
        }
    }

    /**
     * The kept rows to download: all of them, or where ids names customers and groups, those customers (and the
     * customers of those groups), those groups, their devices (a customer's devices without a group) and agents.
     */
    private static Map<String, String> download(Path dir, Set<String> ids) throws IOException {
        ids.removeAll(Set.of("", "null"));
        Map<String, Map<String, String>> tables = new HashMap<>();
        for (String[] table : TABLES) {
            tables.put(table[0], rows(dir, table[0]));
        }
        if (!ids.isEmpty()) {
            tables.get("group").keySet().retainAll(ids);
            Set<String> customers = new HashSet<>(ids);
            tables.get("group").values().forEach(g -> customers.add(text(field(g, "parentId"))));
            tables.get("customer").keySet().retainAll(customers);
            tables.get("device").values().removeIf(d -> !ids.contains(text(field(d, "groupId")))
                    && !(ids.contains(text(field(d, "customerId"))) && text(field(d, "groupId")).isEmpty()));
            tables.get("agent").values().removeIf(a -> !customers.contains(text(field(a, "customerId"))));
        }
        Map<String, String> lists = new LinkedHashMap<>();
        for (String[] table : TABLES) {
            lists.put(table[1], "[" + String.join(",", tables.get(table[0]).values()) + "]");
        }
        return lists;
    }

    private static String identity(String row, String[] table) {
        return Arrays.stream(table, 2, table.length).map(name -> text(field(row, name))).collect(Collectors.joining("\t"));
    }

    private static Map<String, String> rows(Path dir, String table) throws IOException {
        Properties kept = new Properties();
        Path file = dir.resolve(table + ".properties");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                kept.load(in);
            }
        }
        Map<String, String> rows = new LinkedHashMap<>();
        kept.stringPropertyNames().stream().sorted().forEach(id -> rows.put(id, kept.getProperty(id)));
        return rows;
    }

    private static void store(Path dir, String table, Map<String, String> rows) throws IOException {
        Properties kept = new Properties();
        kept.putAll(rows);
        Files.createDirectories(dir);
        try (OutputStream out = Files.newOutputStream(dir.resolve(table + ".properties"))) {
            kept.store(out, null);
        }
    }

    /** A JSON object of raw JSON values. */
    private static String json(Map<String, String> fields) {
        return fields.entrySet().stream().map(e -> "\"" + e.getKey() + "\":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }

    /** The object with a field added where it has none. */
    private static String with(String object, String name, String value) {
        JsonObject fields = parse(object).getAsJsonObject();
        if (value != null && !fields.has(name)) {
            fields.add(name, parse(value));
        }
        return fields.toString();
    }

    /** A field of a JSON object, as raw JSON; null where it has none. */
    private static String field(String object, String name) {
        return object(object).get(name);
    }

    /** The fields of a JSON object (raw JSON values, by name); empty for anything else. */
    private static Map<String, String> object(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        JsonElement parsed = parse(json);
        if (parsed.isJsonObject()) {
            parsed.getAsJsonObject().entrySet().forEach(field -> fields.put(field.getKey(), field.getValue().toString()));
        }
        return fields;
    }

    /** The elements of a JSON array (raw JSON); empty for anything else. */
    private static List<String> array(String json) {
        JsonElement parsed = parse(json);
        List<String> elements = new ArrayList<>();
        if (parsed.isJsonArray()) {
            parsed.getAsJsonArray().forEach(element -> elements.add(element.toString()));
        }
        return elements;
    }

    private static JsonElement parse(String json) {
        try {
            return json == null || json.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(json);
        } catch (JsonParseException e) {
            return JsonNull.INSTANCE;
        }
    }

    /** A raw JSON string's text; other values as they are, null as "". */
    private static String text(String raw) {
        JsonElement parsed = parse(raw);
        return parsed.isJsonNull() ? "" : parsed.isJsonPrimitive() ? parsed.getAsString() : raw;
    }

    private static long number(String raw) {
        try {
            return Long.parseLong(text(raw));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A date as the JavaFX generation's Gson writes it (its default, US English); 0 where it is none. */
    private static long time(String raw) {
        try {
            return DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).parse(text(raw)).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
