/*
 * Turns a list of keyword definitions into one keyword-inspection CmdFeature whose scripts carry
 * the keywords as JSON. createFeatureByKeyword drops repeated keyword ids, groups the rest by
 * command through buildKeywordJson, and writes the result into script text on a feature set up by
 * createDefaultFeature. Each call yields a feature with a new random id.
 */
package com.prirarix.pctool.crt.extension.inspect.util;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.extension.utils.I18nUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class KeywordUtils {
    /**
     * Works in two passes: the first fills a map from command to a JSON array of keyword objects,
     * and the second copies that map into one JSON object and collects its keys into a JSON array.
     */
    public static CmdFeature createFeatureByKeyword(List<CmdFeatureResult.KeywordInfo> keywordInfoList) {
        JSONObject keywordCollect = new JSONObject();
        Map<String, JSONArray> commandKeywordCollectMap = new HashMap<>();
        // 关键字可能有重复的，按 keywordId 去重
        Set<String> keywordIdIsUsed = new HashSet<>();
        for (CmdFeatureResult.KeywordInfo keywordInfo : keywordInfoList) {
            // The first entry with a given keywordId wins, and a later entry with the same id is
            // skipped even when its command differs.
            if (keywordIdIsUsed.contains(keywordInfo.getKeywordId())) {
                continue;
            }
            keywordIdIsUsed.add(keywordInfo.getKeywordId());
            JSONArray keywordInfoArrayJson = new JSONArray();
            // A null command is grouped under the empty string, the same "command" value that
            // buildKeywordJson writes.
            String commandStr = keywordInfo.getCommand() == null ? "" : keywordInfo.getCommand();
            if (commandKeywordCollectMap.containsKey(commandStr)) {
                commandKeywordCollectMap.get(commandStr).add(buildKeywordJson(keywordInfo));
            } else {
                keywordInfoArrayJson.add(buildKeywordJson(keywordInfo));
                commandKeywordCollectMap.put(commandStr, keywordInfoArrayJson);
            }
        }
        // Commands follow HashMap iteration order, so neither script keeps the order of the input
        // list.
        JSONArray keywordCommandJsonArray = new JSONArray();
        for (String command : commandKeywordCollectMap.keySet()) {
            keywordCollect.putOnce(command, commandKeywordCollectMap.get(command));
            keywordCommandJsonArray.add(command);
        }
        CmdFeature cmdFeature = createDefaultFeature();
        cmdFeature.setJs(" //命令空的话是查所有  todo 目前只有当个命令\n        var $keywordCommands = "
                + keywordCommandJsonArray
                + "\n       //关键字空的话是查所有\n        function main() {\n            return callHandleLogResult()\n        }");
        // For one keyword under "show log" this gives var $keywordCollect = {"show log":[{...}]};
        cmdFeature.setKeywordScript("var $keywordCollect = "+keywordCollect+";");
        return cmdFeature;
    }


    private static CmdFeature createDefaultFeature() {
        CmdFeature cmdFeature = new CmdFeature();
        // The UUID with its hyphens removed is the id, and with a KW_ prefix it is the rule id.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        cmdFeature.setId(uuid);
        cmdFeature.setRuleId("KW_"+uuid);
        cmdFeature.setBusiness("DCN");
        cmdFeature.setScore(0);
        cmdFeature.setConclusion(I18nUtils.getMessage("pctool_riip_ext_keyword_inspect"));
        cmdFeature.setAlgorithmType("riip");
        cmdFeature.setBusiness("DCN");
        return cmdFeature;
    }

    /**
     * Null text fields become empty strings so every key is present, version defaults to 1, and
     * logLine and timeStamp start empty.
     */
    private static JSONObject buildKeywordJson(CmdFeatureResult.KeywordInfo keywordInfo) {
        String commandStr = keywordInfo.getCommand() == null ? "" : keywordInfo.getCommand();
        JSONObject keywordInfoJson = new JSONObject();
        keywordInfoJson.putOnce("keywordId", keywordInfo.getKeywordId() == null ? "" : keywordInfo.getKeywordId());
        keywordInfoJson.putOnce("keywordMatch", keywordInfo.getKeywordMatch() == null ? "" : keywordInfo.getKeywordMatch());
        keywordInfoJson.putOnce("extractInfo", keywordInfo.getExtractInfo() == null ? "" : keywordInfo.getExtractInfo());
        keywordInfoJson.putOnce("errorReason", keywordInfo.getErrorReason() == null ? "" : keywordInfo.getErrorReason());
        keywordInfoJson.putOnce("advice", keywordInfo.getAdvice() == null ? "" : keywordInfo.getAdvice());
        keywordInfoJson.putOnce("logExample", keywordInfo.getLogExample() == null ? "" : keywordInfo.getLogExample());
        keywordInfoJson.putOnce("command", commandStr);
        keywordInfoJson.putOnce("version", keywordInfo.getVersion() == null ?1:keywordInfo.getVersion() );
        keywordInfoJson.putOnce("logLine","");
        keywordInfoJson.putOnce("timeStamp","");
        return keywordInfoJson;
    }
}
