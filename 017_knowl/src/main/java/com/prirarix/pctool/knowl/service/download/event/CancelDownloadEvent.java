package com.prirarix.pctool.knowl.service.download.event;

/***
 * 取消下载事件
 *
 */

public class CancelDownloadEvent {}
