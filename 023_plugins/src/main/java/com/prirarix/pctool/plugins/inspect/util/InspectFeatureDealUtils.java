/*
 * Turns lists of CmdFeatureResult into JSON strings through GsonUtils. buildInspectRulesHit keeps
 * results whose result is nonzero and emits a table {"fields": FIELD_NAMES, "data": rows}, each
 * row holding getter values in FIELD_NAMES order. buildInspectUseRules emits one small string map
 * per result. Both log any exception and return "".
 */
package com.prirarix.pctool.plugins.inspect.util;

import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.crt.utils.GsonUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectFeatureDealUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(InspectFeatureDealUtils.class);
    
    /**
     * Column order of the hit table; each name needs a public getter "get" plus the capitalized
     * name on CmdFeatureResult, or the RuntimeException ends in the outer catch and "" is
     * returned.
     */
    private static String[] FIELD_NAMES = {"featureId", "version", "faultType", "ruleId", "featureName", "faultLevel", "riskType", "description", "suggestion", "deductedScore", "result"};

    private static String capitalize(String str) {
        // Upper-cases only the first character, so "faultType" becomes "FaultType".
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * 构建已命中规则
     */
    public static String buildInspectRulesHit(List<CmdFeatureResult> results) {
        try{
            HashMap<String, Object> resultMap = new HashMap<>();
            List<List<Object>> data = new ArrayList<>();
            // 已命中的
            List<CmdFeatureResult> collects = results.stream().filter(item -> item.getResult() != 0).collect(Collectors.toList());
            if (collects.isEmpty()) {
                return "";
            }
            // 通过反射获取对象中的属性参数值
            collects.stream().filter(item -> item.getResult() != 0).forEach(item -> {
                // 创建一个 Lookup 对象
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                List<Object> rowItem = new ArrayList<>();
                for (String fieldName : FIELD_NAMES) {
                    Method getter = null;
                    try {
                        // 使用反射获取字段对应的 getter 方法
                        getter = CmdFeatureResult.class.getMethod("get" + capitalize(fieldName));
                    } catch (NoSuchMethodException e) {
                        throw new RuntimeException(e);
                    }
                    MethodHandle methodHandle = null;
                    try {
                        // 创建一个 MethodHandle，用于调用字段的 getter 方法
                        methodHandle = lookup.unreflect(getter);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    // 调用 getter 方法并把字段值加入当前行
                    try {
                        // Values are boxed as returned by the getter, so a row reads like the
                        // fields in order, for example ["f1", 2, ...].
                        Object fieldValue = methodHandle.invoke((CmdFeatureResult) item);
                        rowItem.add(fieldValue);
                    } catch (Throwable e) {
                        throw new RuntimeException(e);
                    }
                }
                data.add(rowItem);
            });
            // 没有数据时不参与提交
            if (data.isEmpty()) {
                return "";
            }
            resultMap.put("fields", FIELD_NAMES);
            resultMap.put("data", data);
            // FIELD_NAMES is written as a JSON array under "fields".
            return GsonUtils.toJson(resultMap);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return "";
    }

    /**
     * 构建已使用规则
     */
    public static String buildInspectUseRules(List<CmdFeatureResult> results) {
        try {
            List<HashMap<String, String>> mapList = new ArrayList<>();
            results.stream().forEach(item -> {
                HashMap<String, String> map = new HashMap<>();
                // Key "ruleId" carries the feature ID here, while the hit table holds ruleId and
                // featureId separately.
                map.put("ruleId", item.getFeatureId());
                // String.valueOf makes version and result JSON strings, such as "1", not numbers.
                map.put("version", String.valueOf(item.getVersion()));
                map.put("result", String.valueOf(item.getResult()));
                mapList.add(map);
            });
            return GsonUtils.toJson(mapList);
        } catch (Exception e) {
            // A null results list throws inside the try, so it also yields "".
            LOGGER.error(e.getMessage(), e);
        }
        return "";
    }
}
