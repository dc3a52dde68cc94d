/*
 * Keeps recently used remote ids in preferences under "bridge/recent_remote_id", keyed by save
 * time in milliseconds, and offers them as autocomplete suggestions for a MaskTextField.
 * saveRecentlyId updates that store and then rebinds the suggestions.
 */
package com.prirarix.pctool.toolkit.bridge.service;

import com.prirarix.pctool.common.ui.component.textfield.MaskTextField;
import com.prirarix.pctool.common.util.fx.AutoCompleteUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.framework.util.properties.PreferenceUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class RemoteIdService {

    /**
     * 为Id输入框绑定自动建议完成功能
     */
    public void bingAutoCompletion(MaskTextField textField) {
        // Preferences are read on a background thread, and the suggestions are bound back on the
        // FX thread through Platform.runLater.
        ThreadUtils.run(() -> {
            Map<String, String> map = PreferenceUtils.getAllKeyValue("bridge/recent_remote_id");
            // Only the values (the ids) are suggested, and the HashSet collapses any duplicates.
            Set<String> possibleSuggestionSet = new HashSet<String>(map.values());
            Platform.runLater(() -> {
                AutoCompleteUtils.autoComplete(textField, possibleSuggestionSet);
            });
        });
    }

    public void saveRecentlyId(MaskTextField textField) {
        String remoteId = textField.getPlainText();
        Map<String, String> map = PreferenceUtils.getAllKeyValue("bridge/recent_remote_id");
        Set<String> keySet = map.keySet();
        // Only the entry with the smallest, oldest key is dropped, so with 51 stored keys one is
        // removed and the new one brings the count back to 51.
        if (keySet.size() > 50) {
            Long min = keySet.stream().mapToLong(p -> Long.parseLong(p)).min().getAsLong();
            PreferenceUtils.remove("bridge/recent_remote_id", min.toString());
        }
        // Older entries holding the same id are removed, so that id is stored once under the new
        // timestamp key.
        map.forEach((key, value) -> {
            if (value.equals(remoteId)) {
                PreferenceUtils.remove("bridge/recent_remote_id", key);
            }
        });
        PreferenceUtils.put("bridge/recent_remote_id", Long.valueOf(System.currentTimeMillis()).toString(), remoteId);
        bingAutoCompletion(textField);
    }
}
