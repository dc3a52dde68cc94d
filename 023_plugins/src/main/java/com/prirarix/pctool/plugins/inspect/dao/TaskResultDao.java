/*
 * Reads and writes task result rows in INSPECT_TASK_RESULT through BeetlSQL lambda queries and raw
 * SQL whose values are bound as named #key# parameters. Rows are selected by customer name, by one
 * or several task package IDs, or by device IP, name or serial number, which map back to package
 * IDs. A paged search combines the package, end-state and keyword filters with a chosen sort.
 * Counts can be per package or per end state. Single rows are updated by the pair of task package
 * ID and task ID, and deletes remove every row of one package.
 */
package com.prirarix.pctool.plugins.inspect.dao;

import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.engine.PageQuery;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 任务单项结果数据库操作
 */
@Creatable
public class TaskResultDao extends BaseDao<TaskResult> {
    /**
     * 根据客户名称模糊搜索
     * @param customerName 客户名称
     * @return 结果
     */
    public List<TaskResult> listCustomerName(String customerName) {
        // A null, empty or whitespace-only name applies no filter and returns every row.
        if (StringUtils.isBlank(customerName)) {
            return createLambdaQuery().select();
        }
        // The name is wrapped in % on both sides for a contains match, so any % or _ in the input
        // also acts as a wildcard.
        return createLambdaQuery()
                .andLike(TaskResult::getCustomerName, "%" + customerName + "%")
                .select();
    }

    /**
     * 查询任务单结果详情
     * @param taskPackageId 任务包ID
     * @return 任务单项结果
     */
    public List<TaskResult> listTask(String taskPackageId) {
        // Sorted by task ID ascending, while the list overload below returns rows in no set order.
        return createLambdaQuery()
                .andEq(TaskResult::getTaskPackageId, taskPackageId)
                .asc(TaskResult::getTaskId)
                .select();
    }

    /**
     * 查询任务单项
     * @param taskPackageIds 任务包id
     * @return 任务项
     */
    public List<TaskResult> listTask(List<String> taskPackageIds) {
        return createLambdaQuery()
                .andIn(TaskResult::getTaskPackageId, taskPackageIds)
                .select();
    }

    /**
     * 按设备IP、设备名称或序列号查询所属的任务包ID
     * @param filterField 筛选字段
     * @param params 筛选值
     * @return 任务包ID
     */
    public List<String> listTaskPackageId(String filterField, List<String> params) {
        // Builds a placeholder list so values are bound, not pasted into SQL: params ["a","b"]
        // give "#p0#,#p1#," and {p0=a, p1=b}.
        StringBuilder paramBuilder = new StringBuilder();
        Map<String, Object> paramMap = new HashMap<>();
        int index = 0;
        for (String param : params) {
            // 以命名参数绑定筛选值
            String key = "p" + index++;
            paramBuilder
                    .append("#")
                    .append(key)
                    .append("#,");
            paramMap.put(key, param);
        }
        // Drops the trailing comma, turning "#p0#,#p1#," into "#p0#,#p1#".
        paramBuilder = new StringBuilder(CharSequenceUtil.sub(paramBuilder.toString(), 0, paramBuilder.length() - 1));
        String sql = "SELECT TASK_PACKAGE_ID FROM INSPECT_TASK_RESULT WHERE";
        // Picks the column from filterField, so a null filterField throws NullPointerException
        // here; an unknown value returns an empty list without querying.
        switch (filterField) {
            case "deviceIp":
                sql += " DEVICE_IP IN (" + paramBuilder + ")";
                break;
            case "deviceName":
                sql += " DEVICE_NAME IN (" + paramBuilder + ")";
                break;
            case "serialNumber":
                sql += " SERIAL_NUMBER IN (" + paramBuilder + ")";
                break;
            default:
                return Collections.emptyList();
        }
        // No DISTINCT is used, so a package ID comes back once per matching row and may repeat.
        return getSQLManager().execute(sql, String.class, paramMap);
    }

    /**
     * 分页，排序，搜索 设备信息
     * @param taskPackageId 任务包ID
     * @param taskEndState 任务结束状态
     * @param searchContent 搜索内容
     * @param pageNumber 页码
     * @param pageSize 一页多少
     * @param prop 排序字段
     * @param order 排序方向
     * @return 结果
     */
    public PageQuery<TaskResult> pageTaskResult(String taskPackageId, String taskEndState, String searchContent, long pageNumber, long pageSize, LambdaQuery.Property<TaskResult, ?> prop, String order) {
        // Every page is limited to one task package before any other filter applies.
        LambdaQuery<TaskResult> query = createLambdaQuery()
                .andEq(TaskResult::getTaskPackageId, taskPackageId);
        // 结果筛选
        if (taskEndState != null) {
            query.andEq(TaskResult::getTaskEndState, taskEndState);
        }
        // 搜索
        if (!StringUtils.isBlank(searchContent)) {
            String likeString = "%" + searchContent + "%";
            // The keyword ORs are built as one nested condition, then ANDed, giving package = ?
            // AND (name LIKE ? OR ...), so a match cannot pull in rows from other packages.
            LambdaQuery<TaskResult> orQuery = query.condition()
                    .orLike(TaskResult::getDeviceName, likeString)
                    .orLike(TaskResult::getDeviceModel, likeString)
                    .orLike(TaskResult::getSoftwareVersion, likeString)
                    .orLike(TaskResult::getHardwareVersion, likeString)
                    .orLike(TaskResult::getSerialNumber, likeString)
                    .orLike(TaskResult::getTaskEndState, likeString)
                    .orLike(TaskResult::getDeviceIp, likeString)
                    .orLike(TaskResult::getDeviceRegion, likeString)
                    .orLike(TaskResult::getDeviceType, likeString)
                    .orLike(TaskResult::getRuleResultScore, likeString);
            query.and(orQuery);
        }
        // 排序
        if (!StringUtils.isBlank(order)) {
            // Only the exact value "desc" sorts descending, any other non-blank value sorts
            // ascending, and a blank order ignores prop.
            if ("desc".equals(order)) {
                query.desc(prop);
            } else {
                query.asc(prop);
            }
        }
        // Task ID is added after the chosen sort as a tiebreaker, so rows with equal sort values
        // keep a fixed order across pages.
        query.asc(TaskResult::getTaskId);
        // 查询
        return query.page(pageNumber, pageSize);
    }

    /**
     * 批量插入
     * @param tasks 任务
     * @return 是否插入成功
     */
    public boolean saveBatch(List<TaskResult> tasks) {
        // Returns true whenever insertBatch returns, whatever the number of rows inserted.
        insertBatch(tasks);
        return true;
    }

    /**
     * 根据任务包ID删除
     * @param taskPackageId 任务包ID
     * @return 是否删除成功
     */
    public boolean deleteByPackageId(String taskPackageId) {
        // True only when at least one row of the package was deleted.
        return getSQLManager().lambdaQuery(getTargetEntity())
                .andEq(TaskResult::getTaskPackageId, taskPackageId)
                .delete() > 0;
    }

    /**
     * Updates the row matching both package ID and task ID, writing only the non-null fields of
     * result, and is true when at least one row changed.
     */
    public boolean update(TaskResult result) {
        return getSQLManager().lambdaQuery(getTargetEntity())
                .andEq(TaskResult::getTaskPackageId, result.getTaskPackageId())
                .andEq(TaskResult::getTaskId, result.getTaskId())
                .updateSelective(result) > 0;
    }

    /**
     * 更新任务上传状态
     * @param taskResult 上传成功的任务结果
     * @param uploadState 上传状态
     * @return 更新的结果
     */
    public boolean updateUploadState(TaskResult taskResult, int uploadState) {
        // The state is set on the caller's object first, so it keeps the new value even when no
        // row matches.
        taskResult.setUploadState(uploadState);
        return getSQLManager().lambdaQuery(getTargetEntity())
                .andEq(TaskResult::getTaskPackageId, taskResult.getTaskPackageId())
                .andEq(TaskResult::getTaskId, taskResult.getTaskId())
                .updateSelective(taskResult) > 0;
    }

    /**
     * 返回结果数量
     * @param taskPackageId 任务包
     * @param taskEndState 结束状态
     * @return 结果数量
     */
    public int countTasks(String taskPackageId, String taskEndState) {
        LambdaQuery<TaskResult> query = createLambdaQuery()
                .andEq(TaskResult::getTaskPackageId, taskPackageId);
        // 结果筛选
        if (taskEndState != null) {
            query.andEq(TaskResult::getTaskEndState, taskEndState);
        }
        // The count comes back as a long and is narrowed to int.
        return (int) query.count();
    }

    /**
     * 根据任务包查询各状态的任务数量
     * @param taskPackageId 任务包ID
     * @return 各状态数量及总数
     */
    public Map<String, Integer> countTasks(String taskPackageId) {
        // Result columns are read back under camel-case keys (taskEndState, tick), one map per end
        // state.
        List<Map> list = getSQLManager()
                .execute("SELECT TASK_END_STATE, count(1) AS TICK FROM PUBLIC.INSPECT_TASK_RESULT WHERE TASK_PACKAGE_ID = #id# GROUP BY TASK_END_STATE",
                        Map.class,
                        Collections.singletonMap("id", taskPackageId));
        // With no rows the map is empty and has no "total" key, unlike any non-empty result.
        if (list.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Integer> result = new HashMap<>();
        int count = 0;
        for (Map map : list) {
            Object endState = map.get("taskEndState");
            // Rows with a null state are skipped and not counted: A=3, B=2, null=1 give {A=3, B=2,
            // total=5}.
            if (endState == null) {
                continue;
            }
            int tick = ((Number) map.get("tick")).intValue();
            count += tick;
            result.put(endState.toString(), tick);
        }
        result.put("total", count);
        return result;
    }

    /**
     * Looks up the import log path by row ID, returning null for a blank ID or no match and the
     * first value if several rows match.
     */
    public String getImportLogPath(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        List<String> list = getSQLManager()
                .execute("SELECT IMPORT_LOG_PATH FROM PUBLIC.INSPECT_TASK_RESULT WHERE ID = #id#",
                        String.class,
                        Collections.singletonMap("id", id));
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }
}
