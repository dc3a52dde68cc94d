package com.prirarix.pctool.basic.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 推送消息（云端消息列表的一项）。payload 为 JSON 串，按 {@link Payload} 解析。
 * msgType "0" 为系统消息，msgRead "0" 为未读。
 */
@Getter
@Setter
public class UserMessageDto {

    private String id;

    private String msgId;

    private String msgType;

    private String pushDate;

    private String payload;

    private String userId;

    private String userType;

    private String msgRead;

    /**
     * 消息内容：标题、正文、推送类型（MessagePushType 的值）、文档/链接/积分等附加信息
     */
    @Getter
    @Setter
    public static class Payload {

        private List<String> cidList;

        private String docID;

        private String docTitle;

        private String docUrl;

        private String pushContent;

        private String pushTitle;

        private String pushType;

        private String href;

        private String hrefType;

        private int pointType;
    }
}
