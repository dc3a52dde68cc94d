// Stand-in for the product cloud's feature store (anno/api/pctool/rest/selectFeatureListByFeatureIds): the details
// of the inspection features whose ids the program posts, from the feature list of the cloud stand-in's data folder.
package standin.cloud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * The feature list {@code <data>/features.json} is a JSON array of features' details, each with its
 * {@code featureId}; the answer to a posted JSON array of ids is the array of the details of those ids that the list
 * holds, in the order asked (an id it does not hold is left out, as the program expects of an unknown one).
 */
final class Features {

    private Features() {
    }

    static String select(Path data, String ids) throws IOException {
        Map<String, JsonElement> features = new HashMap<>();
        Path file = data.resolve("features.json");
        if (Files.isRegularFile(file)) {
            JsonParser.parseString(Files.readString(file)).getAsJsonArray()
                    .forEach(feature -> features.put(feature.getAsJsonObject().get("featureId").getAsString(), feature));
        }
        JsonArray answer = new JsonArray();
        for (JsonElement id : JsonParser.parseString(ids).getAsJsonArray()) {
            if (features.containsKey(id.getAsString())) {
                answer.add(features.get(id.getAsString()));
            }
        }
        return answer.toString();
    }
}
