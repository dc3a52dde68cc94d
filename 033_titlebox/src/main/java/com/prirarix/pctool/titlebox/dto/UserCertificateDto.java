package com.prirarix.pctool.titlebox.dto;

import lombok.Data;

/**
 * 用户资质（证书）：id、证书类别编码、名称及证书编号
 */
@Data
public class UserCertificateDto {
    private String id;
    private String classCode;
    private String name;
    private String code;
}
