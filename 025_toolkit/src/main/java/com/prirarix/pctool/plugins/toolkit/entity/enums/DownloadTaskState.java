/*
 * Tracks a download task through queued, downloading, finished, cancelling, cancelled and failure
 * states. Each constant pairs a code with a message string from ToolkitNLSMessage, and JAXB maps
 * each constant to its code in XML. Both lookups return null when nothing matches, unlike the
 * throwing lookups of the sibling enums.
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

import com.prirarix.pctool.plugins.toolkit.i18n.ToolkitNLSMessage;

import java.util.Arrays;
import java.util.Optional;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum DownloadTaskState {
    /**
     * The message text is read from ToolkitNLSMessage once, when this enum is initialized. Later
     * changes to those fields do not reach getText.
     */
    @XmlEnumValue("1")
    STANDBY(1, ToolkitNLSMessage.toolkit_common_queuing),

    @XmlEnumValue("2")
    DOWNLOADING(2, ToolkitNLSMessage.toolkit_common_downloading),

    @XmlEnumValue("3")
    DOWNLOADED(3, ToolkitNLSMessage.toolkit_common_download_complete),

    @XmlEnumValue("4")
    CANCELLING(4, ToolkitNLSMessage.toolkit_common_cancelling),

    @XmlEnumValue("5")
    CANCELLED(5,ToolkitNLSMessage.toolkit_common_cancellation_in_progress),

    @XmlEnumValue("6")
    ABORTED(6,ToolkitNLSMessage.toolkit_common_error_abort),

    @XmlEnumValue("7")
    FILENOTFOUND(7,ToolkitNLSMessage.toolkit_common_file_not_exists),

    @XmlEnumValue("8")
    NOTNETWORK(8,ToolkitNLSMessage.toolkit_common_no_network);

    private final Integer value;

    private final String text;

    DownloadTaskState(Integer value, String text) {
        this.value = value;
        this.text = text;
    }

    /**
     * Streams the constants and returns the first whose code equals the argument. A null argument
     * or an unknown code such as 9 gives null, so callers must check the result before use.
     */
    public static DownloadTaskState get(Integer value) {
       Optional<DownloadTaskState> first = Arrays.stream(DownloadTaskState.values()).filter(p ->  p.getValue().equals(value)).findFirst();
        return first.orElse(null);
    }

    /**
     * Compares against the message strings captured at initialization, so it matches only the
     * exact string that getText returns; any other text gives null.
     */
    public static DownloadTaskState get(String text) {
        Optional<DownloadTaskState> first = Arrays.stream(DownloadTaskState.values()).filter(p -> p.getText().equals(text)).findFirst();
        return first.orElse(null);
    }


    public String getText() {
        return text;
    }


    public Integer getValue() {
        return value;
    }
}
