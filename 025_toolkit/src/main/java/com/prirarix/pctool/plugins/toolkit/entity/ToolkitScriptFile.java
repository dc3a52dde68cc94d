/*
 * Maps a TOOLKIT_SCRIPT_FILE row that stores a script's type, filename, toolkit, model, version
 * and file type, with shared columns inherited from BaseEntity. Script type, toolkit and file type
 * are kept as raw strings. Three getters turn those strings into enum constants through private
 * matchers that compare constant names case-insensitively and return null when nothing matches.
 */
package com.prirarix.pctool.plugins.toolkit.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.plugins.toolkit.entity.enums.FileTypeEnum;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ScriptToolkitEnum;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ScriptTypeEnum;

import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.beetl.sql.core.annotatoin.Table;

@ToString
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "TOOLKIT_SCRIPT_FILE")
public class ToolkitScriptFile extends BaseEntity {

    private String scriptType;
    private String scriptFilename;
    private String toolkit;
    private String model;
    private Boolean isCommonScript;
    private Integer version;
    private String fileType;

    /**
     * For example, a stored value of "abc" resolves to a FileTypeEnum constant named ABC, if one
     * exists.
     */
    public FileTypeEnum getFileTypeEnum() {
        return matchFileTypeName(getFileType());
    }
    public ScriptTypeEnum getScriptTypeEnum() {
        return matchTypeName(getScriptType());
    }
    public ScriptToolkitEnum getScriptToolkitEnum() {
        return matchToolkitName(getToolkit());
    }
    /**
     * A null name never matches, because equalsIgnoreCase(null) is false, so it yields null
     * without throwing. If constant names differ only by case, the first in declaration order
     * wins.
     */
    private ScriptTypeEnum matchTypeName(String name) {
        Optional<ScriptTypeEnum> first = Arrays.stream(ScriptTypeEnum.values())
            .filter(ste -> ste.name().equalsIgnoreCase(name))
            .findFirst();
        // Callers must handle null for unknown or missing names, because no default constant is
        // returned.
        return first.orElse(null);
    }
    /**
     * Uses the same case-insensitive lookup as matchTypeName, but over ScriptToolkitEnum.
     */
    private ScriptToolkitEnum matchToolkitName(String name) {
        Optional<ScriptToolkitEnum> first = Arrays.stream(ScriptToolkitEnum.values())
            .filter(ste -> ste.name().equalsIgnoreCase(name))
            .findFirst();
        return first.orElse(null);
    }
    /**
     * Uses the same case-insensitive lookup over FileTypeEnum. Null or unrecognised file types
     * give null.
     */
    private FileTypeEnum matchFileTypeName(String name) {
        Optional<FileTypeEnum> first = Arrays.stream(FileTypeEnum.values())
            .filter(ste -> ste.name().equalsIgnoreCase(name))
            .findFirst();
        return first.orElse(null);
    }
}
