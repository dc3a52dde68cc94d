// Stand-in for the product cloud's toolbox services, which cannot be had here: a tool's current version (from the tool
// catalogue of the cloud stand-in's data folder) and the config generator's shared template library (the templates
// the program saves to it, kept in the data folder). Part of CloudStandIn.
package standin.cloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * <ul>
 * <li>{@code anno/api/tk/getVersionByToolId/<toolId>}: the {@code version} of that tool in
 * {@code <data>/anno/api/tk/getAllToolkits}, as a bare number;</li>
 * <li>{@code anno/api/toolkit/config_gen/template/saveTemplate} (a template posted as JSON: {@code templateName},
 * {@code productLine}, {@code command}, {@code commandHtml} and the account's {@code userId}, {@code userType},
 * {@code userName}) keeps it as {@code <data>/received/config_gen/templates/<id>.json}; {@code queryTemplateList}
 * lists the kept templates (oldest first), {@code queryTemplatePageWithCommand/<page>/<size>} gives a page of them
 * with their commands, {@code getCommand/<id>} one template's commands.</li>
 * </ul>
 * Other paths, and unknown tools or templates, are left to the data folder's files (null).
 */
final class Toolbox {

    private static final String TEMPLATE = "anno/api/toolkit/config_gen/template/";

    private static final Pattern PAGE = Pattern.compile(TEMPLATE + "queryTemplatePageWithCommand/(\\d+)/(\\d+)");

    private Toolbox() {
    }

    static String answer(Path data, String path, byte[] body) throws IOException {
        Path kept = data.resolve("received/config_gen/templates");
        Matcher page = PAGE.matcher(path);
        if (path.startsWith("anno/api/tk/getVersionByToolId/") && Files.isRegularFile(data.resolve("anno/api/tk/getAllToolkits"))) {
            String toolId = path.substring(path.lastIndexOf('/') + 1);
            for (JsonElement category : JsonParser.parseString(Files.readString(data.resolve("anno/api/tk/getAllToolkits"))).getAsJsonArray()) {
                for (JsonElement tool : category.getAsJsonObject().getAsJsonArray("toolkits")) {
                    JsonElement version = tool.getAsJsonObject().get("version");
                    if (toolId.equals(tool.getAsJsonObject().get("toolId").getAsString()) && version != null) {
                        return version.getAsString();
                    }
                }
            }
            return null;
        } else if (path.equals(TEMPLATE + "saveTemplate")) {
            String json = new String(body, StandardCharsets.UTF_8);
            if (value(json, "templateName").equals("null")) {
                return null;
            }
            Files.createDirectories(kept);
            for (long id = System.currentTimeMillis();; id++) {
                try {
                    Files.writeString(Files.createFile(kept.resolve(id + ".json")), json);
                    return "{\"code\":200,\"success\":true,\"data\":\"" + id + "\"}";
                } catch (FileAlreadyExistsException taken) {
                    // a template saved in the same millisecond: the next id
                }
            }
        } else if (path.equals(TEMPLATE + "queryTemplateList")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return "[" + templates(kept).stream().map(t -> "{\"id\":\"" + id(t) + "\",\"name\":" + value(read(t), "templateName")
                    + ",\"source\":\"SERVER\",\"userId\":" + value(read(t), "userId") + ",\"userType\":" + value(read(t), "userType")
                    + ",\"userName\":" + value(read(t), "userName") + ",\"createDate\":\"" + format.format(new Date(Long.parseLong(id(t))))
                    + "\"}").collect(Collectors.joining(",")) + "]";
        } else if (page.matches()) {
            List<Path> all = templates(kept);
            long size = Math.max(1, Long.parseLong(page.group(2)));
            long current = Math.max(1, Long.parseLong(page.group(1)));
            return "{\"current\":" + current + ",\"size\":" + size + ",\"total\":" + all.size() + ",\"records\":["
                    + all.stream().skip((current - 1) * size).limit(size).map(t -> "{\"id\":\"" + id(t) + "\",\"name\":"
                    + value(read(t), "templateName") + ",\"productLine\":" + value(read(t), "productLine") + ",\"userId\":"
                    + value(read(t), "userId") + ",\"userType\":" + value(read(t), "userType") + ",\"userName\":"
                    + value(read(t), "userName") + ",\"command\":" + value(read(t), "command") + ",\"commandHtml\":"
                    + value(read(t), "commandHtml") + "}").collect(Collectors.joining(",")) + "]}";
        } else if (path.startsWith(TEMPLATE + "getCommand/")) {
            Path template = kept.resolve(path.substring(path.lastIndexOf('/') + 1).replaceAll("\\D", "") + ".json");
            return Files.isRegularFile(template) ? "{\"command\":" + value(read(template), "command") + ",\"commandHtml\":"
                    + value(read(template), "commandHtml") + "}" : null;
        }
        return null;
    }

    /** The kept templates, oldest first. */
    private static List<Path> templates(Path kept) throws IOException {
        if (!Files.isDirectory(kept)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(kept)) {
            return files.filter(f -> f.toString().endsWith(".json")).sorted((a, b) -> Long.compare(Long.parseLong(id(a)), Long.parseLong(id(b))))
                    .collect(Collectors.toList());
        }
    }

    private static String id(Path template) {
        return template.getFileName().toString().replace(".json", "");
    }

    private static String read(Path template) {
        try {
            return Files.readString(template);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field's JSON value as sent (a string with its quotes, a number, ...); null where it has none. */
    private static String value(String json, String name) {
        return String.valueOf(JsonParser.parseString(json).getAsJsonObject().get(name));
    }
}
