/*
 * Maintains device group rows whose PARENT_ID points at their customer, both for local soft
 * deletion and for syncing with USER_INFO identity. selectWaitSync and selectAllIdentify return
 * groups with customer name and owner identity, selectByIdentify resolves one by owner, customer
 * name and group name, and saveOrUpdateBatchByIdentify writes incoming groups. That save needs the
 * parent customers to exist first, since it looks each one up by name and skips groups whose
 * customer is missing.
 */
package com.prirarix.pctool.plugins.device.dao;

import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;
import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceGroupDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.SyncDeviceGroupDTO;

import java.util.List;
import java.util.Objects;

import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备分组dao
 *
 */
@Singleton
@Creatable
public class DeviceGroupDao extends BaseDao<DeviceGroup> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceGroupDao.class);


    /**
     * 删除对应客户下的所有设备组
     *
     * @param customerId 客户id
     * @return true 表示删除成功，反之删除失败
     */
    public boolean deleteGroupByCustomerId(String customerId) {
        // Soft delete: groups are flagged is_deleted 1 and reset to is_sync 0 so selectWaitSync
        // picks the change up, with version set to the current epoch milliseconds.
        DeviceGroup deviceGroup = new DeviceGroup();
        deviceGroup.setIsSync(0);
        deviceGroup.setIsDeleted(1);
        deviceGroup.setVersion(System.currentTimeMillis());
        // updateSelective writes only the non-null fields set above; a customer with no groups
        // yields 0 and therefore false even though nothing failed.
        int effectNum = createLambdaQuery().andEq(DeviceGroup::getParentId, customerId)
            .updateSelective(deviceGroup);
        return effectNum > 0;
    }

    /**
     * 查询待同步的用户分组
     *
     * @param userId 用户id
     * @return 待同步的用户分组dto
     */
    public List<SyncDeviceGroupDTO> selectWaitSync(String userId) {
        // Groups still at is_sync 0, each carrying its customer's name and owner identity.
        return getSQLManager().execute("select dg.*,c.NAME customer_name,ui.USER_ID user_id,ui.USER_TYPE user_type "
                + "from DEVICE_GROUP dg LEFT JOIN CUSTOMER c ON dg.PARENT_ID=c.ID LEFT JOIN "
                + "USER_INFO ui ON ui.ID=dg.USER_ID where dg.user_id=#userId# and dg.is_sync=0",
            SyncDeviceGroupDTO.class, Maps.newHashMap("userId", userId));
    }

    /**
     * 物理删除并返回数目
     *
     * @param ids 组id
     * @return 删除的组数目
     */
    public Integer batchDeleteByPrimaryKeysWithPhysics(List<String> ids) {
        // Physical delete of the listed ids through an IN condition.
        return this.createLambdaQuery().andIn("id", ids).delete();
    }

    /**
     * 查询对应user下所有组信息
     *
     * @param userId 用户id号
     * @return 组列表信息
     */
    public List<DeviceGroupDTO> selectAllIdentify(String userId) {
        return getSQLManager().execute(
            "select dg.*,c.NAME customer_name,ui.USER_ID user_id,ui.USER_TYPE user_type from DEVICE_GROUP dg\r\n"
                + "LEFT JOIN CUSTOMER c ON dg.PARENT_ID=c.ID \r\nLEFT JOIN USER_INFO ui ON ui.ID=dg.USER_ID \r\n"
                + "where dg.user_id=#userId#",
            DeviceGroupDTO.class, Maps.newHashMap("userId", userId));
    }

    /**
     * 根据用户信息，组名以及customer名通过dto对象查询对应选项
     *
     * @param deviceGroupDto dto对象
     * @return 符合条件的组选项
     */
    public DeviceGroup selectByIdentify(SyncDeviceGroupDTO deviceGroupDto) {
        // Parameters userId, userType, customerName and name come from the DTO; the joins tie the
        // group to its customer by PARENT_ID and to its owner by USER_ID.
        List<DeviceGroup> list =
            getSQLManager().execute(
                "select dg.* from DEVICE_GROUP dg LEFT JOIN CUSTOMER c ON dg.PARENT_ID=c.ID "
                    + "LEFT JOIN USER_INFO ui ON ui.ID=dg.USER_ID where ui.USER_ID=#userId# AND ui"
                    + ".USER_TYPE=#userType# AND c.NAME=#customerName# and dg.name=#name#",
                DeviceGroup.class, deviceGroupDto);
        // Any match returns the first row and logs a warning, so duplicate group names under one
        // customer resolve to whichever row comes first.
        if (CollectionUtils.isNotEmpty(list)) {
            LOGGER.warn("userid:{}, customer name:{}, exist same group name", deviceGroupDto.getUserId(),
                deviceGroupDto.getCustomerName());
            return list.get(0);
        }
        return null;

    }

    /**
     * 更新或保存更新DeviceGroup对象
     *
     * @param userId 用户信息
     * @param deviceGroupDtoList 组对象列表信息
     */
    public void saveOrUpdateBatchByIdentify(String userId, List<SyncDeviceGroupDTO> deviceGroupDtoList) {
        List<String> insertedList = Lists.newArrayList();
        for (SyncDeviceGroupDTO deviceGroupDto : deviceGroupDtoList) {
            // Overwrites the caller's DTO userId with the local user id before copying it into the
            // entity.
            deviceGroupDto.setUserId(userId);
            DeviceGroup saveGroup = new DeviceGroup();
            BeanUtilsExt.copyProperties(saveGroup, deviceGroupDto);
            saveGroup.setIsSync(1);

            // The parent is found by customer name among the user's non-deleted customers.
            Customer customer = getSQLManager().lambdaQuery(Customer.class).andEq(Customer::getName,
                deviceGroupDto.getCustomerName()).andEq(Customer::getUserId, userId).andEq(Customer::getIsDeleted,
                0).single();
            if (Objects.isNull(customer)) {
                LOGGER.error("sync {} group , no found parent customer{}", deviceGroupDto.getName(),
                    deviceGroupDto.getCustomerName());
                // Skips only this group; the rest of the batch continues.
                continue;
            }

            String customerId = customer.getId();
            saveGroup.setParentId(customerId);
            // parentIds holds only the customer id, so groups sit one level below their customer.
            saveGroup.setParentIds(customerId);

            // An existing group is found by the DTO's id here, not by name identity as in
            // selectByIdentify.
            DeviceGroup deviceGroup = this.getById(deviceGroupDto.getId());
            if (Objects.isNull(deviceGroup)) {
                // insertedList stops a second insert for a repeated name under the same customer within
                // one batch; later entries with that customer and name are dropped, not merged.
                if (!insertedList.contains(customerId + ":" + saveGroup.getName())) {
                    saveGroup.setId(null);
                    this.insert(saveGroup);
                    insertedList.add(customerId + ":" + saveGroup.getName());
                }
            } else {
                // Keeps the existing row's id so the template update writes the copied non-null
                // fields onto it.
                saveGroup.setId(deviceGroup.getId());
                this.updateTemplateById(saveGroup);
            }
        }
    }
}
