/*
 * Fixed catalogue of certificates, each with a class code, display name, point value and a type (1
 * or 2). The static lookups scan values() in declaration order and return the first match or null.
 * getCertificateByType turns matches into new UserCertificateDto objects.
 */
package com.prirarix.pctool.titlebox.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public enum CertificateTypeEnum {
    //锐捷官方证书
    RCNA("C8211","RCNA证书",1500,1),
    RCNP("C8311","RCNP证书",3000,1),
    RCTE("C8411","RCTE证书",4500,1),
    C9290("C9290","云桌面证书CDA",1500,1),
    C9291("C9291","云桌面证书CDP",3000,1),
    C9201("C9201","锐捷PM证书",3500,1),

    //others
    IE("IE","IE证书",4500,2),
    NP("NP","NP证书",3000,2),
    NA("NA","NA证书",1500,2),
    R5111("R5111","RCNA-Wireless证书",1500,1),
    R4111("R4111","RCNA-Cloud-Computing证书",1500,1),
    RCNA_SECURITY("R3111","RCNA-Security证书",2000,1),
    RCTI("C8511","RCIE证书",5000,1),
    RJRZZHJSGCSZS("C9281","锐捷认证智慧教室工程师证书",1500,1),
    RJRZYJSGCSZS("C9292","锐捷认证云计算工程师证书",2000,1);

    private final String classCode;
    private final String name;
    /**
     * Held boxed, but getPoint unboxes it; the constructor always sets it from an int.
     */
    private final Integer point;
    private final Integer type;

    public int getPoint(){
        return this.point;
    }

    CertificateTypeEnum(String classCode,String name,int point,int type){
        this.classCode = classCode;
        this.name = name;
        this.point = point;
        this.type = type;
    }

    /**
     * Linear scan using Objects.equals. A null or unknown code returns null, since no constant has
     * a null code.
     */
    public static CertificateTypeEnum getCertificateByCode(String classCode){
        for(CertificateTypeEnum tmp : CertificateTypeEnum.values()){
            if(Objects.equals(classCode,tmp.getClassCode())){
                return tmp;
            }
        }
        return null;
    }

    public static CertificateTypeEnum getCertificateByName(String name){
        for(CertificateTypeEnum tmp : CertificateTypeEnum.values()){
            if(Objects.equals(name,tmp.getName())){
                return tmp;
            }
        }
        return null;
    }

    /**
     * Returns a new list, empty for an unknown or null type. Only classCode and name are copied.
     * For example, type 2 gives IE, NP, NA in that order.
     */
    public static List<UserCertificateDto> getCertificateByType(Integer type){
        List<UserCertificateDto> result = new ArrayList<>();
        for(CertificateTypeEnum tmp : CertificateTypeEnum.values()){
            if(Objects.equals(type,tmp.getType())){
                UserCertificateDto userCertificateDto = new UserCertificateDto();
                userCertificateDto.setClassCode(tmp.classCode);
                userCertificateDto.setName(tmp.name);
                result.add(userCertificateDto);
            }
        }
        return result;
    }

    public String getClassCode() {
        return classCode;
    }

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
    }
}
