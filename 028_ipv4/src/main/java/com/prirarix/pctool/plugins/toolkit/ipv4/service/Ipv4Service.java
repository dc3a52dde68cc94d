/*
 * Runs the subnet spreadsheet task on a worker thread and waits for it to finish. An empty result
 * means success, and the saved file is then shown in its folder. Any failure gives one localized
 * message for the caller to display.
 */
package com.prirarix.pctool.plugins.toolkit.ipv4.service;

import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.toolkit.ipv4.i18n.Ipv4NLSMessage;
import com.prirarix.pctool.plugins.toolkit.ipv4.task.Ipv4GenerateFileTask;

import java.io.File;
import java.util.concurrent.Future;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Creatable
public class Ipv4Service {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Ipv4Service.class);
	
	/**
	 * 下载子网划分数据
	 *
	 * @param file 子网划分数据表保存路径
	 * @param ipv4Val IPv4值
	 * @param subnetPrefix 网络前缀
	 * @return 下载失败信息
	 */
	public String downloadSubnetData(final File file, final String ipv4Val, final String subnetPrefix) {
		String res = "";
		// get blocks the caller, so this method returns only after the workbook is written or the
		// task has failed.
		Future<String> submit = ThreadUtils.submit(new Ipv4GenerateFileTask(file, ipv4Val, subnetPrefix));
		try {
			submit.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			// All task failures map to the same message, including its BusinessException, which
			// arrives wrapped in an ExecutionException.
			LOGGER.error(Ipv4NLSMessage.ipv4_subnet_data_download_failed, e);
			res = Ipv4NLSMessage.ipv4_download_failed_folder_occupied;
		} finally {
			// A blank res is the success signal, and the folder is opened only then.
			if (CharSequenceUtil.isBlank(res)) {
				RuntimeUtils.openDirAndSelect(file);
			}
		}
		return res;
	}
	
	
}
