/*
 * Immutable pair of a version string and a script File, set once by the constructor and read
 * through Lombok getters.
 */
package com.prirarix.pctool.plugins.toolkit.dto.vo;

import lombok.Getter;

import java.io.File;

@Getter
public class DiagnosisScriptDTO {

    private final String version;

    private final File scriptFile;

    public DiagnosisScriptDTO(String version, File scriptFile) {
        this.version = version;
        this.scriptFile = scriptFile;
    }
}
