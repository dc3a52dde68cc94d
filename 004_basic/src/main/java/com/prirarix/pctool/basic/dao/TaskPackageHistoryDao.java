/*
 * Reads and writes rows of the task_package_history table through Commons DbUtils, building a new
 * QueryRunner over the injected DataSource in every method. Writes store the record's type and
 * state as enum names and bind every value as a statement parameter. Reads map columns onto
 * TaskPackageHistory beans through a GenerousBeanProcessor, which matches snake_case columns such
 * as task_name to properties such as taskName. Every method catches any exception, logs it, and
 * reports failure as false, null or an empty list, so a caller cannot tell a database error from a
 * missing row.
 */
package com.prirarix.pctool.basic.dao;

import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creatable lets the Eclipse 4 injector build this class on demand; the DataSource field must be
 * injected before any method runs, since each method hands it straight to a new QueryRunner.
 */
@Creatable
public class TaskPackageHistoryDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskPackageHistoryDao.class);

    @Inject
    private DataSource datasource;


    /**
     * Returns true only when exactly one row was affected. The parameter array is built inside the
     * try, so a null record, type or state raises a NullPointerException that is logged and turned
     * into false rather than thrown.
     */
    public boolean insert(TaskPackageHistory record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "insert into task_package_history(" +
                "id," +
                "task_name, " +
                "task_count, " +
                "aborted_task_count, " +
                "type, " +
                "begin_time," +
                "end_time, " +
                "elapsed_seconds, " +
                "user_id, " +
                "state )" +
                "values(?, ?, ?, ?, ?, ?, ?, ?, ?,?)";

        try {
            Object[] params = {record.getId(),
                    record.getTaskName(),
                    record.getTaskCount(),
                    record.getAbortedTaskCount(),
                    record.getType().name(),
                    record.getBeginTime(),
                    record.getEndTime(),
                    record.getElapsedSeconds(),
                    record.getUserId(),
                    record.getState().name()};

            int i = queryRunner.update(sql, params);
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("inert taskPackageHistory failed", e);
            return false;
        }
    }

    /**
     * Sends all records as one JDBC batch and returns true whenever no exception occurs; the
     * per-row counts that batch returns are not checked. A null list, or any record with a null
     * type or state, fails while the parameters are built, before anything is sent, and yields
     * false.
     */
    public boolean batchInsert(List<TaskPackageHistory> records) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Here user_id comes before elapsed_seconds, the reverse of insert; the parameter array
        // below uses the same order, so the two lists must be changed together.
        String sql = "insert into task_package_history(" +
                "id," +
                "task_name, " +
                "task_count, " +
                "aborted_task_count, " +
                "type, " +
                "begin_time," +
                "end_time, " +
                "user_id, " +
                "elapsed_seconds, " +
                "state )" +
                "values(?, ?, ?, ?, ?, ?, ?, ?, ?,?)";

        try {

            List<Object[]> paramsList = new ArrayList<Object[]>();
            for (TaskPackageHistory record : records) {
                Object[] params = {record.getId(),
                        record.getTaskName(),
                        record.getTaskCount(),
                        record.getAbortedTaskCount(),
                        record.getType().name(),
                        record.getBeginTime(),
                        record.getEndTime(),
                        record.getUserId(),
                        record.getElapsedSeconds(),
                        record.getState().name()};
                paramsList.add(params);
            }
            // The sized toArray call gives the Object[][] that batch expects, one inner array of
            // ten values per record.
            queryRunner.batch(sql, paramsList.toArray(new Object[records.size()][]));
            return true;
        } catch (Exception e) {
            LOGGER.error("batch insert TaskPackageHistory failed", e);
            return false;
        }
    }

    /**
     * Only exactly one affected row counts as success, so an unknown id returns false just as a
     * failed delete does.
     */
    public boolean deleteByPrimaryKey(String id) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "delete from task_package_history where id=?";

        try {
            Object[] params = {id};
            int i = queryRunner.update(sql, params);
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("delete taskPackageHistory failed", e);
            return false;
        }
    }

    /**
     * Overwrites every column except id with the record's values, so fields left null in the
     * record become null in the row. user_id is not in the SET list and keeps its stored value.
     */
    public boolean updateByPrimaryKey(TaskPackageHistory record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "update task_package_history set " +
                "task_name=?, " +
                "task_count=?, " +
                "aborted_task_count=?, " +
                "type=?, " +
                "begin_time=?," +
                "end_time=?, " +
                "elapsed_seconds=?, " +
                "state=? " +
                "WHERE id=?";

        try {
            Object[] params = {
                    record.getTaskName(),
                    record.getTaskCount(),
                    record.getAbortedTaskCount(),
                    record.getType().name(),
                    record.getBeginTime(),
                    record.getEndTime(),
                    record.getElapsedSeconds(),
                    record.getState().name(),
                    record.getId()};

            int i = queryRunner.update(sql, params);
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("update taskPackageHistory failed", e);
            return false;
        }
    }

    /**
     * Changes only task_name; the name is bound first and the id second, matching the order of the
     * SET and WHERE placeholders.
     */
    public boolean updateNameByPrimaryKey(String taskPackgeId, String taskPackageName) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "update task_package_history set task_name=? WHERE id=?";
        try {
            Object[] params = {taskPackageName, taskPackgeId};
            int i = queryRunner.update(sql, params);
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("更新任务包名称失败", e);
            return false;
        }
    }

    /**
     * BeanHandler maps only the first row and yields null when none matches, so null means either
     * no such id or a logged query failure.
     */
    public TaskPackageHistory selectByPrimaryKey(String id) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from task_package_history where id=?";
        BeanHandler<TaskPackageHistory> handler = new BeanHandler<TaskPackageHistory>(TaskPackageHistory.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));

        Object[] params = {id};
        try {
            return queryRunner.query(sql, handler, params);

        } catch (Exception e) {
            LOGGER.error("select taskPackageHistory failed", e);
            return null;
        }
    }

    /**
     * Orders rows by the id column, highest first. If the query fails, the empty list created
     * beforehand is returned, so callers get an empty list rather than null.
     */
    public List<TaskPackageHistory> selectAll() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from task_package_history order by id desc";
        BeanListHandler<TaskPackageHistory> handler = new BeanListHandler<TaskPackageHistory>(TaskPackageHistory.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));


        List<TaskPackageHistory> records = new ArrayList<TaskPackageHistory>();
        try {
            Object[] params = {};
            records =  queryRunner.query(sql, handler, params);

        } catch (Exception e) {
            LOGGER.error("select all taskPackageHistory failed", e);

        }
        return records;
    }

    /**
     * Lists one user's packages whose type is among the given types, highest id first. The types
     * are written into the SQL text as quoted literals, while the user id is bound as a parameter.
     */
    public List<TaskPackageHistory> selectAll(String userCode, TaskPackageType[] types) {

        QueryRunner queryRunner = new QueryRunner(datasource);

        // Builds the quoted IN list from the given package types
        String typeSql = "";
        if (types != null) {
            typeSql += " (";
            for (TaskPackageType type : types) {
                // Each constant is concatenated through its string form, which matches the names
                // stored by insert and update as long as that form is the enum's name.
                typeSql += "'" + type + "', ";
            }
            // Worked example: for types named X and Y, the loop leaves " ('X', 'Y', ", cutting the
            // last two characters drops the trailing comma and space, and the next line closes it
            // to " ('X', 'Y') ".
            typeSql = typeSql.substring(0, typeSql.length() - 2);
            typeSql += ") ";
        }

        String sql = "select * from task_package_history where user_id=? and type in " + typeSql + " order by id desc";
        BeanListHandler<TaskPackageHistory> handler = new BeanListHandler<TaskPackageHistory>(TaskPackageHistory.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));

        List<TaskPackageHistory> records = new ArrayList<TaskPackageHistory>();
        try {
            Object[] params = {userCode};
            records = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select all taskPackageHistory failed", e);
        }
        return records;
    }

}
