/*
 * Reads and writes rows of the device_group table through Commons DbUtils QueryRunner, mapping
 * result columns onto DeviceGroup or DeviceGroupDto beans with GenerousBeanProcessor, which
 * matches underscored column names to camel-case properties. Most deletes are logical: they set
 * is_deleted=1 and is_sync=0, and most selects filter on is_deleted=0; only deleteByIdentify and
 * batchDeleteByPrimaryKeysWithPhysics remove rows. Methods that take a Connection run on the
 * caller's connection so they can join its work, while the rest take connections from the injected
 * DataSource. Database failures are logged and turned into false, null or an empty list rather
 * than thrown. Besides its id, a group can be located by its identity: external user id and user
 * type, customer name and group name, resolved through USER_INFO and CUSTOMER.
 */
package com.prirarix.pctool.basic.dao;

import com.prirarix.pctool.basic.dto.DeviceGroupDto;
import com.prirarix.pctool.basic.entity.DeviceGroup;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.service.StatService;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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
 * Description: 设备分组 DAO<br>
 *
 */
@Creatable
public class DeviceGroupDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceGroupDao.class);

    @Inject
    private DataSource datasource;

    /**
     * Used only by deleteGroupByCustomerId, to record an audit entry after its logical delete.
     */
    @Inject
    private StatService statService;

    public boolean insert(DeviceGroup record) {
        // Passing null makes the two-argument insert run on a connection of its own from the
        // DataSource rather than inside a caller's transaction.
        return insert(record, null);
    }

    /**
     * Description: 新增设备分组<br>
     * @param record 设备分组实体
     * @param conn   数据连接
     * @return true 成功, false 失败
     */
    public boolean insert(DeviceGroup record, Connection conn) {
        // Built without a DataSource, so it can only run the overloads that take a Connection; it
        // is replaced below when conn is null.
        QueryRunner queryRunner = new QueryRunner();
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append(
            "insert into device_group(id,name,names,parent_id,parent_ids,tree_sort,tree_sorts,tree_level,tree_leaf, ");
        l_oSql.append("remark, created_date, user_id, is_sync, is_deleted, version_date )");
        // Fifteen placeholders, matching the fifteen listed columns and the fifteen values in
        // params, in the same order.
        l_oSql.append("values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?)");
        String sql = l_oSql.toString();
        try {
            // tree_leaf is bound as the char '1' or '0', and is_sync, is_deleted and version_date
            // are taken from the record as given, whereas updateByPrimaryKey binds the int 1 or 0
            // and stamps version_date from the database clock.
            Object[] params = new Object[] {record.getId(), record.getName(), record.getNames(), record.getParentId(),
                record.getParentIds(), record.getTreeSort(), record.getTreeSorts(), record.getTreeLevel(),
                record.isTreeLeaf() ? '1' : '0', record.getRemark(), record.getCreatedDate(), record.getUserId(),
                record.getIsSync(), record.getIsDeleted(), record.getVersionDate()};
            int i = 0;
            if (Objects.isNull(conn)) {
                queryRunner = new QueryRunner(datasource);
                i = queryRunner.update(sql, params);
            } else {
                i = queryRunner.update(conn, sql, params);
            }
            // Exactly one inserted row counts as success; any other count is logged and falls
            // through to false.
            if (i == 1) {
                LOGGER.info("新增分组:{}，version_date:{}", record.getName(), record.getVersionDate());
                return true;
            }
            LOGGER.info("新增分组:{}，version_date:{} 不成功", record.getName(), record.getVersionDate());
        } catch (Exception e) {
            LOGGER.error("inert device_group failed", e);
        }
        return false;
    }

    /**
     * customerId is compared with parent_id, so the group's parent is a customer id, and userCode
     * with device_group.user_id. Returns null when nothing matches or the query throws; if several
     * rows match, BeanHandler maps only the first.
     */
    public DeviceGroup selectGroupByName(String customerId, String groupName, String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append("select * from DEVICE_GROUP where parent_id=? and name=? and user_id=? and is_deleted=0");
        String sql = l_oSql.toString();
        BeanHandler<DeviceGroup> handler =
            new BeanHandler<>(DeviceGroup.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        try {
            Object[] params = new Object[] {customerId, groupName, userCode};
            return queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select DEVICE_GROUP failed", e);
        }
        return null;
    }

    /**
     * Finds a live group by name under a parent regardless of user; null when none matches or on
     * error.
     */
    public DeviceGroup selectByNameAndParentId(String parentId, String name) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append("select * from DEVICE_GROUP where name=? and parent_id=? and is_deleted=0");
        String sql = l_oSql.toString();
        BeanHandler<DeviceGroup> handler =
            new BeanHandler<>(DeviceGroup.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        Object[] params = new Object[] {name, parentId};
        try {
            return queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select DEVICE_GROUP failed", e);
            return null;
        }

    }

    public boolean deleteByPrimaryKey(String id) {
        // null conn makes the delete run on a connection taken from the DataSource.
        return deleteByPrimaryKey(id, null);
    }

    /**
     * Description: 根据分组Id删除<br>
     * @param id   分组ID
     * @param conn 数据连接
     * @return true 成功, false 失败
     */
    public boolean deleteByPrimaryKey(String id, Connection conn) {
        QueryRunner queryRunner = new QueryRunner();
        // Logical delete: the row stays, is_deleted=1 hides it from the selects that filter on
        // is_deleted=0, and is_sync=0 puts it in selectWaitSync, which does not filter on
        // is_deleted.
        String sql = "update device_group set is_sync=0,is_deleted=1 where id=?";
        try {
            Object[] params = new Object[] {id};
            int i = 0;
            if (Objects.nonNull(conn)) {
                i = queryRunner.update(conn, sql, params);
            } else {
                queryRunner = new QueryRunner(datasource);
                i = queryRunner.update(sql, params);
            }
            // true only when exactly one row was flagged; an unknown id updates 0 rows and gives
            // false.
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("delete device_group failed", e);
        }
        return false;
    }

    /**
     * Logically deletes every group whose parent_id equals the given customer id, then records an
     * audit entry.
     */
    public boolean deleteGroupByCustomerId(String customerId) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "update device_group set is_sync=0,is_deleted=1 where parent_id = ?";
        try {
            Object[] params = new Object[] {customerId };

            // The row count is ignored: true is returned after the audit call even when the
            // customer had no groups, and false only if the update or the audit call throws.
            queryRunner.update(sql, params);
            // 删除分组同时，记录日志
            StringBuilder auditLog = new StringBuilder();
            auditLog.append("成功逻辑删除客户id【");
            auditLog.append(customerId);
            auditLog.append("】下的所有分组");
            // Function id passed with the message to StatService.func for the audit entry.
            String id = "pctool/com.prirarix.pctool.basic/device-manager/logical-delete-group";
            statService.func(id, auditLog.toString());
            return true;
        } catch (Exception e) {
            LOGGER.error("delete device_group failed", e);
        }
        return false;
    }


    /**
     * Physically removes groups found by identity rather than id, on the caller's connection; conn
     * is required, because this QueryRunner has no DataSource to fall back on.
     */
    public boolean deleteByIdentify(DeviceGroupDto deviceGroupDto, Connection conn) {
        QueryRunner queryRunner = new QueryRunner();
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append("delete FROM DEVICE_GROUP dg\r\n");
        // The subqueries turn the external user id plus user type into USER_INFO.ID and the
        // customer name into CUSTOMER.ID; if a subquery finds no row the comparison is with NULL,
        // nothing matches and the method returns false.
        l_oSql.append("where user_id=(SELECT ID FROM USER_INFO ui where ui.USER_ID=? AND ui.USER_TYPE=?) \r\n");
        l_oSql.append("AND dg.PARENT_ID=(SELECT id FROM CUSTOMER WHERE NAME=?)\r\n");
        l_oSql.append("AND dg.NAME=?");
        String sql = l_oSql.toString();
        try {
            // getUserType().toString() is the value compared with USER_TYPE; a null user type
            // throws inside the try and ends as false.
            Object[] params = new Object[] {deviceGroupDto.getUserId(), deviceGroupDto.getUserType().toString(),
                deviceGroupDto.getCustomerName(), deviceGroupDto.getName()};

            int i = queryRunner.update(conn, sql, params);
            // Several rows can share one identity, so any positive count is success, and the count
            // is logged as the number removed.
            if (i >= 1) {
                LOGGER.info("删除设备分组：{} {}台", deviceGroupDto.getName(), i);
                return true;
            }
            LOGGER.info("删除设备分组：{},不满足匹配条件：{}", deviceGroupDto.getName(), params);
        } catch (Exception e) {
            LOGGER.error("delete device_group failed", e);
        }
        return false;
    }

    /**
     * Rewrites the tree, name, remark and created_date columns of the row with the record's id,
     * leaves id, user_id and is_deleted untouched, stamps version_date with the database's
     * CURRENT_TIMESTAMP and sets is_sync=0 so the change shows up in selectWaitSync.
     */
    public boolean updateByPrimaryKey(DeviceGroup record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append(
            "update device_group set name=?,names=?,parent_id=?,parent_ids=?,tree_sort=?,tree_sorts=?,tree_level=?,tree_leaf=?, ");
        l_oSql.append("remark=?, created_date=?, version_date=CURRENT_TIMESTAMP, is_sync=0 WHERE id=?");
        String sql = l_oSql.toString();
        try {
            Object[] params = new Object[] {record.getName(), record.getNames(), record.getParentId(),
                record.getParentIds(), record.getTreeSort(), record.getTreeSorts(), record.getTreeLevel(),
                record.isTreeLeaf() ? 1 : 0, record.getRemark(), record.getCreatedDate(), record.getId()};
            int i = queryRunner.update(sql, params);
            // true only when exactly one row had that id.
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("update device_group failed", e);
        }
        return false;
    }

    /**
     * null when the id is unknown, the row is logically deleted, or the query throws.
     */
    public DeviceGroup selectByPrimaryKey(String id) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append("select * from DEVICE_GROUP where id=? and is_deleted=0");
        String sql = l_oSql.toString();
        BeanHandler<DeviceGroup> handler =
            new BeanHandler<>(DeviceGroup.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        Object[] params = new Object[] {id};
        try {
            return queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select DEVICE_GROUP failed", e);
            return null;
        }

    }

    public List<DeviceGroup> selectByParentId(String parentId) {
        QueryRunner queryRunner = new QueryRunner(datasource);

        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append("SELECT * FROM DEVICE_GROUP ");
        l_oSql.append("WHERE PARENT_ID=? and is_deleted=0");
        String sql = l_oSql.toString();
        BeanListHandler<DeviceGroup> handler =
            new BeanListHandler<>(DeviceGroup.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        Object[] params = new Object[] {parentId};
        List<DeviceGroup> deviceGroupList = new ArrayList<>();
        try {
            // On an exception the pre-created empty list is kept, so callers get an empty list
            // rather than null either when no group matches or when the query fails.
            deviceGroupList = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select DEVICE_GROUP failed", e);
        }
        return deviceGroupList;
    }

    /**
     * Every live group of every user, ordered by sort_index ascending; empty on error.
     */
    public List<DeviceGroup> selectAll() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append("select * from DEVICE_GROUP where is_deleted=0 order by sort_index asc");
        String sql = l_oSql.toString();
        BeanListHandler<DeviceGroup> handler =
            new BeanListHandler<>(DeviceGroup.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<DeviceGroup> deviceGroupList = new ArrayList<>();
        try {
            Object[] params = new Object[] {};
            deviceGroupList = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select all DEVICE_GROUP failed", e);
        }
        return deviceGroupList;
    }

    /**
     * Description: 根据userCode查询所有分组<br>
     * @param userCode 用户唯一标识
     * @return 分组列表
     */
    public List<DeviceGroup> selectAll(String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder l_oSql = new StringBuilder();
        // Same as the no-argument selectAll but limited to one user_id.
        l_oSql.append("select * from DEVICE_GROUP where user_id=? and is_deleted=0 order by sort_index asc");
        String sql = l_oSql.toString();
        BeanListHandler<DeviceGroup> handler =
            new BeanListHandler<>(DeviceGroup.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<DeviceGroup> deviceGroupList = new ArrayList<>();
        try {
            Object[] params = new Object[] {userCode};
            deviceGroupList = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select all DEVICE_GROUP failed", e);
        }
        return deviceGroupList;
    }

    /**
     * Returns the user's groups with is_sync=0, including logically deleted ones, since is_deleted
     * is not filtered. The LEFT JOINs add the customer name and the external user id and user type
     * under the aliases customer_name, user_id and user_type, which GenerousBeanProcessor maps
     * onto the DTO; a group with no matching customer or user row still appears, with those fields
     * null.
     */
    public List<DeviceGroupDto> selectWaitSync(String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder l_oSql = new StringBuilder();
        l_oSql
            .append("select dg.*,c.NAME customer_name,ui.USER_ID user_id,ui.USER_TYPE user_type from DEVICE_GROUP dg");
        l_oSql.append("\r\nLEFT JOIN CUSTOMER c ON dg.PARENT_ID=c.ID ");
        l_oSql.append("\r\nLEFT JOIN USER_INFO ui ON ui.ID=dg.USER_ID ");
        l_oSql.append("\r\nwhere dg.user_id=? and dg.is_sync=0");
        String sql = l_oSql.toString();
        BeanListHandler<DeviceGroupDto> handler =
            new BeanListHandler<>(DeviceGroupDto.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<DeviceGroupDto> deviceGroupDtoList = new ArrayList<>();
        try {
            Object[] params = new Object[] {userCode};
            deviceGroupDtoList = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select selectAllByUserCode DEVICE_GROUP failed", e);
        }
        return deviceGroupDtoList;
    }

    /**
     * Lists, for every group of the user whether deleted or not, just the name and version_date
     * plus the identity fields that selectByIdentify and deleteByIdentify match on.
     */
    public List<DeviceGroupDto> selectAllIdentify(String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append("select dg.NAME,dg.version_date,c.NAME customer_name,ui.USER_ID user_id,ui.USER_TYPE user_type from DEVICE_GROUP dg");
        l_oSql.append("\r\nLEFT JOIN CUSTOMER c ON dg.PARENT_ID=c.ID ");
        l_oSql.append("\r\nLEFT JOIN USER_INFO ui ON ui.ID=dg.USER_ID ");
        l_oSql.append("\r\nwhere dg.user_id=?");
        String sql = l_oSql.toString();
        BeanListHandler<DeviceGroupDto> handler = new BeanListHandler<>(DeviceGroupDto.class,
            new BasicRowProcessor(new GenerousBeanProcessor()));
        List<DeviceGroupDto> deviceGroupDtoList = new ArrayList<>();
        try {
            Object[] params = new Object[] {userCode};
            deviceGroupDtoList = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select selectAllByUserCode DEVICE_GROUP failed", e);
        }
        return deviceGroupDtoList;
    }

    /**
     * Description: 根据用户信息和分组信息修改对应实体<br>
     * @param userId        用户ID
     * @param userType      用户类型
     * @param customerName  客户名称
     * @param groupName     分组名称
     * @param record        分组实体
     * @return true 成功，false 失败
     */
    public boolean updateByPrimaryKey(String userId, UserType userType, String customerName, String groupName,
        DeviceGroup record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append(
            "update device_group set name=?,names=?,parent_id=?,parent_ids=?,tree_sort=?,tree_sorts=?,tree_level=?,tree_leaf=?, ");
        // Same column set as the id-based update, but the row is found by identity; the record's
        // name and parent_id are written over the matched values, so the group can be renamed or
        // moved in one statement.
        l_oSql.append(
            "remark=?, created_date=?, is_sync=0, version_date=CURRENT_TIMESTAMP WHERE user_id=(SELECT ID FROM USER_INFO ui where ui.USER_ID=? AND ui.USER_TYPE=?) and PARENT_ID=(SELECT id FROM CUSTOMER WHERE NAME=?) and name=?");
        String sql = l_oSql.toString();
        try {
            Object[] params =
                new Object[] {record.getName(), record.getNames(), record.getParentId(), record.getParentIds(),
                    record.getTreeSort(), record.getTreeSorts(), record.getTreeLevel(), record.isTreeLeaf() ? 1 : 0,
                    record.getRemark(), record.getCreatedDate(), userId, userType.toString(), customerName, groupName};
            int i = queryRunner.update(sql, params);
            // Exactly one matched row counts as success; zero or several give false.
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("update device_group failed", e);
        }
        return false;
    }

    /**
     * Description: 根据表的范式信息修改对应实体<br>
     * @param userId            用户ID
     * @param userType          用户类型
     * @param customerName      客户名称
     * @param groupName         分组名称
     * @param record            分组实体
     * @param conn             数据连接
     * @return true 成功，false 失败
     */
    public boolean updateByIdentify(String userId, UserType userType, String customerName, String groupName,
        DeviceGroup record, Connection conn) {
        // Unlike the previous method, is_sync and version_date are taken from the record instead
        // of being reset, and the statement runs on the caller's connection, which must be
        // non-null because this runner has no DataSource.
        QueryRunner queryRunner = new QueryRunner();
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append(
            "update device_group set name=?,names=?,parent_id=?,parent_ids=?,tree_sort=?,tree_sorts=?,tree_level=?,tree_leaf=?, ");
        l_oSql.append(
            "remark=?, created_date=?, is_sync=?, version_date=? WHERE user_id=(SELECT ID FROM USER_INFO ui where ui.USER_ID=? AND ui.USER_TYPE=?) ");
        l_oSql.append(" and PARENT_ID=(SELECT id FROM CUSTOMER WHERE NAME=?) and name=?");
        String sql = l_oSql.toString();
        try {
            Object[] params =
                new Object[] {record.getName(), record.getNames(), record.getParentId(), record.getParentIds(),
                    record.getTreeSort(), record.getTreeSorts(), record.getTreeLevel(), record.isTreeLeaf() ? 1 : 0,
                    record.getRemark(), record.getCreatedDate(), record.getIsSync(), record.getVersionDate(), userId, userType.toString(),
                    customerName, groupName};
            int i = queryRunner.update(conn, sql, params);
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("update device_group failed", e);
        }
        return false;
    }

    /**
     * Description: 根据表的范式信息查询对应实体<br>
     * @param deviceGroupDto 分组标识信息（用户ID、用户类型、客户名称、分组名称）
     * @return DeviceGroup 信息
     */
    public DeviceGroup selectByIdentify(DeviceGroupDto deviceGroupDto) {
        // Because the WHERE clause tests ui and c columns, the LEFT JOINs behave like inner joins:
        // a group whose customer or user row is missing is never found. is_deleted is not checked,
        // so a logically deleted group can be returned.
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append("select dg.* from DEVICE_GROUP dg");
        l_oSql.append("\r\nLEFT JOIN CUSTOMER c ON dg.PARENT_ID=c.ID ");
        l_oSql.append("\r\nLEFT JOIN USER_INFO ui ON ui.ID=dg.USER_ID ");
        l_oSql.append("\r\nwhere ui.USER_ID=? AND ui.USER_TYPE=? AND c.NAME=? AND dg.NAME=?");
        String sql = l_oSql.toString();
        BeanHandler<DeviceGroup> handler =
            new BeanHandler<>(DeviceGroup.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        // Built outside the try: a null DTO or null user type throws to the caller instead of
        // yielding null.
        Object[] params = new Object[] {deviceGroupDto.getUserId(), deviceGroupDto.getUserType().toString(),
            deviceGroupDto.getCustomerName(), deviceGroupDto.getName()};
        try {
            return queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select by identify failed", e);
            return null;
        }
    }

    /**
     * Description: 查询指定类型的设备分组<br>
     * @param type     设备分组类型
     * @param userCode 用户标识
     * @return 某类型的设备分组列表
     */
    public List<DeviceGroup> selectByType(String type, String userCode) {
        // Live groups of one user with the given type, ordered by sort_index ascending; empty on
        // error.
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append(
            "select * from DEVICE_GROUP "+
            " where type=? and user_id=? and is_deleted=0 order by sort_index asc");
        String sql = l_oSql.toString();
        BeanListHandler<DeviceGroup> handler = new BeanListHandler<>(DeviceGroup.class,
            new BasicRowProcessor(new GenerousBeanProcessor()));
        List<DeviceGroup> records = new ArrayList<>();
        try {
            Object[] params = new Object[] {type, userCode};
            records = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select  DEVICE_GROUP by tpye failed", e);
        }
        return records;
    }

    /**
     * Description: 按用户标识更新指定列<br>
     * @param columnKey     列名
     * @param columnValue   列值
     * @param userCode      用户唯一标识
     * @return true 成功，false 失败
     */
    public boolean update(String columnKey, Object columnValue, String userCode) {
        // 列名直接拼入 SQL，只接受合法标识符
        if (columnKey == null || !columnKey.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            // A name outside the identifier pattern is refused before any SQL is built, since the
            // column name cannot be a bound parameter.
            LOGGER.error("invalid column name for device_group update: {}", columnKey);
            return false;
        }
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder l_oSql = new StringBuilder();
        // Only the column name is spliced in; the value and the user id stay bound parameters.
        l_oSql.append("update device_group set {0}=? ");
        l_oSql.append("WHERE user_id=?");

        MessageFormat format = new MessageFormat(l_oSql.toString());
        // MessageFormat replaces {0} with the checked name; the template holds no single quotes,
        // which MessageFormat would treat as quoting.
        String sql = format.format(new Object[] {columnKey});
        try {
            Object[] params = new Object[] {columnValue, userCode};
            // The statement touches every row of the user, yet only exactly one changed row gives
            // true; a user with two groups gets false although both rows were written.
            int i = queryRunner.update(sql, params);
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("update device group by userCode failed", e);
        }
        return false;
    }

    /**
     * Description: 批量删除设备分组信息<br>
     * @param ids 设备分组Id列表
     * @return true 成功，false 失败
     */
    public boolean batchDeleteByPrimaryKeys(List<String> ids) {
        // Same logical delete as deleteByPrimaryKey, sent as one JDBC batch with one parameter row
        // per id.
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "update device_group set is_sync=0,is_deleted=1 where id=?";
        try {
            List<Object[]> paramsList = new ArrayList<>();
            for (String id : ids) {
                Object[] params = new Object[] {id};
                paramsList.add(params);
            }
            // The per-row counts from batch are discarded, so unknown ids still give true; a null
            // list throws inside the try and gives false.
            queryRunner.batch(sql, paramsList.toArray(new Object[ids.size()][]));
            return true;
        } catch (Exception e) {
            LOGGER.error("batch delete device_group failed", e);
        }
        return false;
    }

    /* 批量物理删除设备分组 */
    public boolean batchDeleteByPrimaryKeysWithPhysics(List<String> idList) {
        // Removes the rows outright, so unlike the logical deletes they leave no is_deleted or
        // is_sync trace for selectWaitSync to pick up.
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "delete from device_group where id=?";
        try {
            List<Object[]> paramsList = new ArrayList<>();
            for (String id : idList) {
                Object[] params = new Object[] {id};
                paramsList.add(params);
            }
            // Per-id counts are discarded; true means only that the batch ran without an
            // exception.
            queryRunner.batch(sql, paramsList.toArray(new Object[idList.size()][]));
            return true;
        } catch (Exception e) {
            LOGGER.error("batch delete device_group failed", e);
        }
        return false;
    }

    /**
     * Description: 更新是否已经同步<br>
     * @param id     分组ID
     * @param isSync 是否已经同步
     * @param conn   数据连接
     * @return true 成功, false 失败
     */
    public boolean updateByIsSync(String id, boolean isSync, Connection conn) {
        // Marking a row unsynced also moves version_date to the database time, while marking it
        // synced keeps the stored version_date, so recording a finished sync does not change that
        // timestamp.
        QueryRunner queryRunner = new QueryRunner();
        StringBuilder l_oSql = new StringBuilder();
        l_oSql.append("update device_group set is_sync=?, version_date=CURRENT_TIMESTAMP WHERE id=?");
        if (isSync) {
            l_oSql = new StringBuilder();
            l_oSql.append("update device_group set is_sync=? WHERE id=?");
        }
        String sql = l_oSql.toString();
        int i = 0;
        try {
            Object[] params = new Object[] {isSync, id};
            // With a caller connection the update joins the caller's work; otherwise a
            // DataSource-backed runner is built for it.
            if (Objects.nonNull(conn)) {
                i = queryRunner.update(conn, sql, params);
                return i == 1;
            }
            queryRunner = new QueryRunner(datasource);
            i = queryRunner.update(sql, params);
            return i == 1;
        } catch (Exception e) {
            LOGGER.error("update device_group by is_sync failed", e);
        }
        return false;
    }

}
