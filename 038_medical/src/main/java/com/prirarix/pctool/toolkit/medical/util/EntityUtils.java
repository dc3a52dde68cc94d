/*
 * Converts task package data between three shapes: toEntiry copies a domain TaskPackage into a
 * TaskPackageHistory record, and toVo turns a list of such records into TaskPackageHistoryVo rows
 * backed by JavaFX properties. Both are static, field-by-field copies that keep no state between
 * calls.
 */
package com.prirarix.pctool.toolkit.medical.util;

import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.toolkit.medical.domain.TaskPackage;
import com.prirarix.pctool.toolkit.medical.vo.TaskPackageHistoryVo;

import java.util.ArrayList;
import java.util.List;

public class EntityUtils {
	/**
	 * Copies id, name, counts, type, timing and state one to one; the package id becomes the
	 * record id, so every record made from the same package carries the same id.
	 */
	public static TaskPackageHistory toEntiry(TaskPackage taskPackage) {
		TaskPackageHistory taskPackageHistory = new TaskPackageHistory();
		taskPackageHistory.setId(taskPackage.getTaskPackageId());
		taskPackageHistory.setTaskName(taskPackage.getTaskPackageName());
		taskPackageHistory.setTaskCount(taskPackage.getTaskCount());
		taskPackageHistory.setAbortedTaskCount(taskPackage.getAbortedTaskCount());
		taskPackageHistory.setType(taskPackage.getTaskPackageType());
		taskPackageHistory.setBeginTime(taskPackage.getBeginTime());
		taskPackageHistory.setEndTime(taskPackage.getEndTime());
		taskPackageHistory.setElapsedSeconds(taskPackage.getElapsedSeconds());
		taskPackageHistory.setState(taskPackage.getState());
		return taskPackageHistory;
	}

	/**
	 * Builds a new list in the input's order, with one view object per record, so an empty input
	 * gives an empty list; the view's checkbox, progress and progress text keep their initial
	 * values.
	 */
	public static List<TaskPackageHistoryVo> toVo(List<TaskPackageHistory> entiryList) {
		List<TaskPackageHistoryVo> voList = new ArrayList<TaskPackageHistoryVo>();
		for (TaskPackageHistory taskPackageHistory : entiryList) {
			TaskPackageHistoryVo taskPackageHistoryVo = new TaskPackageHistoryVo();
			taskPackageHistoryVo.setId(taskPackageHistory.getId());
			taskPackageHistoryVo.setTaskName(taskPackageHistory.getTaskName());
			taskPackageHistoryVo.setTaskCount(taskPackageHistory.getTaskCount());
			taskPackageHistoryVo.setAbortedTaskCount(taskPackageHistory.getAbortedTaskCount());
			taskPackageHistoryVo.setBeginTime(taskPackageHistory.getBeginTime());
			taskPackageHistoryVo.setEndTime(taskPackageHistory.getEndTime());
			taskPackageHistoryVo.setElapsedSeconds(taskPackageHistory.getElapsedSeconds());
			taskPackageHistoryVo.setState(taskPackageHistory.getState());
			voList.add(taskPackageHistoryVo);
		}
		return voList;
	}

}
