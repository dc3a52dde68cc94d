/*
 * Lets the JavaScript for a feature's rule be swapped for a local file while debugging. When the
 * class loads, each system property named rule.js.<ruleId> is turned into a map entry from that
 * rule id to the absolute form of its path value. getFeatureJs then reads that file as UTF-8 when
 * the feature's rule id has an entry and the file exists; otherwise it returns the JS the feature
 * carries.
 */
package com.prirarix.pctool.crt.extension.inspect.debug;

import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class DebugPreCompiledInspectorHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebugPreCompiledInspectorHelper.class);

    private static final Map<String, String> RULE_JS_PATHS;

    static {
        Properties properties = System.getProperties();
        String ruleJsPrefix = "rule.js.";
        RULE_JS_PATHS = new HashMap<>();
        for (Object key : properties.keySet()) {
            // A key that is not a String, or a value that Paths.get rejects, ends in the empty
            // catch, so that property is skipped without notice.
            try {
                String prop = (String) key;
                if (prop.startsWith(ruleJsPrefix)) {
                    Path path = Paths.get(properties.getProperty(prop));
                    // Example: -Drule.js.R1=a.js maps R1 to a.js resolved against the working
                    // directory.
                    RULE_JS_PATHS.put(prop.substring(ruleJsPrefix.length()), path.toAbsolutePath().toString());
                }
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * 返回特征表的js，支持读取本地文件
     */
    public static final Function<CmdFeature, String> getFeatureJs = feature -> {
        String filePath = RULE_JS_PATHS.get(feature.getRuleId());
        if (filePath == null) {
            return feature.getJs();
        }
        // The existence check runs on each call, so the file may appear after startup; only the
        // property has to exist when the class loads.
        if (!Files.exists(Paths.get(filePath))) {
            return feature.getJs();
        }
        return FileUtil.readString(filePath, StandardCharsets.UTF_8);
    };
}
