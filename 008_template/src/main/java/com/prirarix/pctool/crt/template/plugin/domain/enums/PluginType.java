package com.prirarix.pctool.crt.template.plugin.domain.enums;

/**
 * Kind of an inspection plugin package: DEFAULT plugins talk CLI through the CRT session, RESTFUL
 * ones HTTP.
 */
public enum PluginType {
    DEFAULT,
    RESTFUL
}
