/*
 * Holds one decryption log record: local ID, file name, time taken, the user, and when.
 */
package com.prirarix.pctool.plugins.inspect.domain;

import java.util.Date;

import lombok.Data;

@Data
public class SyncDecryptionLogxRecord {
    private String localId;
    private String fileName;
    private Long consumingTime;
    private String decryptionUserId;
    private String decryptionUserName;
    private Date decryptionTime;
}
