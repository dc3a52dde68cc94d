package com.prirarix.pctool.basic.dto.enums;

import java.util.Objects;

/**
 * 可绑定的证书类别：类别编码与显示名称
 */
public enum CertificateTypeEnum {
    RCNA("C8211", "RCNA证书"),

    RCNP("C8311", "RCNP证书"),

    RCTE("C8411", "RCTE证书"),

    C9290("C9290", "云桌面证书CDA"),

    C9291("C9291", "云桌面证书CDP"),

    C9201("C9201", "锐捷PM证书"),

    IE("IE", "IE证书"),

    NP("NP", "NP证书"),

    NA("NA", "NA证书");

    private final String code;

    private final String name;

    CertificateTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * 按显示名称查找，无匹配时返回 null
     */
    public static CertificateTypeEnum getCertificateByName(String name) {
        for (CertificateTypeEnum item : values()) {
            if (Objects.equals(name, item.getName())) {
                return item;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
