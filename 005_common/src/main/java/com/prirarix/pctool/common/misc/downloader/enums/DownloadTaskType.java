package com.prirarix.pctool.common.misc.downloader.enums;

/**
 * How a download task checks the file it fetched. A task whose type is left unset also checks
 * the MD5 sum the server sends in its Content-MD5 header (the platform's file server does).
 */
public enum DownloadTaskType {

    /**
     * 普通下载：只校验文件大小
     */
    DOWNLOAD_NORMAL
}
