/*
 * Reads a device's configuration task history from device-config/task-device/<deviceId> under the
 * user dir, where ConfigCollectService.logHandle mirrors each finished task into a
 * <packageId>/task folder. getTaskList turns each stored task-result.xml into a table row, and
 * isExistTask only checks whether the device folder exists.
 */
package com.prirarix.pctool.toolkit.config.service;

import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.toolkit.config.misc.TaskResult;
import com.prirarix.pctool.toolkit.config.vo.TaskHistoryWithDeviceVo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;
import javax.xml.bind.JAXBException;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Creatable
public class TaskHistoryService {
	private static final Logger LOGGER = LoggerFactory.getLogger(TaskHistoryService.class);

	public List<TaskHistoryWithDeviceVo> getTaskList(DeviceVo deviceVo) {
		List<TaskHistoryWithDeviceVo> taskVoList = new ArrayList<>();
		String taskListPath = InspectPathUtilsExt.getUserDir() + "/device-config/task-device/" + deviceVo.getId();
		File taskListDir = new File(taskListPath);
		if(taskListDir.exists()){
			File[] tasks = taskListDir.listFiles();
			// Row ids start at 1 and follow listFiles order, which is not sorted. They advance
			// only for packages that parse, so skipped entries leave no gaps.
			int i =1;
			for(File task : tasks){
				File TaskResultFile = new File(task + "/task/"+ "task-result.xml");
				try {
					// A package folder whose task-result.xml fails to parse is logged and left out
					// of the list.
					TaskResult taskResult = TaskResult.fromXmlFile(TaskResultFile);
					TaskHistoryWithDeviceVo taskVo = new TaskHistoryWithDeviceVo();
					taskVo.setId(i++);
					// The creation time is formatted as yyyy-MM-dd HH:mm:ss, for example
					// 2000-01-31 08:05:00.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String date = simpleDateFormat.format(taskResult.getTaskCreatedDate());
					taskVo.setCreatedDate(date);
					taskVo.setAbortReason(taskResult.getTaskAbortReason());
					taskVo.setState(taskResult.getTaskEndState());
					taskVo.setTaskResult(taskResult);
					taskVoList.add(taskVo);
				}catch (JAXBException e){
					LOGGER.error("", e);
				}
			}
		} else {
			return taskVoList;
		}

		return taskVoList;
	}

	public boolean isExistTask(DeviceVo deviceVo) {
		List<TaskHistoryWithDeviceVo> taskVoList = new ArrayList<>();
		String taskListPath = InspectPathUtilsExt.getUserDir() + "/device-config/task-device/" + deviceVo.getId();
		File taskListDir = new File(taskListPath);
		// Returns true once the device folder exists, even if it holds no package folders or none
		// that parse.
		if(taskListDir.exists()){
			return true;
		}
		return false;
	}
}
