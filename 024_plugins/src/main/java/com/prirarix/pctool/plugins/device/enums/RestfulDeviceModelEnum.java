/*
 * Maps RESTful device model codes to display model names through a case-insensitive code lookup
 * that returns null when nothing matches.
 */
package com.prirarix.pctool.plugins.device.enums;

import java.util.Objects;

/**
 * RESTFUL 设备型号枚举类
 */
public enum RestfulDeviceModelEnum {

    FGT60D("FGT60D", "RG-WALL 1600-S3100"),
    FGT90D("FGT90D", "RG-WALL 1600-S3600"),
    FGT60E("FGT60E", "RG-WALL 1600-S3100E"),
    R1HESL("R1HESL", "RG-WALL 1600-S3200"),
    R100EL("R100EL", "RG-WALL 1600-S3700"),
    FG100E("FG100E", "RG-WALL 1600-S3700 V2.0"),
    FG100F("FG100F", "RG-IDP 2500E V2.0"),
    FG101F("FG101F", "RG-IDP 2500E"),
    FG140E("FG140E", "RG-WALL 1600-M5100E"),
    FG240D("FG240D", "RG-WALL 1600-M5100"),
    FG3H0E("FG3H0E", "RG-WALL 1600-M6600E"),
    FGT5HD("FGT5HD", "RG-WALL 1600-M6600"),
    FG1K2D("FG1K2D", "RG-IDP 5000E"),
    FG10E1("FG10E1", "RG-WALL 1600-X9500"),
    FG1K5D("FG1K5D", "RG-WALL 1600-X9300"),
    FG22E1("FG22E1", "RG-WALL 1600-X9850 V2.0"),
    FGT37D("FGT37D", "RG-WALL 1600-X9850"),
    ;


    /**
     * The codes are all distinct, so a lookup has at most one match.
     */
    private final String code;

    private final String model;

    RestfulDeviceModelEnum(String code, String model) {
        this.code = code;
        this.model = model;
    }

    /**
     * Both sides are lower-cased before comparing, so "fgt60d" finds FGT60D and returns its model
     * string. An unmatched code returns null, and a null code throws NullPointerException from
     * toLowerCase.
     */
    public static String get(String code) {
        for (RestfulDeviceModelEnum p : values()) {
            if (Objects.equals(p.getCode().toLowerCase(), code.toLowerCase())) {
                return p.getModel();
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getModel() {
        return model;
    }
}
