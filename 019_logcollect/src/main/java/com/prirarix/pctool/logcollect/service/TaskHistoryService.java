/*
 * Reads the per-device task history that LogCollectService writes under
 * log-collect/task-device/<deviceId>, in which each subfolder is one task package holding
 * task/task-result.xml. getTaskList parses each package's result into a display row with a
 * formatted creation date, and isExistTask only tests whether the device folder is there.
 */
package com.prirarix.pctool.logcollect.service;

import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.logcollect.misc.TaskResult;
import com.prirarix.pctool.logcollect.vo.TaskHistoryWithDeviceVo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;
import javax.xml.bind.JAXBException;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class TaskHistoryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskHistoryService.class);

    /**
     * 按照设备维度管理的（设备ID）、属于它的所有采集任务文件，进行封装
     */
    public List<TaskHistoryWithDeviceVo> getTaskList(DeviceVo deviceVo) {
        // Returns an empty list, never null, when the device has no folder.
        List<TaskHistoryWithDeviceVo> taskVoList = new ArrayList<>();
        //根据设备id读取其所有的文件信息
        String taskListPath = InspectPathUtilsExt.getUserDir() + "/log-collect/task-device/" + deviceVo.getId();
        File taskListDir = new File(taskListPath);
        if (taskListDir.exists()) {
            //获取文件夹内所有的文件
            File[] tasks = taskListDir.listFiles();
            // Row ids start at 1 and follow the order listFiles returns, and are only used up by
            // results that parse, so rows stay numbered 1..n.
            int id = 1;
            for (File task : tasks) {
                //读取文件夹下的task文件夹中的任务结果文件，对其内容进行解析、封装
                File taskResultFile = new File(task + "/task/task-result.xml");
                TaskResult taskResult;
                try {
                    taskResult = TaskResult.fromXmlFile(taskResultFile);
                    TaskHistoryWithDeviceVo taskVo = new TaskHistoryWithDeviceVo();
                    taskVo.setId(id++);
                    //时间戳转时间
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String date = simpleDateFormat.format(taskResult.getTaskCreatedDate());
                    taskVo.setCreatedDate(date);
                    taskVo.setAbortReason(taskResult.getTaskAbortReason());
                    taskVo.setState(taskResult.getTaskEndState());
                    taskVo.setTaskResult(taskResult);
                    taskVoList.add(taskVo);
                } catch (JAXBException e) {
                    LOGGER.error("", e);
                }
            }
            return taskVoList;
        }
        return taskVoList;
    }


    public boolean isExistTask(DeviceVo deviceVo) {
        List<TaskHistoryWithDeviceVo> taskList = new ArrayList<>();
        //根据设备id判断其任务目录是否存在
        String taskListPath = InspectPathUtilsExt.getUserDir() + "/log-collect/task-device/" + deviceVo.getId();
        File taskListDir = new File(taskListPath);
        // True as soon as the device folder exists, even when it holds no package folders.
        if (taskListDir.exists()) {
            return true;
        }
        return false;
    }
}
