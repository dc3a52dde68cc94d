/*
 * Queries and maintains device rows, joining CUSTOMER, DEVICE_GROUP and USER_INFO so a device can
 * be described by owner user id and type, customer name, group name and IP instead of local keys.
 * The sync queries return devices still at is_sync 0, the identity lookups and deleteByIdentify
 * build SQL around that name-based identity, and getAssetDeviceList assembles a filtered query for
 * the asset list. Parameter values are bound through #name# placeholders; only fixed SQL fragments
 * are chosen and concatenated in code.
 */
package com.prirarix.pctool.plugins.device.dao;

import com.beust.jcommander.internal.Maps;
import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceParamDto;
import com.prirarix.pctool.plugins.device.pojo.bo.SyncDeviceDTO;

import java.util.List;

import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 设备dao
 *
 */
@Creatable
@Singleton
public class DeviceDao extends BaseDao<Device> {
    /**
     * Search types are compared with localized label text, so the searchType a caller sends must
     * equal the label in the running language; only "IP" is a fixed string.
     */
    private static final String DEVICE_NAME = DeviceNLSMessage.device_name;
    private static final String IP = "IP";
    private static final String MODEL = DeviceNLSMessage.device_model;
    private static final String SERIAL_NUMBER = DeviceNLSMessage.device_sn;
    private static final String HARDWARE_VERSION = DeviceNLSMessage.device_hardware_version;
    private static final String SOFTWARE_VERSION = DeviceNLSMessage.device_software_version;


    /**
     * 查询待同步的数据
     *
     * @param userId 用户id
     * @return 待同步的数据
     */
    public List<DeviceDTO> selectWaitSync(String userId) {
        // Joining customer and group names lets each unsynced device be sent with readable names
        // in place of local ids; missing customer or group leaves those columns null.
        return getSQLManager().execute(
            "select d.*,c.NAME customer_name,dg.NAME group_name,ui.user_type,ui.user_id from device d "
                + "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID "
                + "LEFT JOIN DEVICE_GROUP dg ON dg.id=d.GROUP_ID  "
                + "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID "
                + "where d.user_id=#userId# and d.is_sync=0",
            DeviceDTO.class, Maps.newHashMap("userId", userId));
    }

    /**
     * 根据id查询组名
     *
     * @param ids 历史id列表
     * @return 组名
     */
    public List<DeviceDTO> selectDeviceGroupById(List<String> ids) {
        // Reads TASK_PACKAGE_HISTORY, not DEVICE, so the ids must be history ids; only ID and
        // GROUP_NAME are filled in each returned DeviceDTO, and #join(ids)# expands the list into
        // the IN clause.
        return getSQLManager().execute(
            "SELECT tph.ID ,tph.GROUP_NAME \n" +
                "FROM TASK_PACKAGE_HISTORY tph\n" +
                "WHERE tph.ID in (#join(ids)#)",
            DeviceDTO.class, Maps.newHashMap("ids", ids));
    }

    /**
     * 根据任务历史包id查询组名
     *
     * @param ids 任务包id列表
     * @return 组名
     */
    public List<DeviceDTO> selectDeviceGroupByTaskPackageId(List<String> ids) {
        // Matches the ids against TASK_PACKAGE_HISTORY.ID with the same query as
        // selectDeviceGroupById.
        return getSQLManager().execute(
            "SELECT tph.ID ,tph.GROUP_NAME \n" +
                "FROM TASK_PACKAGE_HISTORY tph\n" +
                "WHERE tph.ID in (#join(ids)#)",
            DeviceDTO.class, Maps.newHashMap("ids", ids));
    }

    /**
     * 根据设备id查询组名
     *
     * @param ids 设备id列表
     * @return 组名
     */
    public List<DeviceDTO> selectDeviceGroupByDeviceId(List<String> ids) {
        // The LEFT JOIN keeps devices that have no group, returning them with a null group_name.
        return getSQLManager().execute(
            "SELECT d.ID,dg.NAME group_name \n" +
                "FROM DEVICE d \n" +
                "LEFT JOIN DEVICE_GROUP dg \n" +
                "ON d.GROUP_ID = dg.ID\n" +
                "WHERE d.ID in (#join(ids)#)",
            DeviceDTO.class, Maps.newHashMap("ids", ids));
    }

    /**
     * 通过身份标识查询设备
     *
     * @param deviceDto 设备dto
     * @return 设备
     */
    public List<DeviceDTO> selectByIdentify(SyncDeviceDTO deviceDto) {
        // Comparing c.NAME and dg.NAME in the WHERE clause means a device with no customer or no
        // group can never match this first query, because a null name fails the equality; for
        // example a device with group_id null is missed when groupName is "A".
        String sql = "select d.*,c.name customer_name,dg.name group_name,ui.user_id,ui.user_type from device d \r\n"
            + "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID \r\n"
            + "LEFT JOIN DEVICE_GROUP dg ON dg.id=d.group_id \r\n"
            + "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID \r\n"
            + "where ui.USER_ID=#userId# AND ui.USER_TYPE=#userType# AND c.NAME=#customerName# AND dg.NAME=#groupName# AND d.IP=#ip#";
        // A blank group name matches devices whose group_id is empty or null.
        if (StringUtils.isBlank(deviceDto.getGroupName())) {
            sql =
                "select d.*,c.name customer_name,dg.name group_name,ui.user_id,ui.user_type from device d \r\n"
                    + "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID \r\n"
                    + "LEFT JOIN DEVICE_GROUP dg ON dg.id=d.group_id \r\n"
                    + "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID \r\n"
                    + "where ui.USER_ID=#userId# AND ui.USER_TYPE=#userType# AND c.NAME=#customerName# AND (d.GROUP_ID='' or d.GROUP_ID is null) AND d.IP=#ip#";
        }
        // The DTO supplies userId, userType, customerName, groupName and ip as bound parameters;
        // every matching device is returned, so duplicates show up as extra list entries.
        return getSQLManager().execute(sql, DeviceDTO.class, deviceDto);
    }

    /**
     * 通过身份标识查询设备
     *
     * @param deviceDto 设备dto
     * @return 设备
     */
    public List<DeviceDTO> selectByIdentify(DeviceDTO deviceDto) {
        // Same identity lookup as the SyncDeviceDTO overload, for callers holding a DeviceDTO; its
        // blank-group branch below behaves identically.
        String sql = "select d.*,c.name customer_name,dg.name group_name,ui.user_id,ui.user_type from device d \r\n"
            + "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID \r\n"
            + "LEFT JOIN DEVICE_GROUP dg ON dg.id=d.group_id \r\n"
            + "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID \r\n"
            + "where ui.USER_ID=#userId# AND ui.USER_TYPE=#userType# AND c.NAME=#customerName# AND dg.NAME=#groupName# AND d.IP=#ip#";
        if (StringUtils.isBlank(deviceDto.getGroupName())) {
            sql =
                "select d.*,c.name customer_name,dg.name group_name,ui.user_id,ui.user_type from device d \r\n"
                    + "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID \r\n"
                    + "LEFT JOIN DEVICE_GROUP dg ON dg.id=d.group_id \r\n"
                    + "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID \r\n"
                    + "where ui.USER_ID=#userId# AND ui.USER_TYPE=#userType# AND c.NAME=#customerName# AND (d.GROUP_ID='' or d.GROUP_ID is null) AND d.IP=#ip#";
        }
        // Parameters are read from the DeviceDTO's properties.
        return getSQLManager().execute(sql, DeviceDTO.class, deviceDto);
    }

    /**
     * 物理删除
     *
     * @param ids 主键
     * @return 删除结果数
     */
    public Integer batchDeleteByPrimaryKeysWithPhysics(List<String> ids) {
        // A null or empty list returns 0 without running any delete.
        if (CollectionUtils.isNotEmpty(ids)) {
            return this.createLambdaQuery().andIn("id", ids).delete();
        }

        return 0;
    }

    /**
     * 查询所有设备
     *
     * @param userId 用户id
     * @return 所有设备
     */
    public List<DeviceDTO> selectAllIdentify(String userId) {
        // Returns every device of the user regardless of is_sync or is_deleted, along with the
        // names that make up its identity.
        return getSQLManager().execute(
            "select d.*,c.NAME customer_name,dg.NAME group_name,ui.USER_TYPE user_type,ui.USER_ID user_id "
                + "from device d \r\n"
                + "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID \r\n"
                + "LEFT JOIN DEVICE_GROUP dg ON dg.id=d.GROUP_ID \r\n"
                + "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID \r\n"
                + "where d.user_id=#userId#",
            DeviceDTO.class, Maps.newHashMap("userId", userId));
    }

    /**
     * 删除设备根据身份标识
     *
     * @param deviceDto 设备dto信息
     */
    public void deleteByIdentify(SyncDeviceDTO deviceDto) {
        // group_id的查询sql语句
        String dgCondition =
            " AND group_id=(SELECT dg.id FROM DEVICE_GROUP dg LEFT JOIN CUSTOMER c ON dg.PARENT_ID=c.ID " +
                " WHERE dg.NAME=#groupName# AND c.NAME=#customerName# limit 0,1) ";

        // 分组名称为空，group_id也为空
        if (StringUtils.isBlank(deviceDto.getGroupName())) {
            // Replaces the group subquery, which would otherwise find no group for a blank name
            // and match nothing.
            dgCondition = " AND (group_id ='' or group_id is null) ";
        }
        // 客户id的查询sql语句
        String customerCodition =
            " AND customer_id=(SELECT id FROM CUSTOMER WHERE NAME=#customerName# limit 0, 1 ) ";
        if (StringUtils.isBlank(deviceDto.getCustomerName())) {
            // With no customer name the customer filter is dropped entirely, so a device with the
            // same owner, group condition and IP is deleted under any customer.
            customerCodition = "";
        }
        // The owner is resolved from USER_INFO by external user id and type; the group subquery
        // finds the group by name under the named customer and takes the first hit, and when it
        // finds none group_id compares with null and no row is deleted.
        String sql =
            "delete FROM DEVICE d \r\n"
                + "where user_id=(SELECT ID FROM USER_INFO ui where ui.USER_ID=#userId# AND ui.USER_TYPE=#userType#) \r\n"
                + customerCodition
                + dgCondition
                + "AND d.IP=#ip#\r\n";
        // A physical delete bound to the DTO's userId, userType, customerName, groupName and ip.
        getSQLManager().executeUpdate(sql, deviceDto);
    }

    /**
     * 获取资产设备列表
     *
     * @param param 查询参数
     * @return 设备列表
     */
    public List<Device> getAssetDeviceList(DeviceParamDto param) {
        // Each filter is added only when its value is non-blank, so an empty parameter object
        // lists every non-deleted device.
        LambdaQuery<Device> query = createLambdaQuery();
        if (StringUtils.isNotBlank(param.getUserId())) {
            query.andEq("user_id", param.getUserId());
        }
        if (StringUtils.isNotBlank(param.getCustomerId())) {
            query.andEq("customer_id", param.getCustomerId());
        }
        if (StringUtils.isNotBlank(param.getGroupId())) {
            query.andEq("group_id", param.getGroupId());
        }
        // 搜索
        if (DEVICE_NAME.equals(param.getSearchType())) {
            query.andLike("name", param.getSearchKeywords());
        } else if (IP.equals(param.getSearchType())) {
            query.andLike("ip", param.getSearchKeywords());
        } else if (MODEL.equals(param.getSearchType())) {
            query.andLike("model", param.getSearchKeywords());
        } else if (SERIAL_NUMBER.equals(param.getSearchType())) {
            query.andLike("serial_number", param.getSearchKeywords());
        } else if (HARDWARE_VERSION.equals(param.getSearchType())) {
            query.andLike("hardware_version", param.getSearchKeywords());
        } else if (SOFTWARE_VERSION.equals(param.getSearchType())) {
            query.andLike("software_version", param.getSearchKeywords());
        }
        // 只查询没被删除的
        query.andEq("is_deleted", 0);
        // All added conditions are joined with AND.
        return query.select();
    }
}
