package com.prirarix.pctool.plugins.inspect.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.beetl.sql.core.annotatoin.AutoID;
import org.beetl.sql.core.annotatoin.Table;

/**
 * 批量解密的 .logx 文件（表 DECRYPTION_LOG_FILE）：一个批次导入的一个文件及其解密结果；fileSavePath 为空表示尚未转换
 */
@Getter
@Setter
@Table(name = "DECRYPTION_LOG_FILE")
public class DecryptionLogFile {
    @AutoID
    private Integer id;
    /**
     * 批次号
     */
    private String batch;
    private String fileName;
    private String filePath;
    private Long fileSize;
    /**
     * 解密后文件的保存路径
     */
    private String fileSavePath;
    private Boolean isSuccess;
    private String failureReason;
    /**
     * 解密耗时（毫秒）
     */
    private Long consumingTime;
    /**
     * 是否已同步到云端（新记录为 false）
     */
    private Boolean isSyncCloud = false;
    private String creatBy;
    private String creatByName;
    private Date creatTime;
}
