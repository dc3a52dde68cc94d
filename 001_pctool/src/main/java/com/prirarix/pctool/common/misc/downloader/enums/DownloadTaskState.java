/*
 * Lists the states a download task can be in. Each state pairs an integer code with a localized
 * display text from FrameworkNLSMessage. The @XmlEnumValue strings equal the integer codes, so
 * JAXB writes and reads a state as its number. The two static get methods look a state up by code
 * or by text and return null when nothing matches.
 */
package com.prirarix.pctool.common.misc.downloader.enums;

import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;

import java.util.Arrays;
import java.util.Optional;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum DownloadTaskState {

    /**
     * 准备
     */
    @XmlEnumValue("1")
    STANDBY(1, FrameworkNLSMessage.framework_msg_download_state_standby),

    /**
     * 下载中
     */
    @XmlEnumValue("2")
    DOWNLOADING(2, FrameworkNLSMessage.framework_msg_download_state_downloading),

    /**
     * 下载完成
     */
    @XmlEnumValue("3")
    DOWNLOADED(3, FrameworkNLSMessage.framework_msg_download_state_downloaded),
    @XmlEnumValue("4")
    CANCELLING(4, FrameworkNLSMessage.framework_msg_download_state_cancelling),
    @XmlEnumValue("5")
    CANCELLED(5, FrameworkNLSMessage.framework_msg_download_state_cancelled),
    @XmlEnumValue("6")
    ABORTED(6, FrameworkNLSMessage.framework_msg_download_state_aborted),
    @XmlEnumValue("7")
    FILENOTFOUND(7, FrameworkNLSMessage.framework_msg_download_state_filenotfound),
    @XmlEnumValue("8")
    NOTNETWORK(8, FrameworkNLSMessage.framework_msg_download_state_notnetwork);

    private Integer value;

    private String text;

    DownloadTaskState(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Scans values() in declaration order and returns the first state whose code equals the
     * argument, so get(5) gives CANCELLED. A null or unknown code gives null.
     */
    public static DownloadTaskState get(Integer value) {
        Optional<DownloadTaskState> firstOptional = Arrays.stream(DownloadTaskState.values()).filter(p -> p.getValue().equals(value)).findFirst();
        return firstOptional.orElse(null);
    }

    /**
     * Matches on the display text as currently stored, which setText can change. Null or unknown
     * text gives null.
     */
    public static DownloadTaskState get(String text) {
        Optional<DownloadTaskState> first = Arrays.stream(DownloadTaskState.values()).filter(p -> p.getText().equals(text)).findFirst();
        return first.orElse(null);
    }

    public String getText() {
        return text;
    }

    /**
     * Changes the text on the shared constant for the whole program, which also changes what
     * get(String) matches.
     */
    public void setText(String text) {
        this.text = text;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
