/*
 * Moves legacy device-config task history into the batch-config tables and folder layout.
 * checkAndCompatible loads the history rows, then opens one transaction. Inside it, the bundle and
 * task rows are copied into the new tables, each user's old workspace folder is rearranged, and
 * the legacy rows are deleted before commit. Any exception is logged and the database work is
 * rolled back.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.service;

import cn.hutool.core.io.FileUtil;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.login.dao.UserDao;
import com.prirarix.pctool.login.entity.BaseUser;
import com.prirarix.pctool.plugins.toolkit.batchconfig.constants.BatchConfigConstants;
import com.prirarix.pctool.plugins.toolkit.batchconfig.i18n.BatchConfigNLSMessage;
import com.prirarix.pctool.plugins.toolkit.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.toolkit.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.toolkit.entity.enums.TaskPackageType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.beetl.sql.core.DSTransactionManager;
import org.beetl.sql.core.SQLManager;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class BatchConfigOldDataCompatibleService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchConfigOldDataCompatibleService.class);

    @Inject
    private UserDao userDao;
    @Inject
    private TaskPackageHistoryDao taskPackageHistoryDao;

    /**
     * Builds the legacy per-user path under ./workspace/<userId>/device-config/task-package.
     */
    private static File getOldPackageDir(String userId, String taskPackageId) {
        File userDir = new File("./workspace", userId);
        return new File(userDir, "/device-config/task-package/" + taskPackageId);
    }

    /**
     * Returns quietly when there is nothing to migrate. On failure it logs and rolls back instead
     * of rethrowing, so callers never see the exception.
     */
    public void checkAndCompatible() {
        try {
            // Only history rows of the two device-config types, queried with the current user's
            // id, are migrated.
            List<TaskPackageHistory> histories = taskPackageHistoryDao.selectAll(UserUtils.getId(), TaskPackageType.DEVICE_CONFIG, TaskPackageType.DEVICE_CONFIG_SCHEDULED);
            if (histories.isEmpty()) {
                return;
            }
            // History rows hold the internal user id; the distinct set is resolved to login user
            // ids, which name the workspace folders.
            Set<String> userIds = histories.stream().map(TaskPackageHistory::getUserId).collect(Collectors.toSet());
            // Users missing from the query are absent from the map, and their histories are
            // skipped later.
            Map<String, String> userMap = userDao.createLambdaQuery()
                    .andIn(BaseUser::getId, userIds)
                    .select()
                    .stream()
                    .collect(Collectors.toMap(BaseUser::getId, BaseUser::getUserId));
            // These history ids serve both as bundleIds for the task copy and as the delete scope
            // at the end.
            List<String> ids = histories.stream().map(TaskPackageHistory::getId).collect(Collectors.toList());
            // The copy must run before the deletes; both sit in this one transaction so a failure
            // leaves the old rows in place.
            DSTransactionManager.start();
            SQLManager sqlManager = taskPackageHistoryDao.getSQLManager();
            // 把主数据刷新到新表
            sqlManager.executeUpdate(BACKUP_MAIN_TABLE, Collections.emptyMap());
            // 把任务数据刷新到新表
            sqlManager.executeUpdate(BACKUP_TASK_TABLE, Collections.singletonMap("bundleIds", ids));

            // Only task folders whose name is all digits, such as "12" (not "logs"), are treated
            // as device folders.
            Pattern regNumber = Pattern.compile("^\\d+$");

            for (TaskPackageHistory history : histories) {
                String historyId = history.getId();
                String userId = userMap.get(history.getUserId());
                // Without a resolved login id there is no folder to migrate, so the history is
                // left untouched on disk.
                if (userId == null) {
                    continue;
                }
                // 将工作目录的内容移到新目录下
                File oldPackageDir = getOldPackageDir(userId, "");
                File batchConfigDir = BatchConfigConstants.getBatchConfigDirFile(userId);
                if (oldPackageDir.exists()) {
                    // Moves with overwrite on. Later histories of the same user find the folder
                    // already gone, which is why it is guarded by exists().
                    FileUtil.moveContent(oldPackageDir, batchConfigDir, true);
                }
                // 将历史目录中的 command.txt 内容复制到所有设备目录中
                File newPackageDir = new File(batchConfigDir, historyId);
                // A single command.txt per bundle is fanned out into each device folder and then
                // deleted.
                File commandFile = new File(newPackageDir, "command.txt");
                File taskParentDir = new File(newPackageDir, "tasks");
                if (commandFile.exists()) {
                    String command = CrtUtils.readAll(commandFile);
                    File[] taskDirs = taskParentDir.listFiles();

                    // listFiles returns null when tasks is missing or not a directory; an empty
                    // array keeps the loop safe.
                    taskDirs = taskDirs == null ? new File[0] : taskDirs;
                    for (File taskDir : taskDirs) {
                        // 复制 command.txt 内容到设备目录下
                        if (regNumber.matcher(taskDir.getName()).matches()) {
                            FileUtil.writeString(command, new File(taskDir, "command.txt"), StandardCharsets.UTF_8);
                            // 之前的任务执行输出固定文件为 collect.bin，需要改为 collect.txt
                            File collect = new File(taskDir, "collect.bin");
                            if (collect.exists()) {
                                // Renames the output file, overwriting any collect.txt already
                                // there.
                                FileUtil.move(collect, new File(taskDir, "collect.txt"), true);
                            }
                        }
                    }
                    FileUtil.del(commandFile);
                }
                // 删除旧目录
                FileUtil.del(oldPackageDir);
            }
            // 删除旧数据
            taskPackageHistoryDao.createLambdaQuery()
                    .andIn(TaskPackageHistory::getId, ids)
                    .delete();
            // Legacy task results go last, after their content has been copied into
            // BATCH_CONFIG_TASK.
            sqlManager.executeUpdate(DELETE_OLD_TASK_DATA, Collections.singletonMap("bundleIds", ids));
            DSTransactionManager.commit();
        } catch (Exception e) {
            LOGGER.error(BatchConfigNLSMessage.batch_config_compatibility_data_failed, e);
            try {
                // Rollback covers only the SQL statements; files moved or deleted before the
                // failure stay as they are.
                DSTransactionManager.rollback();
            } catch (SQLException ex) {
                LOGGER.error(BatchConfigNLSMessage.batch_config_rollback_failed, ex);
            }
        }
    }

    /**
     * Copies legacy task results into BATCH_CONFIG_TASK. The localized end-state text becomes a
     * state code: the cancelled message gives CANCELED, and any unmatched text falls back to
     * COMPLETED. #join(bundleIds)# expands the id list into the IN clause. REPLACE means a rerun
     * overwrites rows with the same key rather than duplicating them.
     */
    private final String BACKUP_TASK_TABLE = "REPLACE INTO BATCH_CONFIG_TASK(\n" +
            "ID,BUNDLE_ID,IDX,DEVICE_ID,DEVICE_NAME,DEVICE_MODEL,DEVICE_IP,DEVICE_SERIAL_NUMBER,ERROR_MSG,STATE,CREATED_BY,CREATED_TIME,DELETED\n" +
            ") \n" +
            "(SELECT \n" +
            "ID,TASK_PACKAGE_ID,TASK_ID,DEVICE_ID,DEVICE_NAME,DEVICE_MODEL,DEVICE_IP,SERIAL_NUMBER,TASK_ABORT_REASON,\n" +
            "(CASE WHEN TASK_END_STATE = '" + BatchConfigNLSMessage.batch_config_abnormal_termination + "' THEN 'ABORTED' WHEN TASK_END_STATE = '" + BatchConfigNLSMessage.batch_config_completed_successfully + "' THEN 'COMPLETED' WHEN TASK_END_STATE = '" + BatchConfigNLSMessage.batch_config_cancelled + "' THEN 'CANCELED' ELSE 'COMPLETED' END),\n" +
            "USER_ID,TASK_CREATED_DATE, FALSE \n" +
            "FROM INSPECT_TASK_RESULT ITR WHERE ITR.TASK_PACKAGE_ID IN (#join(bundleIds)#)\n" +
            ")";
    /**
     * Uses the same bundleIds list as the task copy, so it removes exactly the rows that were just
     * copied.
     */
    private final String DELETE_OLD_TASK_DATA = "DELETE FROM INSPECT_TASK_RESULT WHERE TASK_PACKAGE_ID IN (#join(bundleIds)#)";

    /**
     * Copies every non-deleted device-config history row, not just the current user's, into
     * BATCH_CONFIG_TASK_BUNDLE. DEVICE_CONFIG maps to DEFAULT and any other type to SCHEDULED.
     * TIMING becomes CANCEL. Auto-save and timestamps are off, with a 1-second command interval.
     * CREATED_BY is looked up from USER_INFO.
     */
    private final String BACKUP_MAIN_TABLE = "REPLACE INTO BATCH_CONFIG_TASK_BUNDLE (\n" +
            "\tID,\n" +
            "\tTASK_NAME,\n" +
            "\tCUSTOMER_ID,\n" +
            "\tCUSTOMER_NAME,\n" +
            "\tGROUP_ID,\n" +
            "\tGROUP_NAME,\n" +
            "\tDEVICE_COUNT,\n" +
            "\tDEVICE_FAILED_COUNT,\n" +
            "\tELAPSED_SECONDS,\n" +
            "\tBEGIN_TIME,\n" +
            "\tEND_TIME,\n" +
            "\tAUTO_SAVE,\n" +
            "\tENABLE_TIMESTAMP,\n" +
            "\tCOMMAND_EXECUTE_INTERVAL_SECONDS,\n" +
            "\t\"TYPE\",\n" +
            "\tSTATE,\n" +
            "\tCREATED_BY,\n" +
            "\tCREATED_TIME,\n" +
            "\tDELETED) (\n" +
            "SELECT\n" +
            "\tTPH.ID,\n" +
            "\tTPH.TASK_NAME,\n" +
            "\tTPH.CUSTOMER_ID,\n" +
            "\tTPH.CUSTOMER_NAME,\n" +
            "\tTPH.GROUP_ID,\n" +
            "\tTPH.GROUP_NAME,\n" +
            "\tTPH.TASK_COUNT,\n" +
            "\tTPH.ABORTED_TASK_COUNT,\n" +
            "\tTPH.ELAPSED_SECONDS,\n" +
            "\tTPH.BEGIN_TIME,\n" +
            "\tTPH.END_TIME,\n" +
            "\tfalse,\n" +
            "\tfalse,\n" +
            "\t1,\n" +
            "\t(CASE WHEN TPH.\"TYPE\" = 'DEVICE_CONFIG' THEN 'DEFAULT' ELSE 'SCHEDULED' END),\n" +
            "\t(CASE WHEN TPH.STATE = 'TIMING' THEN 'CANCEL' ELSE TPH.STATE END),\n" +
            "\t(SELECT USER_INFO.USER_ID FROM USER_INFO WHERE USER_INFO.ID = TPH.USER_ID),\n" +
            "\tTPH.CREATE_TIME,\n" +
            "\tfalse\n" +
            "FROM\n" +
            "\tTASK_PACKAGE_HISTORY TPH\n" +
            "WHERE\n" +
            "\tTPH.\"TYPE\" IN ('DEVICE_CONFIG', 'DEVICE_CONFIG_SCHEDULED') AND TPH.IS_DELETED = 0)";
}
