/*
 * Stores and looks up toolkit rows through Commons DbUtils, building a new QueryRunner over the
 * injected DataSource in every method. The two insert methods write different column sets: insert
 * writes VERSION but not USER_ID, and insertByUserId writes USER_ID but not VERSION. On the read
 * side, selectAllByExist returns rows whose user_id is null, and selectAll(userCode) returns one
 * user's rows. Lookups map columns onto Toolkit beans with a GenerousBeanProcessor. Every method
 * logs and swallows exceptions, signalling failure with false, null or an empty list.
 */
package com.prirarix.pctool.basic.dao;

import com.prirarix.pctool.basic.entity.Toolkit;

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

@Creatable
public class ToolkitDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolkitDao.class);

    @Inject
    private DataSource datasource;

    @Inject
    private UserDao userDao;

    /**
     * Returns true only when exactly one row was inserted. USER_ID is not among the written
     * columns, and a null record or type ends in a logged false.
     */
    public boolean insert(Toolkit record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // TYPE is wrapped in double quotes, which makes it a delimited identifier that the
        // database matches exactly as the upper-case name.
        String sql = "INSERT INTO " +
                "TOOLKIT(" +
                "ID, " +
                "NAME, " +
                "\"TYPE\", " +
                "REF_TYPE, " +
                "URL, " +
                "ICON_URL, " +
                "UPDATE_URL, " +
                "CREATED_DATE, " +
                "MODIFED_DATE," +
                "TOOL_ID," +
                "VERSION)" +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try {
            Object[] params = {
                    record.getId(),
                    record.getName(),
                    record.getType().name(),
                    record.getRefType(),
                    record.getUrl(),
                    record.getIconUrl(),
                    record.getUpdateUrl(),
                    record.getCreatedDate(),
                    record.getModifedDate(),
                    record.getToolId(),
                    record.getVersion()
            };
            int i = queryRunner.update(sql, params);
            return i == 1;

        } catch (Exception e) {
            LOGGER.error("insert toolkit failed", e);
            return false;
        }
    }

    /**
     * Mirrors insert but binds USER_ID where insert binds VERSION. This ties the toolkit to one
     * user, so selectAll(userCode) and selectByToolIdAndUid can find it by that user.
     */
    public boolean insertByUserId(Toolkit record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "INSERT INTO " +
                "TOOLKIT(" +
                "ID, " +
                "NAME, " +
                "\"TYPE\", " +
                "REF_TYPE, " +
                "URL, " +
                "ICON_URL, " +
                "UPDATE_URL, " +
                "CREATED_DATE, " +
                "MODIFED_DATE," +
                " USER_ID," +
                "TOOL_ID)" +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try {
            // The values follow the column list, with the user id tenth and the tool id eleventh;
            // the trailing comma in the initializer adds no element.
            Object[] params = {
                    record.getId(),
                    record.getName(),
                    record.getType().name(),
                    record.getRefType(),
                    record.getUrl(),
                    record.getIconUrl(),
                    record.getUpdateUrl(),
                    record.getCreatedDate(),
                    record.getModifedDate(),
                    record.getUserId(),
                    record.getToolId(),
            };
            int i = queryRunner.update(sql, params);
            return i == 1;

        } catch (Exception e) {
            LOGGER.error("insert toolkit failed", e);
            return false;
        }
    }

    /**
     * Only exactly one affected row counts as success, so an unknown id and a failed delete both
     * return false.
     */
    public boolean deleteByPrimaryKey(String id) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "delete from toolkit where id=?";

        try {
            Object[] params = {id};
            int i = queryRunner.update(sql, params);
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("delete toolkit ByPrimaryKey failed", e);
            return false;
        }
    }

    /**
     * Rewrites the descriptive columns, both dates and VERSION of the row with the record's id,
     * and leaves USER_ID and TOOL_ID as stored. Null fields in the record are written as null.
     */
    public boolean updateByPrimaryKey(Toolkit record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "UPDATE TOOLKIT SET " +
                "NAME=?, " +
                "\"TYPE\"=?, " +
                "REF_TYPE=?, " +
                "URL=?, " +
                "ICON_URL=?, " +
                "UPDATE_URL=?, " +
                "CREATED_DATE=?, " +
                "MODIFED_DATE=?," +
                "VERSION=? " +
                "WHERE ID=?";

        try {
            Object[] params = {
                    record.getName(),
                    record.getType().name(),
                    record.getRefType(),
                    record.getUrl(),
                    record.getIconUrl(),
                    record.getUpdateUrl(),
                    record.getCreatedDate(),
                    record.getModifedDate(),
                    record.getVersion(),
                    record.getId(),
            };
            int i = queryRunner.update(sql, params);
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("insert device failed", e);
            return false;
        }
    }

    /**
     * BeanHandler yields null for an empty result, so null here covers both a missing id and a
     * logged query failure.
     */
    public Toolkit selectByPrimaryKey(String id) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from toolkit where id=?";
        BeanHandler<Toolkit> handler = new BeanHandler<Toolkit>(Toolkit.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));
        try {
            Object[] params = {id};
            return queryRunner.query(sql, handler, params);

        } catch (Exception e) {
            LOGGER.error("select toolkit failed", e);
            return null;
        }
    }

    /**
     * Finds one user's copy of a tool by the pair of tool id and user id. If several rows share
     * that pair, only the first row the database returns is mapped.
     */
    public Toolkit selectByToolIdAndUid(String toolId, String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from toolkit where tool_id=? and user_id=?";
        BeanHandler<Toolkit> handler = new BeanHandler<Toolkit>(Toolkit.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));
        try {
            Object[] params = {toolId, userCode};
            return queryRunner.query(sql, handler, params);

        } catch (Exception e) {
            LOGGER.error("select toolkit failed", e);
            return null;
        }
    }

    /**
     * Lists one user's toolkits, oldest created_date first. On failure, the empty list prepared
     * beforehand is returned instead of null.
     */
    public List<Toolkit> selectAll(String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from toolkit where user_id=? order by created_date asc";
        BeanListHandler<Toolkit> handler = new BeanListHandler<Toolkit>(Toolkit.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));

        List<Toolkit> kitList = new ArrayList<Toolkit>();
        try {
            Object[] params = {userCode};
            kitList = queryRunner.query(sql, handler, params);

        } catch (Exception e) {
            LOGGER.error("select all Toolkit failed", e);
        }
        return kitList;
    }

    /**
     * Matches on tool id alone, across all users. When several rows share the tool id, the result
     * is whichever row comes first, since no ORDER BY fixes the choice.
     */
    public Toolkit selectByToolId(String toolId) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from toolkit where tool_id=?";
        BeanHandler<Toolkit> handler = new BeanHandler<Toolkit>(Toolkit.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));
        try {
            Object[] params = {toolId};
            return queryRunner.query(sql, handler, params);

        } catch (Exception e) {
            LOGGER.error("select toolkit failed", e);
            return null;
        }
    }

    /**
     * Returns every toolkit, whoever owns it, oldest first, using the overload of query that takes
     * no parameters. An error leaves the prepared empty list as the result.
     */
    public List<Toolkit> selectAll() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from toolkit order by created_date asc";
        BeanListHandler<Toolkit> handler = new BeanListHandler<Toolkit>(Toolkit.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));

        List<Toolkit> kitList = new ArrayList<Toolkit>();
        try {
            kitList = queryRunner.query(sql, handler);
        } catch (Exception e) {
            LOGGER.error("select all Toolkit failed", e);
        }
        return kitList;
    }

    /**
     * Restricted to rows whose user_id is null, oldest first; errors yield an empty list.
     */
    public List<Toolkit> selectAllByExist() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from toolkit where user_id is null order by created_date asc";
        BeanListHandler<Toolkit> handler = new BeanListHandler<Toolkit>(Toolkit.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));

        List<Toolkit> kitList = new ArrayList<Toolkit>();
        try {
            kitList = queryRunner.query(sql, handler);
        } catch (Exception e) {
            LOGGER.error("select all Toolkit failed", e);
        }
        return kitList;
    }


}
