package com.prirarix.pctool.basic.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * 用户绑定的证书（云端 getCertificateList 的一项）：记录 id、证书类别编码、名称、证书编号
 */
@Getter
@Setter
public class UserCertificateDto {

    private String id;

    private String classCode;

    private String name;

    private String code;
}
