/*
 * Copies task package data field by field between the domain object, the history entity and the
 * view object, with no shared state.
 */
package com.prirarix.pctool.inspect.util;

import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.inspect.domain.TaskPackage;
import com.prirarix.pctool.inspect.dto.TaskPackageHistoryVo;

import java.util.ArrayList;
import java.util.List;

public class EntityUtils {

	/**
	 * Id, name and type come from the package's taskPackageId, taskPackageName and
	 * taskPackageType. Counts, times, elapsed seconds and state are copied under the same names.
	 */
	public static TaskPackageHistory toEntiry(TaskPackage taskPackage) {
		TaskPackageHistory taskPackageHistory = new TaskPackageHistory();

		taskPackageHistory.setId(taskPackage.getTaskPackageId());
		taskPackageHistory.setTaskName(taskPackage.getTaskPackageName());
		taskPackageHistory.setTaskCount(taskPackage.getTaskCount());
		taskPackageHistory.setAbortedTaskCount(taskPackage
				.getAbortedTaskCount());
		taskPackageHistory.setType(taskPackage.getTaskPackageType());
		taskPackageHistory.setBeginTime(taskPackage.getBeginTime());
		taskPackageHistory.setEndTime(taskPackage.getEndTime());
		taskPackageHistory.setElapsedSeconds(taskPackage.getElapsedSeconds());
		taskPackageHistory.setState(taskPackage.getState());

		return taskPackageHistory;
	}

	/**
	 * Builds a new list with one fresh view object per entity, in input order, so an empty input
	 * gives an empty list. entiryList must not be null, because the loop iterates it directly.
	 */
	public static List<TaskPackageHistoryVo> toVo(
			List<TaskPackageHistory> entiryList) {

		List<TaskPackageHistoryVo> voList = new ArrayList<TaskPackageHistoryVo>();

		for (TaskPackageHistory taskPackageHistory : entiryList) {
			TaskPackageHistoryVo taskPackageHistoryVo = new TaskPackageHistoryVo();

			taskPackageHistoryVo.setId(taskPackageHistory.getId());
			taskPackageHistoryVo.setTaskName(taskPackageHistory.getTaskName());
			taskPackageHistoryVo.setTaskCount(taskPackageHistory.getTaskCount());
			taskPackageHistoryVo.setAbortedTaskCount(taskPackageHistory
					.getAbortedTaskCount());
			taskPackageHistoryVo.setType(taskPackageHistory.getType());
			taskPackageHistoryVo.setBeginTime(taskPackageHistory.getBeginTime());
			taskPackageHistoryVo.setEndTime(taskPackageHistory.getEndTime());
			taskPackageHistoryVo.setElapsedSeconds(taskPackageHistory
					.getElapsedSeconds());
			taskPackageHistoryVo.setState(taskPackageHistory.getState());

			voList.add(taskPackageHistoryVo);
		}

		return voList;

	}
}
