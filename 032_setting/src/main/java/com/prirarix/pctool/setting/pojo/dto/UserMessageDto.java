/*
 * Carries one pushed user message as MessageService receives it from the server's row list, with
 * every field kept as a String. The payload field holds raw JSON text rather than a parsed object.
 * The nested Payload class is the shape MessageService.messageHandler parses that text into. Its
 * pushType chooses the action, href is opened in a browser, and pushTitle and pushContent fill an
 * alert. No field is validated or converted here, so dates, read state and user type arrive
 * exactly as the server sent them.
 */
package com.prirarix.pctool.setting.pojo.dto;

import java.util.List;

public class UserMessageDto {
    private String id;
    private String msgId;
    private String msgType;
    private String pushDate;
    /**
     * Raw JSON string parsed into Payload by MessageService.messageHandler; it is not parsed or
     * checked when set.
     */
    private String payload;
    private String userId;
    private String userType;
    /**
     * Read state is kept as text rather than a boolean, so callers compare the server's string
     * value themselves.
     */
    private String msgRead;

    public void setId(String id) {
        this.id = id;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setPushDate(String pushDate) {
        this.pushDate = pushDate;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setMsgRead(String msgRead) {
        this.msgRead = msgRead;
    }

    public String getId() {
        return id;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getPushDate() {
        return pushDate;
    }

    public String getPayload() {
        return payload;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserType() {
        return userType;
    }

    public String getMsgRead() {
        return msgRead;
    }

    /**
     * Target type for parsing the payload JSON; MessageService reads pushType to pick the handler,
     * href for browser links, and pushTitle and pushContent for alerts.
     */
    public static class Payload {
        /**
         * No default list is created, so this stays null unless a value is set.
         */
        private List<String> cidList;
        private String docID;
        private String docTitle;
        private String docUrl;
        private String pushContent;
        private String pushTitle;
        /**
         * Kept as a string and mapped to MessagePushType by MessageService; the same raw string is
         * also passed as the alert type for TEXT and INFO messages.
         */
        private String pushType;
        private String href;
        private String hrefType;
        /**
         * A primitive int, so it holds 0 until setPointType is called rather than null.
         */
        private int pointType;

        public void setCidList(List<String> cidList) {
            this.cidList = cidList;
        }

        public void setDocID(String docID) {
            this.docID = docID;
        }

        public void setDocTitle(String docTitle) {
            this.docTitle = docTitle;
        }

        public void setDocUrl(String docUrl) {
            this.docUrl = docUrl;
        }

        public void setPushContent(String pushContent) {
            this.pushContent = pushContent;
        }

        public void setPushTitle(String pushTitle) {
            this.pushTitle = pushTitle;
        }

        public void setPushType(String pushType) {
            this.pushType = pushType;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public void setHrefType(String hrefType) {
            this.hrefType = hrefType;
        }

        public void setPointType(int pointType) {
            this.pointType = pointType;
        }

        public List<String> getCidList() {
            return cidList;
        }

        public String getDocID() {
            return docID;
        }

        public String getDocTitle() {
            return docTitle;
        }

        public String getDocUrl() {
            return docUrl;
        }

        public String getPushContent() {
            return pushContent;
        }

        public String getPushTitle() {
            return pushTitle;
        }

        public String getPushType() {
            return pushType;
        }

        public String getHref() {
            return href;
        }

        public String getHrefType() {
            return hrefType;
        }

        public int getPointType() {
            return pointType;
        }
    }

}
