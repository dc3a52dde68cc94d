// Stand-in for the product cloud's message centre (the push messages of its mobile service, app/selectPushMessage,
// app/selectUnreadPushMessageCount, app/setPushMessageRead), which cannot be had here: the messages of the cloud
// stand-in's data folder, with each signed-in user's read marks. Part of CloudStandIn.
package standin.cloud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The rows of {@code <data>/app/selectPushMessage} (in the answer's own form, {@code {"code":"ok","data":{"total":n,
 * "rows":[...]}}}; {@code msgType} "0" system, "1" personal; {@code payload} the message's JSON text, whose
 * {@code pushType} is doc, video, href, text or point), as the user of the {@code userId} header sees them: a row
 * naming a {@code userId} is that user's alone. {@code setPushMessageRead} with a {@code msgId} marks that message read
 * for the user, without one all of the user's messages; later answers carry {@code msgRead} "1" for them, and the
 * unread count is that of the user's personal messages not read.
 */
final class Messages {

    private static final String OK = "{\"code\":\"ok\",\"data\":null}";

    private Messages() {
    }

    @SuppressWarnings("unchecked")
    static String answer(Path data, String path, Map<String, String> sent, String userId, Map<String, Object> user) throws IOException {
        Set<String> read = (Set<String>) user.computeIfAbsent("messagesRead", key -> ConcurrentHashMap.newKeySet());
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(Files.readString(data.resolve("app/selectPushMessage"))).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonArray("rows")) {
            JsonObject row = element.getAsJsonObject();
            if (field(row, "userId").isEmpty() || field(row, "userId").equals(userId)) {
                if (read.contains(field(row, "msgId"))) {
                    row.addProperty("msgRead", "1");
                }
                rows.add(row);
            }
        }
        switch (path) {
            case "app/setPushMessageRead":
                String msgId = sent.get("msgId");
                List<String> ids = rows.stream().map(row -> field(row, "msgId"))
                        .filter(id -> msgId == null || id.equals(msgId)).collect(Collectors.toList());
                if (ids.isEmpty()) {
                    return "{\"code\":\"error\",\"data\":\"消息不存在\"}";
                }
                read.addAll(ids);
                return OK;
            case "app/selectUnreadPushMessageCount":
                return "{\"code\":\"ok\",\"data\":"
                        + rows.stream().filter(row -> field(row, "msgType").equals("1") && field(row, "msgRead").equals("0")).count() + "}";
            default:
                String type = sent.getOrDefault("msgType", "0");
                List<JsonObject> ofType = rows.stream().filter(row -> field(row, "msgType").equals(type)).collect(Collectors.toList());
                int size = Math.max(1, number(sent.get("pageSize"), 10));
                int from = Math.min(ofType.size(), (Math.max(1, number(sent.get("pageNo"), 1)) - 1) * size);
                return "{\"code\":\"ok\",\"data\":{\"total\":" + ofType.size() + ",\"rows\":["
                        + ofType.subList(from, Math.min(ofType.size(), from + size)).stream().map(JsonObject::toString)
                        .collect(Collectors.joining(",")) + "]}}";
        }
    }

    /** A string field of a row ("" where it has none). */
    private static String field(JsonObject row, String name) {
        JsonElement value = row.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** A page number as the program formats it (MessageFormat groups thousands: "1,000"). */
    private static int number(String text, int otherwise) {
        String digits = text == null ? "" : text.replaceAll("\\D", "");
        return digits.isEmpty() ? otherwise : Integer.parseInt(digits);
    }
}
