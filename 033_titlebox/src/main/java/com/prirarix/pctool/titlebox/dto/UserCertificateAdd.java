/*
 * Holds the data for adding one certificate: id, image file, file path, belong type and
 * certificate type. The defaults apply when the setters are not called.
 */
package com.prirarix.pctool.titlebox.dto;

import java.io.File;

public class UserCertificateAdd {
    private String certificateId;
    private File image;
    private String filePath;
    //1锐捷官方，2：其他
    private String belongType = "1";
    /**
     * "RCNA" equals the enum constant name, not its class code "C8211". belongType "1" is the text
     * form of the enum's type 1.
     */
    private String certificateType = "RCNA";

    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    public void setImage(File image) {
        this.image = image;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setBelongType(String belongType) {
        this.belongType = belongType;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    public String getCertificateId() {
        return certificateId;
    }

    public File getImage() {
        return image;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getBelongType() {
        return belongType;
    }

    public String getCertificateType() {
        return certificateType;
    }
}
