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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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
        List<String> rows = new ArrayList<>();
        for (String row : rows(Files.readString(data.resolve("app/selectPushMessage")))) {
            if (field(row, "userId").isEmpty() || field(row, "userId").equals(userId)) {
                rows.add(read.contains(field(row, "msgId")) ? row.replaceFirst("\"msgRead\"\\s*:\\s*\"0\"", "\"msgRead\":\"1\"") : row);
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
                List<String> ofType = rows.stream().filter(row -> field(row, "msgType").equals(type)).collect(Collectors.toList());
                int size = Math.max(1, number(sent.get("pageSize"), 10));
                int from = Math.min(ofType.size(), (Math.max(1, number(sent.get("pageNo"), 1)) - 1) * size);
                return "{\"code\":\"ok\",\"data\":{\"total\":" + ofType.size() + ",\"rows\":["
                        + String.join(",", ofType.subList(from, Math.min(ofType.size(), from + size))) + "]}}";
        }
    }

    /** The objects of the "rows" array, each as its JSON text. */
    private static List<String> rows(String json) {
        List<String> rows = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean text = false;
        for (int i = json.indexOf('[', json.indexOf("\"rows\"")) + 1; i > 0 && i < json.length(); i++) {
            char c = json.charAt(i);
            if (text) {
                i += c == '\\' ? 1 : 0;
                text = c != '"';
            } else if (c == '"') {
                text = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                rows.add(json.substring(start, i + 1));
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return rows;
    }

    /** A string field of a row ("" where it has none). */
    private static String field(String row, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(row);
        return m.find() ? m.group(1) : "";
    }

    /** A page number as the program formats it (MessageFormat groups thousands: "1,000"). */
    private static int number(String text, int otherwise) {
        String digits = text == null ? "" : text.replaceAll("\\D", "");
        return digits.isEmpty() ? otherwise : Integer.parseInt(digits);
    }
}
