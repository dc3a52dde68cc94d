/*
 * Lists the file transfer protocols FTP and TFTP, each also in an OOB_ variant, with a lowercase
 * name string returned by getName.
 */
package com.prirarix.pctool.plugins.toolkit.entity.enums;

public enum TranslateProtocol {
    FTP("ftp"),
    TFTP("tftp"),
    OOB_FTP("oob_ftp"),
    OOB_TFTP("oob_tftp");

    private String name;

    TranslateProtocol(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * True for FTP and OOB_FTP, and false for both TFTP variants.
     */
    public boolean isFtp() {
        return this == FTP || this == OOB_FTP;
    }
}
