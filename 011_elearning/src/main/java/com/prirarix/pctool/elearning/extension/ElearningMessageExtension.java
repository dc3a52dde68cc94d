/*
 * Reacts only to VIDEO push messages and parses their JSON body. Without a videoType key it pulls
 * a numeric ID out of videoUrl and plays that video; with the key present it keeps the main window
 * on top while opening the map named by videoTitle in the given pane.
 */
package com.prirarix.pctool.elearning.extension;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirarix.pctool.basic.extensionpoint.MessageExtension;
import com.prirarix.pctool.common.enums.MessagePushType;
import com.prirarix.pctool.common.util.serial.GsonUtils;
import com.prirarix.pctool.elearning.service.ElearningExtensionService;
import com.prirarix.pctool.elearning.service.ElearningMapExtensionService;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.layout.StackPane;

import javax.inject.Inject;

/**
 * 消息推送监听器扩展实现类
 */
public class ElearningMessageExtension extends MessageExtension {
    @Inject
    private ElearningExtensionService elearningExtensionService;
    @Inject
    private ElearningMapExtensionService elearningMapExtensionService;

    /**
     * Captures the digits after the first "id=", so ".../play?id=1234&x=1" yields "1234"; it also
     * matches inside longer keys such as "vid=12", and "id=" without a following digit does not
     * match.
     */
    private static final Pattern PATTERN = Pattern.compile("id=(\\d+)");

    /**
     * 处理视频类消息推送：播放视频或跳转到学习地图
     *
     * @param parentPane 父容器
     * @param pushType   消息类型
     * @param json       服务端指定消息字符串
     */
    @Override
    public void trigger(StackPane parentPane, MessagePushType pushType, String json) {
        // 消息类型判断
        if (!pushType.equals(MessagePushType.VIDEO)) {
            return;
        }
        JsonObject jsonObject = GsonUtils.fromJsonObject(json, JsonObject.class);
        JsonElement element = jsonObject.get("videoType");
        // Only whether videoType is present decides the branch; its value is never read.
        if (Objects.isNull(element)) {
            // JsonObject.get returns null for a missing key, so a message without videoUrl fails
            // here with NullPointerException.
            String videoUrl = jsonObject.get("videoUrl").getAsString();
            Matcher m = PATTERN.matcher(videoUrl);
            // When no ID is found, nothing is played and no error is raised.
            if (m.find()) {
                String videoId = m.group(1).toString();
                // 视频ID类型，播放视频
                elearningExtensionService.playerVideo(videoId);
            }
        } else {
            // Always-on-top is turned on before the map switch and off right after, which brings
            // the window in front while the map opens.
            primaryStage.setAlwaysOnTop(true);
            String mapTitle = jsonObject.get("videoTitle").getAsString();
            elearningMapExtensionService.gotoMap(parentPane, mapTitle);
            primaryStage.setAlwaysOnTop(false);
        }
    }
}
