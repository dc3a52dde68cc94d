/*
 * Records one statistics row per finished batch-config task in a local table, and later uploads
 * the rows not yet sent to the cloud service. insertByTask handles inspection tasks (taskType 0)
 * from a BaseTask, and insertByOpeningTask handles opening tasks (taskType 1) from a config-file
 * row. Both store uploaded=false. uploadTaskStats selects every row with uploaded=false, posts
 * them in chunks of up to 1000, and marks each chunk uploaded only after its post succeeds.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.json.JSONUtil;

import com.google.common.collect.Lists;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dao.BatchConfigTaskStatDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.dto.BatchConfigTaskInfoDto;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningConfigFile;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskStat;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.batchconfig.misc.TaskBundle;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量配置-任务数据采集
 */
@Creatable
@Singleton
public class BatchConfigTaskStatService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigTaskStatService.class);
    @Inject
    private BatchConfigTaskStatDao batchConfigTaskStatDao;

    /**
     * 配置巡检任务执行结束后入库
     *
     * @param task 任务实例
     */
    public void insertByTask(BaseTask<?, BatchConfigTaskInfoDto> task) {
        // The task info carries both the device fields and the bundle that holds the task name and
        // user.
        BatchConfigTaskInfoDto info = task.getInfo();
        TaskBundle taskBundle = info.getTaskBundle();

        BaseTask.State state = task.getState();
        BatchConfigTaskStat stat = new BatchConfigTaskStat();
        stat.setTaskType(0);
        stat.setTaskName(taskBundle.getName());
        stat.setConfigId(info.getId());
        stat.setIndex(info.getIndex());
        stat.setConfigTime(info.getCreatedTime());
        // The state is stored as its display text, the same column that opening tasks fill from
        // the row's taskState.
        stat.setTaskState(state.getText());

        stat.setDeviceName(info.getDeviceName());
        stat.setDeviceIp(info.getDeviceIp());
        stat.setDeviceModel(info.getDeviceModel());
        stat.setDeviceSerialNumber(info.getDeviceSerialNumber());

        // An exception reason is recorded only for aborted tasks that carry an exception.
        if (state == BaseTask.State.ABORTED && task.getException() != null) {
            stat.setExceptionReason(task.getException().getMessage());
        }

        // The user comes from the bundle, whereas opening tasks take the currently logged-in user.
        stat.setUserId(taskBundle.getUserId());
        stat.setUserName(taskBundle.getUserName());
        stat.setUserType(taskBundle.getUserType().getText());

        stat.setUploaded(false);
        stat.setDeleted(false);
        batchConfigTaskStatDao.insert(stat);
    }

    /**
     * 配置开局任务执行结束后入库
     */
    public void insertByOpeningTask(BatchConfigOpeningConfigFile configFile, String taskName) {
        // A null row records nothing and raises no error.
        if (Objects.isNull(configFile)) {
            return;
        }
        BatchConfigTaskStat stat = new BatchConfigTaskStat();
        stat.setTaskType(1);
        stat.setTaskName(taskName);
        // configId holds the task id here, while insertByTask stores the task info's own id.
        stat.setConfigId(configFile.getTaskId());
        stat.setIndex(configFile.getIndex());
        stat.setConfigTime(configFile.getCreateTime());
        stat.setTaskState(configFile.getTaskState());

        stat.setDeviceName(configFile.getDeviceName());
        stat.setDeviceIp(configFile.getDeviceIp());
        stat.setDeviceModel(configFile.getDeviceModel());
        stat.setDeviceSerialNumber(configFile.getDeviceSerialNumber());
        stat.setExceptionReason(configFile.getExceptionReason());

        // The user is read at insert time from the current login.
        stat.setUserId(UserUtils.getUserId());
        stat.setUserName(UserUtils.getUserName());
        stat.setUserType(UserUtils.getUserType().getText());

        stat.setUploaded(false);
        stat.setDeleted(false);
        batchConfigTaskStatDao.insert(stat);
    }

    /**
     * synchronized stops two calls on this singleton from selecting and posting the same unsent
     * rows at the same time.
     */
    public synchronized void uploadTaskStats() {
        try {
            List<BatchConfigTaskStat> stats = batchConfigTaskStatDao
                    .createLambdaQuery()
                    .andEq(BatchConfigTaskStat::getUploaded, false)
                    .select();
            if (CollUtil.isEmpty(stats)) {
                return;
            }
            // For example, 2500 unsent rows become chunks of 1000, 1000 and 500, each sent as one
            // request.
            List<List<BatchConfigTaskStat>> recordsPartition = Lists.partition(stats, 1000);
            for (List<BatchConfigTaskStat> statList : recordsPartition) {
                // upload throws on failure, so that chunk is not marked and the loop stops. Chunks
                // already sent stay marked, and the rest stay unsent for the next call.
                upload(statList);
                updateUploadFlag(statList);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers never see an exception from this
            // method.
            LOGGER.error(BatchConfigNLSMessage.batch_config_local_buried_point_upload_failed, e);
        }
    }

    /**
     * The chunk is serialized to a JSON array and sent as the single form field "data".
     */
    public void upload(List<BatchConfigTaskStat> statList) throws IOException {
        String json = JSONUtil.toJsonStr(statList);
        HttpUtils.Response<String> response = PctoolCloudHttpUtils.postFormFast(
                Constants.BASE_URL + "/anno/api/pctool/batch-config/save-stats",
                Collections.singletonMap("data", json));
        // Success needs HTTP 200 and a body that parses as true. parseBoolean ignores case, and
        // any other body, including null, counts as failure.
        if (response.getStatusCode() != 200 || !Boolean.parseBoolean(response.getBody())) {
            throw new BusinessException(BatchConfigNLSMessage.batch_config_local_buried_point_upload_failed);
        }
    }

    private void updateUploadFlag(List<BatchConfigTaskStat> upgradeRecords) {
        BatchConfigTaskStat stat = new BatchConfigTaskStat();
        stat.setUploaded(true);
        List<String> ids = upgradeRecords.stream().map(BatchConfigTaskStat::getId).collect(Collectors.toList());
        // Only the uploaded column is set on the template, so updateSelective flips that flag for
        // exactly the ids just sent.
        batchConfigTaskStatDao.createLambdaQuery()
                .andIn(BatchConfigTaskStat::getId, ids)
                .updateSelective(stat);
    }
}
