/*
 * Reads and writes rows of the device table through Apache Commons DbUtils and maps them onto
 * Device, DeviceDto and DeviceVo beans. A write runs on a Connection the caller passes in, so it
 * joins that caller's transaction. When no connection is given, it runs on the injected DataSource
 * with one connection per call. Deletion comes in two forms: logical (is_deleted=1, is_sync=0),
 * which hides a row from the reads that filter is_deleted=0 but lists it again in selectWaitSync,
 * and physical DELETE statements. The "identify" methods locate a device by the owning user's id
 * and type, customer name, group name and ip. Failures inside each method's try block are logged
 * and returned as false, null or an empty list rather than thrown.
 */
package com.prirarix.pctool.basic.dao;

import com.prirarix.pctool.basic.dto.DeviceDto;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.common.enums.UserType;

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
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class DeviceDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceDao.class);

    /**
     * Used by every call that is not handed a Connection. A QueryRunner built on it takes a
     * connection for each call and closes it afterwards, so such calls never share a connection
     * with each other.
     */
    @Inject
    private DataSource datasource;

    /**
     * 新增设备
     * 
     * @param record Device
     * @return boolean
     */
    public boolean insert(Device record) {

        // Passes a null connection, which makes the two-argument overload fall back to the
        // injected data source.
        return insert(record, null);
    }

    /**
     * 新增设备
     * 
     * @param record Device
     * @param conn Connection
     * @return boolean
     */
    public boolean insert(Device record, Connection conn) {
        // Starts as a runner without a data source; it is replaced below when no connection is
        // given.
        QueryRunner queryRunner = new QueryRunner();
        // 29 columns and 29 placeholders. Binding is positional, so the params array must list
        // values in exactly this column order.
        String sql = "insert into device("
                + "id,plugin_id,uri, name, vendor_id, type,model, serial_number, hardware_version, software_version, last_state, created_date,"
                + " customer_id, group_id, project_code, protocol, ip, port, encoding, username, super_username, password, super_password,"
                + " user_id, com_port ,state_remark, is_sync, version_date, is_deleted )" + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?,?,?,?,?,?,?)";
        try {
            // type and lastState are stored by enum name. A null type or lastState throws a
            // NullPointerException here, and the catch turns it into a false return.
            Object[] params = {record.getId(), record.getPluginId() , record.getUri(), record.getName(), record.getVendorId(), record.getType().name(), record.getModel(), record.getSerialNumber(), record.getHardwareVersion(),
                    record.getSoftwareVersion(), record.getLastState().name(), record.getCreatedDate(), record.getCustomerId(),
                    record.getGroupId(), record.getProjectCode(), record.getProtocol(), record.getIp(), record.getPort(), record.getEncoding(),
                    record.getUsername(), record.getSuperUsername(), record.getPassword(), record.getSuperPassword(), record.getUserId(),
                    record.getComPort(), record.getStateRemark(), record.getIsSync(), record.getVersionDate(), record.getIsDeleted()};
            int i=0;
            // With a caller connection the runner neither commits nor closes it, so the insert
            // joins the caller's transaction. Without one, a pooled connection is taken and
            // released for this call alone.
            if(Objects.nonNull(conn)) {
                i = queryRunner. update(conn, sql, params);
            }else {
                queryRunner = new QueryRunner(datasource);
                i = queryRunner.update(sql, params);
            }
            // Success means exactly one row written; any other count is logged and reported as
            // false.
            if (i==1) {
                LOGGER.info("新增设备{}，version_date:{}",record.getIp(),record.getVersionDate());
                return true;
            }
            LOGGER.info("新增设备{}，version_date:{} 不成功",record.getIp(),record.getVersionDate());
            return false;
        } catch (Exception e) {
            LOGGER.error("insert device failed", e);
            return false;
        }
    }

    /**
     * 批量新增设备
     * 
     * @param records List<Device>
     * @return boolean
     */
    public boolean batchInsert(List<Device> records) {
        // Always uses the data source, so the batch runs on a connection of its own and cannot
        // join a caller's transaction.
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Binds 28 columns: is_deleted is not in this list, and user_id comes before
        // super_password, the reverse of insert. The params below follow this order.
        String sql = "insert into device(" + "id,plugin_id,uri, name, vendor_id, type,model, serial_number, hardware_version, software_version, last_state, created_date, customer_id, group_id,"
                        + "project_code,protocol, ip, port, encoding, username, super_username, password, user_id, super_password, com_port ,state_remark, is_sync, version_date" + " )"
                   + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?)";

        try {
            List<Object[]> paramsList = new ArrayList<>();
            for (Device record : records) {
                Object[] params = {record.getId(), record.getPluginId(), record.getUri(), record.getName(), record.getVendorId(), record.getType().name(), record.getModel(), record.getSerialNumber(), record.getHardwareVersion(),
                        record.getSoftwareVersion(), record.getLastState().name(), record.getCreatedDate(), record.getCustomerId(), record.getGroupId(), record.getProjectCode(),
                        record.getProtocol(), record.getIp(), record.getPort(), record.getEncoding(), record.getUsername(), record.getSuperUsername(),
                        record.getPassword(), record.getUserId(), record.getSuperPassword(), record.getComPort(), record.getStateRemark(),
                        record.getIsSync(), record.getVersionDate()};
                paramsList.add(params);
            }
            // toArray with a sized Object[][] gives the two-dimensional array that batch()
            // expects, one row per device. True is returned once batch() returns; the per-row
            // update counts are not inspected.
            queryRunner.batch(sql, paramsList.toArray(new Object[records.size()][]));
            return true;
        } catch (Exception e) {
            LOGGER.error("batch insert device failed", e);
            return false;
        }
    }

    /**
     * 根据id逻辑删除设备
     * 
     * @param id String
     * @return boolean
     */
    public boolean deleteByPrimaryKey(String id) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Logical delete: the row stays and is_deleted=1 hides it from reads filtering
        // is_deleted=0. is_sync=0 makes selectWaitSync return it again, because that query does
        // not filter on is_deleted.
        String sql = "update device set is_sync=0,is_deleted=1 WHERE id=?";
        try {
            Object[] params = {id};
            int i = queryRunner.update(sql, params);
            // True only when exactly one row matched the id; an unknown id gives 0 and false.
            return i == 1 ? true : false;
        } catch (Exception e) {
            LOGGER.error("delete device ByPrimaryKey failed", e);
            return false;
        }
    }

    /**
     * 根据设备组逻辑删除设备
     * 
     * @param groupId String
     * @return boolean
     */
    public boolean deleteByGroupId(String groupId) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "update device set is_sync=0,is_deleted=1 where group_id=?";
        try {
            Object[] params = {groupId};
            // The update count is ignored, so a group with no devices still yields true; only an
            // exception yields false.
            queryRunner.update(sql, params);
            return true;
        } catch (Exception e) {
            LOGGER.error("delete device by group_id failed", e);
            return false;
        }
    }

    /**
     * 根据客户逻辑删除设备
     * 
     * @param custId String
     * @return boolean
     */
    public boolean deleteByCustId(String custId) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "update device set is_sync=0,is_deleted=1 where customer_id=?";
        try {
            Object[] params = {custId};
            // As with deleteByGroupId, zero matched rows still count as success.
            queryRunner.update(sql, params);
            return true;
        } catch (Exception e) {
            LOGGER.error("delete device by customer_id failed", e);
            return false;
        }
    }
    
    /**
     * 根据设备登录用户及所属客户、分组、ip物理删除设备
     * 
     * @param deviceDto DeviceDto
     * @param conn Connection
     * @return boolean
     */
    public boolean deleteByIdentify(DeviceDto deviceDto, Connection conn) {
        // This runner has no data source, so conn is required and the delete runs on the caller's
        // connection.
        QueryRunner queryRunner = new QueryRunner();

        // MessageFormat turns each doubled quote in the pattern into one literal quote, so {0} and
        // {1} land inside SQL string literals. quoteLiteral doubles any quote in the names first.
        // Example: group a'b and customer c give dg.NAME='a''b' AND c.NAME='c'.
        String dgCondition = MessageFormat.format(" AND group_id=(SELECT dg.id FROM DEVICE_GROUP dg LEFT JOIN CUSTOMER c ON dg.PARENT_ID=c.ID "
                + " WHERE dg.NAME=''{0}'' AND c.NAME=''{1}'')\r\n", quoteLiteral(deviceDto.getGroupName()), quoteLiteral(deviceDto.getCustomerName()));
        // A blank group name means an ungrouped device, matched by an empty or null group_id
        // instead of a name lookup.
        if (StringUtils.isBlank(deviceDto.getGroupName())) {
            dgCondition = " AND (group_id ='' or group_id is null) ";
        }
        
        String customerCodition = MessageFormat.format(" AND customer_id=(SELECT id FROM CUSTOMER WHERE NAME=''{0}'') ", quoteLiteral(deviceDto.getCustomerName()));
        // A blank customer name drops the customer filter entirely, so only user, group condition
        // and ip restrict the delete.
        if (StringUtils.isBlank(deviceDto.getCustomerName())) {
            customerCodition = "";
        }
        
        // device.user_id holds USER_INFO.ID, found from the user id and user type bound as the
        // first two parameters; ip is the third. Only these three values are bound, while the
        // names are spliced in as literals.
        String sql = new StringBuilder("delete FROM DEVICE d \r\n" + 
                "where user_id=(SELECT ID FROM USER_INFO ui where ui.USER_ID=? AND ui.USER_TYPE=?) \r\n")
                .append(customerCodition)
                .append(dgCondition)
                .append("AND d.IP=?\r\n").toString();
        try {
            Object[] params = { 
                    deviceDto.getUserId(),
                    deviceDto.getUserType().toString(),
                    deviceDto.getIp()};
            // Several rows can match the same identity, so any count of one or more is success.
            // Zero is logged together with the statement and its parameters.
            int i = queryRunner.update(conn, sql, params);
            if (i >= 1) {
                LOGGER.info("删除设备：{} {}台", deviceDto.getIp(), i);
                return true;
            }
            LOGGER.info("删除设备：{},不满足匹配条件：{},执行的sql：{}", deviceDto.getIp(), params, sql);
            return false;
        } catch (Exception e) {
            LOGGER.error("delete device by userCode failed", e);
            return false;
        }
    }
    
    /**
     * 物理删除未关联客户的脏数据
     * 
     * @return boolean
     */
    public boolean deleteWithDirty() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Physically removes every row without a customer, whatever its is_deleted or is_sync
        // value. Nothing is flagged for sync; the rows are simply gone.
        String sql = "delete from device where customer_id is null or customer_id = ''";
        try {
            queryRunner. update(sql);
            return true;
        } catch (Exception e) {
            LOGGER.error("delete device with dirty failed", e);
            return false;
        }
    }

    /**
     * 根据id批量删除设备
     * 
     * @param ids List<String>
     * @return boolean
     */
    public boolean batchDeleteByPrimaryKeys(List<String> ids) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Same logical delete as deleteByPrimaryKey, batched with one parameter row per id. Unlike
        // that method, no row count is checked.
        String sql = "update device set is_sync=0,is_deleted=1 where id=?";
        try {
            List<Object[]> paramsList = new ArrayList<>();
            for (String id : ids) {
                Object[] params = {id};
                paramsList.add(params);
            }
            queryRunner.batch(sql, paramsList.toArray(new Object[ids.size()][]));
            return true;
        } catch (Exception e) {
            LOGGER.error("batch delete device failed", e);
            return false;
        }
    }
    
    /**
     * Physical counterpart of batchDeleteByPrimaryKeys. Rows are removed rather than flagged, on
     * the caller's connection, so the deletes belong to whatever transaction the caller holds on
     * conn.
     */
    public boolean batchDeleteByPrimaryKeysWithPhysics(List<String> idList, Connection conn) {
        QueryRunner queryRunner = new QueryRunner();
        String sql = "delete from device where id=?";
        try {
            List<Object[]> paramsList = new ArrayList<>();
            for (String id : idList) {
                Object[] params = {id};
                paramsList.add(params);
            }
            queryRunner.batch(conn, sql, paramsList.toArray(new Object[idList.size()][]));
            return true;
        } catch (Exception e) {
            LOGGER.error("batch delete device failed", e);
            return false;
        }
    }

    /**
     * 根据id更新设备
     * 
     * @param record Device
     * @return boolean
     */
    public boolean updateByPrimaryKey(Device record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Rewrites every descriptive column from the record and leaves id, user_id and is_deleted
        // as they are. is_sync is forced to 0 and version_date to the database's current time, so
        // any edit puts the device among the rows selectWaitSync returns.
        String sql = "update device set "
                + "plugin_id=?, uri=?, name=?, vendor_id=?, type=?, model=?, "
                + " serial_number=?, hardware_version=?, software_version=?, last_state=?, created_date=?,"
                + " customer_id=?, group_id=?, project_code=?, protocol=?, ip=?, port=?, encoding=?, username=?, super_username=?, password=?, super_password=?,"
                + " com_port=?, state_remark=?, is_sync=0, version_date=CURRENT_TIMESTAMP " + "WHERE id=?";
        try {
            // 24 SET values followed by id for the WHERE clause, matching the placeholder order
            // above.
            Object[] params = {record.getPluginId(), record.getUri(), record.getName(), record.getVendorId(), record.getType().name(), record.getModel(),
                    record.getSerialNumber(), record.getHardwareVersion(), record.getSoftwareVersion(), record.getLastState().name(),
                    record.getCreatedDate(), record.getCustomerId(), record.getGroupId(), record.getProjectCode(), record.getProtocol(),
                    record.getIp(), record.getPort(), record.getEncoding(), record.getUsername(), record.getSuperUsername(),
                    record.getPassword(), record.getSuperPassword(), record.getComPort(), record.getStateRemark(), record.getId()};
            int i = queryRunner.update(sql, params);
            return i == 1 ? true : false;
        } catch (Exception e) {
            LOGGER.error("update device failed", e);
            return false;
        }
    }

    /**
     * 根据用户编号更新设备
     * 
     * @param columnKey String
     * @param columnValue Object
     * @param userCode String
     * @return boolean
     */
    public boolean updateByUserCode(String columnKey, Object columnValue, String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // columnKey is placed into the statement text as is and must be a column name of device;
        // only the value and userCode are bound. The result is true only when exactly one row was
        // updated.
        String sql = MessageFormat.format("update device set {0}=? WHERE user_id=?", columnKey);
        try {
            Object[] params = {columnValue, userCode};
            int i = queryRunner.update(sql, params);
            return i == 1 ? true : false;
        } catch (Exception e) {
            LOGGER.error("update device by userCode failed", e);
            return false;
        }
    }
    
    /**
     * 根据id更新同步状态，未同步时同时更新版本时间。
     * 
     * @param id String
     * @param isSync boolean
     * @param conn Connection
     * @return boolean
     */
    public boolean updateByIsSync(String id, boolean isSync, Connection conn) {
        // When isSync is false, version_date is also stamped with the current time. When it is
        // true, only the flag changes and the stored version stays.
        String sql = "update device set is_sync=?, version_date=CURRENT_TIMESTAMP WHERE id=?";
        if (isSync) {
            sql = "update device set is_sync=? WHERE id=?";
        }
        QueryRunner queryRunner = new QueryRunner();
        // i is declared outside the try so the count can be checked after it; an exception returns
        // false before that check.
        int i;
        try {
            Object[] params = {isSync, id};
            i=0;
            if(Objects.nonNull(conn)) {
                i = queryRunner.update(conn, sql, params);
            }else {
                queryRunner = new QueryRunner(datasource);
                i = queryRunner. update(sql, params);
            }
        } catch (Exception e) {
            LOGGER.error("update device by is_sync failed", e);
            return false;
        }
        return  i == 1 ? true : false;
    }
    
    /**
     * 根据设备登录用户及所属客户、分组、ip核心字段更新设备
     * 
     * @param userId String
     * @param userType UserType
     * @param customerName String
     * @param groupName String
     * @param record Device
     * @param conn Connection
     * @return boolean
     */
    public boolean updateByIdentify(String userId, UserType userType,
            String customerName, String groupName, Device record,
            Connection conn) {
        // Built the same way as in deleteByIdentify: MessageFormat's doubled quote yields one
        // quote, and quoteLiteral doubles the quotes inside the names.
        String groupCondition = MessageFormat.format("AND group_id=(SELECT dg.id FROM DEVICE_GROUP dg LEFT JOIN CUSTOMER c ON dg.PARENT_ID=c.ID  "
                + "WHERE dg.NAME=''{0}'' AND c.NAME=''{1}'') ", quoteLiteral(groupName), quoteLiteral(customerName));
        // A blank group name selects ungrouped devices by an empty or null group_id.
        if (StringUtils.isBlank(groupName)) {
            groupCondition = "AND (group_id = '' OR group_id is null)";
        }
        QueryRunner queryRunner = new QueryRunner();
        // Unlike updateByPrimaryKey, is_sync and version_date come from the record, so the stored
        // version is whatever the record carries rather than the current time. The customer is
        // matched by a bound name, while the group condition is spliced text.
        String sql = new StringBuilder("update device set "
                + "plugin_id=?, uri=?, name=?, vendor_id=?, type=?, model=?, "
                + " serial_number=?, hardware_version=?, software_version=?, last_state=?, created_date=?,"
                + " customer_id=?, group_id=?, project_code=?, protocol=?, ip=?, port=?, encoding=?, username=?, super_username=?, password=?, super_password=?,"
                + " com_port=?, state_remark=?, is_sync=?, version_date=? "
                + "WHERE USER_ID=(SELECT ID FROM USER_INFO ui where ui.USER_ID=? AND ui.USER_TYPE=?)  "
                + "AND customer_id=(SELECT id FROM CUSTOMER WHERE NAME=?) ")
                .append(groupCondition)
                .append("AND ip=?")
                .toString();
        try {
            // 30 values: 26 for the SET list, then user id, user type, customer name and the
            // record's ip. The same ip is both written and matched, so this call cannot give a
            // device a different ip.
            Object[] params = {record.getPluginId(), record.getUri(), record.getName(), record.getVendorId(), record.getType().name(), record.getModel(),
                    record.getSerialNumber(), record.getHardwareVersion(), record.getSoftwareVersion(), record.getLastState().name(),
                    record.getCreatedDate(), record.getCustomerId(), record.getGroupId(), record.getProjectCode(), record.getProtocol(),
                    record.getIp(), record.getPort(), record.getEncoding(), record.getUsername(), record.getSuperUsername(),
                    record.getPassword(), record.getSuperPassword(), record.getComPort(), record.getStateRemark(),
                    record.getIsSync(), record.getVersionDate(),
                    userId, userType.toString(), customerName, record.getIp()};
            // conn must be non-null, since this runner has no data source. More than one matching
            // row still counts as success.
            int i = queryRunner.update(conn, sql, params);
            if (i>0) {
                LOGGER.info("更新设备{}，version_date:{}",record.getIp(),record.getVersionDate());
                return true;
            }
            LOGGER.info("更新设备{}，version_date:{} 不成功",record.getIp(),record.getVersionDate());
            return false;
        } catch (Exception e) {
            LOGGER.error("update device failed", e);
            return false;
        }
    }

    /**
     * 根据字段选择设备
     * 
     * @param columnKey String
     * @param columnValue String
     * @param userCode String
     * @return List<Device>
     */
    public List<Device> selectByColumnValue(String columnKey, String columnValue, String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // columnKey is appended unbound, so it must be a device column name. Only non-deleted rows
        // of the given user are returned.
        String sql = new StringBuilder("select * from device where ").append(columnKey).append(" = ? and user_id=? and is_deleted=0").toString();
        // GenerousBeanProcessor matches columns to bean properties ignoring underscores and case,
        // so created_date fills createdDate.
        BeanListHandler<Device> handler = new BeanListHandler<Device>(Device.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<Device> devices = new ArrayList<>();
        Object[] params = {columnValue, userCode};
        try {
            // An empty result is an empty list; null is returned only after an exception, so
            // callers must handle both.
            devices = queryRunner.query(sql, handler, params);
            return devices;
        } catch (Exception e) {
            LOGGER.error("select device failed", e);
            return null;
        }
    }
    
    /**
     * 判断设备是否存在
     * 
     * @param device Device
     * @return boolean
     */
    public boolean deviceIsExist(Device device) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // A device is identified here by customer id, group id and ip among non-deleted rows.
        String sql = "select * from device where customer_id=? and group_id=? and ip=? and is_deleted=0";
        // BeanHandler maps only the first row and yields null when there is none, so the null
        // check decides the answer. An error also gives false, the same as absence.
        BeanHandler<Device> handler = new BeanHandler<Device>(Device.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        try {
            Object[] params = {device.getCustomerId(), device.getGroupId(), device.getIp()};
            Device deviceTemp = queryRunner.query(sql, handler, params);
            if(deviceTemp == null) {
                return false;
            }else {
                return true;
            }
        } catch (Exception e) {
            LOGGER.error("deviceIsExist failed", e);
            return false;
        }
    }

    /**
     * 根据id获取设备
     * 
     * @param id String
     * @return Device
     */
    public Device selectByPrimaryKey(String id) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Logically deleted rows are excluded, so a deleted id gives null just like an unknown
        // one; null also follows an exception.
        String sql = "select * from device where id=? and is_deleted=0";
        BeanHandler<Device> handler = new BeanHandler<Device>(Device.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        Object[] params = {id};
        try {
            return queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select device failed", e);
            return null;
        }
    }
    
    /**
     * 根据客户id获取所有设备
     * 
     * @param customerId String
     * @return List<Device>
     */
    public List<Device> selectByCustomerId(String customerId) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Errors are logged and the empty list is returned, so a failure looks like a customer
        // without devices.
        String sql = "select * from device where customer_id=? and is_deleted=0 order by created_date asc";
        BeanListHandler<Device> handler = new BeanListHandler<Device>(Device.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<Device> devices = new ArrayList<>();
        Object[] params = {customerId};
        try {
            devices = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select all device failed", e);
        }
        return devices;
    }
    
    /**
     * 获取所有设备
     * 
     * @return List<Device>
     */
    public List<Device> selectAll() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from device where is_deleted=0 order by created_date asc";
        BeanListHandler<Device> handler = new BeanListHandler<Device>(Device.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<Device> devices = new ArrayList<>();
        try {
            // The statement has no placeholders, so the parameter array is empty.
            Object[] params={};
            devices = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select all device failed", e);
        }
        return devices;
    }

    /**
     * 根据用户编号获取所有设备
     * 
     * @param userCode String
     * @return List<Device>
     */
    public List<Device> selectAll(String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // userCode is compared with device.user_id as stored; logically deleted rows are excluded
        // and the oldest come first.
        String sql = "select * from device where user_id=? and is_deleted=0 order by created_date asc";
        BeanListHandler<Device> handler = new BeanListHandler<Device>(Device.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<Device> devices = new ArrayList<>();
        try {
            Object[] params = {userCode};
            devices = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select all device failed", e);
        }
        return devices;
    }
    
    /**
     * 根据用户编号获取待同步的设备
     * 
     * @param userCode String
     * @return List<DeviceDto>
     */
    public List<DeviceDto> selectWaitSync(String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // No is_deleted filter, so logically deleted rows with is_sync=0 are returned alongside
        // edited ones. The left joins add customer_name, group_name and USER_INFO's user_type and
        // user_id, which the bean processor maps onto DeviceDto by name.
        String sql = "select d.*,c.NAME customer_name,dg.NAME group_name,ui.user_type,ui.user_id from device d \r\n" + 
                "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID \r\n" + 
                "LEFT JOIN DEVICE_GROUP dg ON dg.id=d.GROUP_ID  \r\n" + 
                "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID \r\n"+
                "where d.user_id=? and d.is_sync=0";
        BeanListHandler<DeviceDto> handler = new BeanListHandler<DeviceDto>(DeviceDto.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<DeviceDto> deviceDtos = new ArrayList<>();
        try {
            Object[] params = {userCode};
            deviceDtos = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select WaitSync device failed", e);
        }
        return deviceDtos;
    }
    
    /**
     * 根据设备登录用户及所属客户、分组、ip核心字段查询设备
     * 
     * @param deviceDto DeviceDto
     * @return List<DeviceDto>
     */
    public List<DeviceDto> selectByIdentify(DeviceDto deviceDto) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // The group name is escaped with quoteLiteral and spliced into a literal. The other four
        // values are bound in the order user id, user type, customer name, ip.
        String sql = new StringBuilder("select d.*,c.name customer_name,dg.name group_name,ui.user_id,ui.user_type from device d \r\n" + 
                "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID \r\n" + 
                "LEFT JOIN DEVICE_GROUP dg ON dg.id=d.group_id \r\n" + 
                "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID \r\n" + 
                "where ui.USER_ID=? AND ui.USER_TYPE=? AND c.NAME=? AND dg.NAME='").append(quoteLiteral(deviceDto.getGroupName())).append("' ")
                    .append("AND d.IP=?").toString();
        // For a blank group name the statement is replaced by one without the group join that
        // matches an empty or null group_id; the same four parameters apply.
        if (StringUtils.isBlank(deviceDto.getGroupName())) {
            sql = "select d.*,c.name customer_name,ui.user_id,ui.user_type from device d \r\n" +
                    "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID \r\n"+
                    "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID \r\n"+
                    "where ui.USER_ID=? AND ui.USER_TYPE=? AND c.NAME=? and (d.GROUP_ID='' OR d.GROUP_ID IS NULL) AND d.IP=?\r\n";
        }
        BeanListHandler<DeviceDto> handler = new BeanListHandler<DeviceDto>(DeviceDto.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        // Built before the try, so deviceDto and its userType must be non-null here or the
        // exception leaves this method.
        Object[] params = { 
                deviceDto.getUserId(),
                deviceDto.getUserType().toString(),
                deviceDto.getCustomerName(),
                 deviceDto.getIp()};
        try {
            List<DeviceDto> deviceDtoList = queryRunner.query(sql, handler, params);
                // No match returns null, not an empty list; null also follows an exception.
                if (deviceDtoList.isEmpty()) {
                    return null;
                }else {
                    return deviceDtoList;
                }
        } catch (Exception e) {
            LOGGER.error("select by identify failed", e);
            return null;
        }
    }
    
    /**
     * 根据用户编号获取所有设备的核心字段
     * 
     * @param userCode String
     * @return List<DeviceDto>
     */
    public List<DeviceDto> selectAllIdentify(String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Selects only id, ip, version_date and the names that identify a device, with no
        // is_deleted filter, so logically deleted devices are listed too.
        String sql = "select d.id,d.ip,d.version_date,c.NAME customer_name,dg.NAME group_name,ui.USER_TYPE user_type,ui.USER_ID user_id from device d \r\n" + 
                "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID \r\n" + 
                "LEFT JOIN DEVICE_GROUP dg ON dg.id=d.GROUP_ID \r\n" + 
                "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID \r\n" + 
                "where d.user_id=?";
        BeanListHandler<DeviceDto> handler = new BeanListHandler<DeviceDto>(DeviceDto.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<DeviceDto> deviceDtos = new ArrayList<>();
        try {
            Object[] params = {userCode};
            deviceDtos = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select AllIdentify device failed", e);
        }
        return deviceDtos;
    }

    /**
     * 根据用户编号获取所有设备及其客户、分组名称
     * 
     * @param userCode String
     * @return List<DeviceVo>
     */
    public List<DeviceVo> selectAllWithDeviceVo(String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // The inner select attaches the customer name and filters by user and deletion. The outer
        // left join adds group_name, which stays null when group_id matches no group.
        String innerSql = "SELECT d.*,c.NAME customer_name FROM DEVICE d LEFT JOIN CUSTOMER c WHERE d.CUSTOMER_ID=c.ID and d.user_id=? and d.is_deleted=0";
        String sql = new StringBuilder("select t.*,g.name group_name from (").append(innerSql).append(") t left join device_group g on t.group_id=g.id order by t.created_date asc")
                .toString();
        BeanListHandler<DeviceVo> handler = new BeanListHandler<DeviceVo>(DeviceVo.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<DeviceVo> deviceVoList = new ArrayList<>();
        try {
            Object[] params = {userCode};
            deviceVoList = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select all device failed", e);
        }
        return deviceVoList;
    }
    
    /**
     * 根据模糊关键词查询设备
     * 
     * @param parms String
     * @param deviceType String
     * @param deviceState String
     * @param custId String
     * @param groupId String
     * @param userCode String
     * @return List<DeviceVo>
     */
    public List<DeviceVo> selectDeviceByColumnName(String parms, String deviceType, String deviceState, String custId, String groupId, String userCode) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // size counts placeholders as they are appended: one for the LIKE pattern, one for each
        // optional filter present, and one for user_id.
        int size = 1;//查询参数的总个数
        StringBuilder sql = new StringBuilder("select t.*,g.name group_name from (SELECT d.*,c.NAME customer_name FROM DEVICE d ")
                .append("LEFT JOIN CUSTOMER c WHERE d.CUSTOMER_ID=c.ID AND d.is_deleted=0 and ")
                .append("(LOWER(CONCAT(c.NAME,d.NAME,d.IP,d.PORT,d.PROTOCOL,d.MODEL,d.SERIAL_NUMBER,d.HARDWARE_VERSION,d.SOFTWARE_VERSION)) LIKE ? ");
        // type and state are joined by OR inside the parentheses, so a row qualifies by keyword,
        // by type or by state. The customer, group and user filters outside the parentheses narrow
        // the result with AND.
        if (StringUtils.isNotBlank(deviceType)) {
            sql.append(" or d.\"TYPE\" = ? ");
            size++;
        }
        if (StringUtils.isNotBlank(deviceState)) {
            sql.append(" or d.LAST_STATE = ?");
            size++;
        }
        sql.append(")");
        if (StringUtils.isNotBlank(custId)) {
            sql.append(" and d.customer_id = ? ");
            size++;
        }
        if (StringUtils.isNotBlank(groupId)) {
            sql.append(" and d.group_id = ? ");
            size++;
        }
        sql.append("and d.user_id=?");
        size++;
        sql.append(") t left join device_group g on t.group_id=g.id and t.is_deleted=0 order by t.created_date asc");
        BeanListHandler<DeviceVo> handler = new BeanListHandler<DeviceVo>(DeviceVo.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<DeviceVo> devices = new ArrayList<>();
        // Params are filled in the same order the conditions were appended. Example: with
        // deviceType and groupId set and deviceState and custId blank, size is 4 and params are
        // [%kw%, deviceType, groupId, userCode].
        Object[] params = new Object[size];
        int count = 1;
        params[0] = new StringBuilder("%").append(parms).append("%").toString();
        
        if (StringUtils.isNotBlank(deviceType)) {
            params[count] = deviceType;
            count++;
        }
        if (StringUtils.isNotBlank(deviceState)) {
            params[count] = deviceState;
            count++;
        }
        if (StringUtils.isNotBlank(custId)) {
            params[count] = custId;
            count++;
        }
        if (StringUtils.isNotBlank(groupId)) {
            params[count] = groupId;
            count++;
        }
        try {
            // count now equals size - 1, the slot reserved for user_id.
            params[count] = userCode;
            devices = queryRunner.query(sql.toString(), handler, params);
        } catch (Exception e) {
            LOGGER.error("select device by columnName failed", e);
        }
        return devices;
    }

    /**
     * 根据设备分组获取设备
     * 
     * @param customerId String
     * @param groupId String
     * @return List<DeviceVo>
     */
    public List<DeviceVo> selectDeviceVoByGroupId(String customerId, String groupId) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Filters by the joined customer's id and by group_id; the outer join supplies group_name.
        String innerSql = "SELECT d.*,c.NAME customer_name FROM DEVICE d LEFT JOIN CUSTOMER c WHERE d.CUSTOMER_ID=c.ID and c.id=? and group_id=?  and d.is_deleted=0";
        String sql = new StringBuilder("select t.*,g.name group_name from (").append(innerSql).append(") t left join device_group g on t.group_id=g.id order by t.created_date asc")
                .toString();
        BeanListHandler<DeviceVo> handler = new BeanListHandler<DeviceVo>(DeviceVo.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<DeviceVo> deviceVoList = new ArrayList<>();
        Object[] params = {customerId, groupId};
        try {
            deviceVoList = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select all device failed", e);
        }
        return deviceVoList;
    }

    /**
     * 根据设备客户获取设备
     * 
     * @param customerId String
     * @return List<DeviceVo>
     */
    public List<DeviceVo> selectDeviceVoByCustomerId(String customerId) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        // Same shape as selectAllWithDeviceVo, but filtered by customer instead of user.
        String sql = "select t.*,g.name group_name from (SELECT d.*,c.NAME customer_name FROM DEVICE d LEFT JOIN CUSTOMER c WHERE d.CUSTOMER_ID=c.ID and d.is_deleted=0 and d.customer_id=?) t left join device_group g on t.group_id=g.id order by t.created_date asc";
        BeanListHandler<DeviceVo> handler = new BeanListHandler<DeviceVo>(DeviceVo.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<DeviceVo> deviceVoList = new ArrayList<>();
        Object[] params = {customerId};
        try {
            deviceVoList = queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select all device failed", e);
        }
        return deviceVoList;
    }
    
    /**
     * 根据设备ip集合获取设备
     * 
     * @param ipStr String
     * @param customerId String
     * @param groupId String
     * @return List<Device>
     */
    public List<Device> selectDeviceByIp(String ipStr,String customerId, String groupId) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        StringBuilder sql = new StringBuilder();
        // ipStr is a comma-separated list, optionally with each value in single quotes. Each value
        // becomes its own bound parameter rather than spliced text.
        List<String> ips = splitLiteralList(ipStr);
        sql.append("SELECT * FROM DEVICE WHERE customer_id=? and is_deleted=0 and ip in (");
        // One placeholder per ip, separated by commas: two ips give in (?,?).
        for (int k = 0; k < ips.size(); k++) {
            sql.append(k == 0 ? "?" : ",?");
        }
        sql.append(") ");

        BeanListHandler<Device> handler = new BeanListHandler<Device>(Device.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        List<Device> deviceList = new ArrayList<>();
        // With no ips the in-list would be empty, so an empty list is returned before any query
        // runs.
        if (ips.isEmpty()) {
            return deviceList;
        }
        
        // Layout: customerId at index 0, the ips at 1..n, and groupId in the last slot when
        // present. Example: ipStr 'a','b' with a groupId gives size 4 and params [customerId, a,
        // b, groupId].
        int size=1 + ips.size();//查询参数的总个数
        if (StringUtils.isNotBlank(groupId)) {
            sql.append("and group_id=? ");
            size++;
        }
        // order by goes after the optional group condition so that it stays at the end of the
        // statement.
        sql.append(" order by created_date asc ");
        Object[] params = new Object[size];
        params[0]=customerId;
        for (int k = 0; k < ips.size(); k++) {
            params[k + 1] = ips.get(k);
        }
                
        if (StringUtils.isNotBlank(groupId)) {
            params[size - 1]=groupId;
        }
        try {
            deviceList = queryRunner.query(sql.toString(), handler, params);
        } catch (Exception e) {
            LOGGER.error("select all device failed", e);
        }
        return deviceList;
    }

    /**
     * 将单引号转义为两个单引号，使值可以安全地放入带引号的SQL字面量中
     * 
     * @param value String
     * @return String
     */
    private static String quoteLiteral(String value) {
        // Each single quote becomes two, the escape for a quote inside a SQL literal: a'b becomes
        // a''b. A null value stays null.
        return StringUtils.replace(value, "'", "''");
    }

    /**
     * 将逗号分隔的值列表（可带单引号）拆分为单个值
     * 
     * @param value String
     * @return List<String>
     */
    private static List<String> splitLiteralList(String value) {
        List<String> items = new ArrayList<>();
        if (StringUtils.isBlank(value)) {
            return items;
        }
        // Splits on every comma before unquoting, so a comma cannot be part of a value. A part
        // wrapped in single quotes loses them and has its doubled quotes restored: 'x''y' becomes
        // x'y. Parts that end up empty, such as from a trailing comma or a bare '', are dropped.
        for (String part : value.split(",")) {
            String item = part.trim();
            if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) {
                item = StringUtils.replace(item.substring(1, item.length() - 1), "''", "'");
            }
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

}
