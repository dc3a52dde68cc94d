/*
 * Serializable input carrying a toolkit enum, a file type enum and a script filename; Lombok @Data
 * generates accessors, equals, hashCode and toString for all three.
 */
package com.prirarix.pctool.plugins.toolkit.dto.input;

import com.prirarix.pctool.plugins.toolkit.entity.enums.FileTypeEnum;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ScriptToolkitEnum;
import lombok.Data;

import java.io.Serializable;

@Data
public class ToolkitScriptFileDownloadInput implements Serializable {

    /**
     * 工具包类型
     */
    private ScriptToolkitEnum toolkit;

    /**
     * 文件类型
     */
    private FileTypeEnum fileType;

    /**
     * 文件名
     */
    private String scriptFilename;

}
