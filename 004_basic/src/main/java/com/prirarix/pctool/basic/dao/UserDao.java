/*
 * Persists user accounts in the user_info table and answers login-state queries built on its
 * is_login, user_type and modifed_date columns. Each method opens a QueryRunner over the injected
 * DataSource, binds values as parameters where it has any, and maps rows onto User beans through a
 * GenerousBeanProcessor. Login state is stored as the text '1' or '0': insert and
 * updateByPrimaryKey derive it from isLogin, and getLoginUser, selectTimeOutUser and
 * resetUserLoginStatus read or reset it. Logged-in ORIGINAL_ENGINEER users are split at 30 days
 * after modifed_date between getLoginUser and selectTimeOutUser. Errors are logged and returned as
 * false, null or an empty list.
 */
package com.prirarix.pctool.basic.dao;

import com.prirarix.pctool.basic.entity.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class UserDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserDao.class);

    @Inject
    private DataSource datasource;

    /**
     * Stores userType by enum name and the login flag as '1' or '0'. Returns true only for exactly
     * one affected row; a null record or user type ends in a logged false.
     */
    public boolean insert(User record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "insert into user_info(" +
                "id," +
                "user_id," +
                "user_name, " +
                "account," +
                "password, " +
                "mobilephone, " +
                "email, " +
                "company, " +
                "user_type," +
                "is_login," +
                "modifed_date," +
                "photo_url," +
                "DEPARTMENT_CODE, " +
                "DEPARTMENT_NAME, " +
                "POST_CODE," +
                "POST_NAME," +
                "token," +
                "created_date)" +
                "values(?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?,?,?,?)";

        try {
            // The eighteen values follow the eighteen columns position for position, so adding a
            // column means editing both lists in step.
            Object[] params = {
                    record.getId(),
                    record.getUserId(),
                    record.getUserName(),
                    record.getAccount(),
                    record.getPassword(),
                    record.getMobilephone(),
                    record.getEmail(),
                    record.getCompany(),
                    record.getUserType().name(),
                    record.isLogin() ? "1" : "0",
                    record.getModifedDate(),
                    record.getPhotoUrl(),
                    record.getDepartmentCode(),
                    record.getDepartmentName(),
                    record.getPostCode(),
                    record.getPostName(),
                    record.getToken(),
                    record.getCreatedDate()};

            int i = queryRunner.update(sql, params);
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("inert user failed", e);
            return false;
        }
    }

    /**
     * Deletes by the primary key id, not by user_id. An unknown id returns false, just as a
     * failure does.
     */
    public boolean deleteByPrimaryKey(String id) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "delete from user_info where id=?";

        try {
            Object[] params = {id};
            int i = queryRunner.update(sql, params);
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("delete user failed", e);
            return false;
        }
    }

    /**
     * Overwrites every column but id, including password, token and created_date, with the
     * record's values. The record must therefore be fully loaded first, or any field left null
     * clears that column.
     */
    public boolean updateByPrimaryKey(User record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "update user_info set " +
                "user_name=?, " +
                "user_id=?, " +
                "account=?," +
                "password=?, " +
                "mobilephone=?, " +
                "email=?, " +
                "company=?, " +
                "user_type=?," +
                "is_login=?," +
                "modifed_date=?," +
                "photo_url=?," +
                "DEPARTMENT_CODE=?," +
                "DEPARTMENT_NAME=?, " +
                "POST_CODE=?," +
                "POST_NAME=?," +
                "token=?," +
                "created_date=? " +
                "WHERE id=?";

        try {
            Object[] params = {
                    record.getUserName(),
                    record.getUserId(),
                    record.getAccount(),
                    record.getPassword(),
                    record.getMobilephone(),
                    record.getEmail(),
                    record.getCompany(),
                    record.getUserType().name(),
                    record.isLogin() ? "1" : "0",
                    record.getModifedDate(),
                    record.getPhotoUrl(),
                    record.getDepartmentCode(),
                    record.getDepartmentName(),
                    record.getPostCode(),
                    record.getPostName(),
                    record.getToken(),
                    record.getCreatedDate(),
                    record.getId()};

            int i = queryRunner.update(sql, params);
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("update user failed", e);
            return false;
        }
    }

    /**
     * Returns null for no match and for a failed query alike.
     */
    public User selectByPrimaryKey(String id) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from user_info where id=?";
        BeanHandler<User> handler = new BeanHandler<User>(User.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));

        Object[] params = {id};
        try {
            return queryRunner.query(sql, handler, params);

        } catch (Exception e) {
            LOGGER.error("select user failed", e);
            return null;
        }
    }

    /**
     * Looks up by the user_id column, which is separate from the primary key id. If several rows
     * share a user_id, for example with different user types, only the first row returned is
     * mapped.
     */
    public User selectByUserId(String userId) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from user_info where user_id=?";
        BeanHandler<User> handler = new BeanHandler<User>(User.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));

        Object[] params = {userId};
        try {
            return queryRunner.query(sql, handler, params);

        } catch (Exception e) {
            LOGGER.error("select user by user_id failed", e);
            return null;
        }
    }

    /**
     * Finds a logged-in ORIGINAL_ENGINEER whose modifed_date is more than 30 days before today,
     * returning only the first such user, or null. Today's date comes from the JVM clock and is
     * inlined as a literal. A user modified 31 days before today gives a difference of 31 and is
     * returned; one modified 30 days before is not.
     */
    public User selectTimeOutUser() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String date = DateFormatUtils.format(new Date(), "yyyy-MM-dd");
        String sql = "select * from user_info where is_login='1' AND user_type='ORIGINAL_ENGINEER' AND (SELECT DATEDIFF(day,MODIFED_DATE,'" + date + "') as diff_date)>30";
        BeanHandler<User> handler = new BeanHandler<User>(User.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));

        try {
            return queryRunner.query(sql, handler);
        } catch (Exception e) {
            LOGGER.error("select user failed", e);
            return null;
        }
    }

    QueryRunner queryRunner = new QueryRunner(datasource);

    public User selectByAccount(String account) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from user_info where account=?";
        BeanHandler<User> handler = new BeanHandler<User>(User.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));
        Object[] params = {account};
        try {
            return queryRunner.query(sql, handler, params);

        } catch (Exception e) {
            LOGGER.error("select user by account failed", e);
            return null;
        }
    }

    /**
     * Lists all users, highest id first. Errors return the prepared empty list.
     */
    public List<User> selectAll() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from user_info order by id desc";
        BeanListHandler<User> handler = new BeanListHandler<User>(User.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));


        List<User> records = new ArrayList<User>();
        try {
            records = queryRunner.query(sql, handler);
        } catch (Exception e) {
            LOGGER.error("select all user failed", e);
        }
        return records;
    }

    /**
     * Returns the users still counted as logged in: any logged-in user whose type is not
     * ORIGINAL_ENGINEER, plus logged-in ORIGINAL_ENGINEER users whose modifed_date is at most 30
     * days before the database's Now(). An engineer modified 30 days ago is kept here; at 31 days
     * the row falls to selectTimeOutUser instead.
     */
    public List<User> getLoginUser() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from user_info where (is_login='1' and user_type!='ORIGINAL_ENGINEER') or (is_login='1' and user_type='ORIGINAL_ENGINEER' and datediff(DAY,MODIFED_DATE,Now()) <=30)";
        BeanListHandler<User> handler = new BeanListHandler<>(User.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));

        List<User> records = new ArrayList<User>();
        try {
            records = queryRunner.query(sql, handler);
        } catch (Exception e) {
            LOGGER.error("select all user failed", e);
        }
        return records;
    }

    /**
     * Compares user_id and user_type as plain strings, so the type must be passed in the form
     * insert stores, which is the enum name.
     */
    public User selectByUserIdAndType(String userId, String userType) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from user_info where user_id=? and user_type=?";
        BeanHandler<User> handler = new BeanHandler<User>(User.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));

        Object[] params = {userId, userType};
        try {
            return queryRunner.query(sql, handler, params);

        } catch (Exception e) {
            LOGGER.error("select user failed", e);
            return null;
        }

    }

    /**
     * Logs every user out at once: with no WHERE clause, all rows get is_login '0' and an empty
     * token. The affected count is ignored, so true means only that no exception occurred, even on
     * an empty table.
     */
    public boolean resetUserLoginStatus() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "update user_info set is_login='0',token=''";
        try {
            Object[] params = {};
            queryRunner.update(sql, params);
        } catch (Exception e) {
            LOGGER.error("update updateUserToLoginOut failed", e);
            return false;
        }
        return true;
    }
}
