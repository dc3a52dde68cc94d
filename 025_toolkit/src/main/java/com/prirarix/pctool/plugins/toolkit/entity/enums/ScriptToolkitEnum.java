/*
 * Names the script-based tools, pairing each identifier with a display name and a Path built from
 * that identifier; callers read all three through plain getters.
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum ScriptToolkitEnum {
    /**
     * Paths.get with a single segment gives a relative path equal to the identifier, so what it
     * points to depends on the directory it is resolved against.
     */
    PATCH_UPGRADE("patch-upgrade", "补丁升级工具", Paths.get("patch-upgrade")),
    SOFTWARE_UPGRADE("software-upgrade", "版本升级工具", Paths.get("software-upgrade")),
    PORT_BIND("port-bind", "端口绑定工具", Paths.get("port-bind")),
    ASSET("asset", "资产盘点工具",Paths.get("asset"));

    private final String value;

    private final String text;

    private final Path path;

    ScriptToolkitEnum(String value, String text, Path path) {
        this.value = value;
        this.text = text;
        this.path = path;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public Path getPath() {
        return path;
    }
}
