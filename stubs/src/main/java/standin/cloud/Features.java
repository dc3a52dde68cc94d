// Stand-in for the product cloud's feature store (anno/api/pctool/rest/selectFeatureListByFeatureIds): the details
// of the inspection features whose ids the program posts, from the feature list of the cloud stand-in's data folder.
package standin.cloud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The feature list {@code <data>/features.json} is a JSON array with one feature's details a line, each with its
 * {@code featureId}; the answer to a posted JSON array of ids is the array of the details of those ids that the list
 * holds, in the order asked (an id it does not hold is left out, as the program expects of an unknown one).
 */
final class Features {

    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static final Pattern FEATURE_ID = Pattern.compile("\"featureId\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private Features() {
    }

    static String select(Path data, String ids) throws IOException {
        Map<String, String> features = new LinkedHashMap<>();
        Path file = data.resolve("features.json");
        for (String line : Files.isRegularFile(file) ? Files.readAllLines(file) : List.<String>of()) {
            String feature = line.trim().replaceFirst(",$", "");
            Matcher m = FEATURE_ID.matcher(feature);
            if (feature.startsWith("{") && m.find()) {
                features.put(m.group(1), feature);
            }
        }
        List<String> answer = new ArrayList<>();
        Matcher m = STRING.matcher(ids);
        while (m.find()) {
            if (features.containsKey(m.group(1))) {
                answer.add(features.get(m.group(1)));
            }
        }
        return "[" + String.join(",", answer) + "]";
    }
}
