package com.prirarix.pctool.basic.service;

import com.prirarix.pctool.basic.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 任务包历史（巡检、日志收集、配置收集、医疗等任务），按登录用户存取
 */
@Creatable
public class TaskPackageHistoryService {

    @Inject
    private TaskPackageHistoryDao taskPackageHistoryDao;

    @Inject
    private UserService userService;

    /**
     * 记录归登录用户；id 已存在时更新，否则新增
     */
    public boolean saveOrUpdate(TaskPackageHistory history) {
        history.setUserId(userService.getLoginUserOrDefault().getId());
        if (taskPackageHistoryDao.selectByPrimaryKey(history.getId()) == null) {
            return taskPackageHistoryDao.insert(history);
        }
        return taskPackageHistoryDao.updateByPrimaryKey(history);
    }

    public List<TaskPackageHistory> selectAllWithLoginUser(TaskPackageType[] types) {
        return taskPackageHistoryDao.selectAll(userService.getLoginUserOrDefault().getId(), types);
    }

    public boolean updateNameByPrimaryKey(String id, String taskName) {
        return taskPackageHistoryDao.updateNameByPrimaryKey(id, taskName);
    }

    public boolean deleteByPrimaryKey(String id) {
        return taskPackageHistoryDao.deleteByPrimaryKey(id);
    }

    /**
     * 删除任务包记录及其任务包目录
     */
    public boolean clearTask(String id) {
        boolean result = taskPackageHistoryDao.deleteByPrimaryKey(id);
        FileUtils.deleteQuietly(new File(InspectPathUtilsExt.getTaskPackagesDir(), id));
        return result;
    }

    public void clearTaskByIdList(List<String> idList) {
        for (String id : idList) {
            clearTask(id);
        }
    }
}
