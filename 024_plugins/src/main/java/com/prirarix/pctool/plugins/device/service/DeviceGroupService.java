/*
 * Creates, renames and soft-deletes device groups, which sit under a customer through parentId,
 * and lists them by parent. Writes stamp isSync 0 and a millisecond version and then schedule a
 * DataRoamingService sync: 1000 ms after an add or edit, and 5000 ms after deleting a group with
 * its devices. addGroup and editGroup return 0 when the name is already taken under the same
 * parent.
 */
package com.prirarix.pctool.plugins.device.service;

import cn.hutool.core.util.ObjectUtil;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.dao.DeviceGroupDao;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Creatable
public class DeviceGroupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceGroupService.class);

    @Inject
    private DeviceGroupDao deviceGroupDao;
    @Inject
    private DeviceDao deviceDao;
    @Inject
    private StatisticsService statisticsService;
    @Inject
    private DataRoamingService dataRoamingService;

    /**
     * 获取对应分组
     *
     * @param id 分组id
     * @return DeviceGroup
     */
    public DeviceGroup getById(String id) {
        return deviceGroupDao.getById(id);
    }

    /**
     * 添加分组数据
     *
     * @param deviceGroup 需要添加的数据
     * @return 插入返回的主键, 0 代表分组名字已存在
     */
    public Integer addGroup(DeviceGroup deviceGroup) {
        String userId = UserUtils.getUserId();
        // The duplicate check covers only this user's live groups under the same parent, so the
        // same name may exist under another customer.
        DeviceGroup dbData = deviceGroupDao.getSQLManager()
                .lambdaQuery(DeviceGroup.class)
                .andEq(DeviceGroup::getUserId, userId)
                .andEq(DeviceGroup::getName, deviceGroup.getName())
                .andEq(DeviceGroup::getIsDeleted, 0)
                .andEq(DeviceGroup::getParentId, deviceGroup.getParentId())
                .single("id");
        if (dbData != null) {
            return 0;
        }
        deviceGroup.setUserId(userId);
        deviceGroup.setCreatedDate(new Date());
        deviceGroup.setIsDeleted(0);
        deviceGroup.setIsSync(0);
        deviceGroup.setVersion(System.currentTimeMillis());
        // The generated key is read with getInt, so the caller gets the new id as an int.
        int i = deviceGroupDao.insertReturnKey(deviceGroup).getInt();
        dataRoamingService.syncDataDelay(1000);
        return i;
    }

    /**
     * 根据 groupID 删除分组以及对应的所有设备
     *
     * @param id 分组id
     */
    public void delGroup(String id) {
        // Unlike delCustomer, these two updates run without a transaction. The group row and every
        // device with this groupId are marked deleted through template updates that touch only the
        // set fields.
        DeviceGroup deviceGroup = new DeviceGroup();
        deviceGroup.setId(id);
        deviceGroup.setIsDeleted(1);
        deviceGroup.setIsSync(0);
        deviceGroup.setVersion(System.currentTimeMillis());
        deviceGroupDao.updateTemplateById(deviceGroup);
        Device device = new Device();
        device.setIsDeleted(1);
        device.setIsSync(0);
        device.setVersion(System.currentTimeMillis());
        deviceDao.createLambdaQuery()
                .andEq(Device::getGroupId, id)
                .updateSelective(device);
        dataRoamingService.syncDataDelay(5000);
    }

    public List<DeviceGroup> selectByParentId(String parentId) {
        return deviceGroupDao.createLambdaQuery()
                .andEq(DeviceGroup::getParentId, parentId)
                .andEq(DeviceGroup::getIsDeleted, false)
                .select();
    }

    public Integer editGroup(String id, String name, String customerId, String groupContactPerson, String groupContactPersonPhone) {
        // The name lookup matches on name and parent only, so rows of any user or deletion state
        // count. A match carrying the same id is the group itself and is allowed.
        DeviceGroup dbData = deviceGroupDao.createLambdaQuery()
                .andEq(DeviceGroup::getName, name)
                .andEq(DeviceGroup::getParentId, customerId)
                .single("id");
        if (ObjectUtil.isNotNull(dbData) && !id.equals(dbData.getId())) {
            // 同一客户下已存在同名的其他分组
            return 0;
        }
        // Only id, name, contacts, sync flag and version are set, so parentId and other columns
        // stay unchanged; customerId serves only the check above.
        DeviceGroup deviceGroup = new DeviceGroup();
        deviceGroup.setId(id);
        deviceGroup.setName(name);
        deviceGroup.setIsSync(0);
        deviceGroup.setVersion(System.currentTimeMillis());
        deviceGroup.setGroupContactPerson(groupContactPerson);
        deviceGroup.setGroupContactPersonPhone(groupContactPersonPhone);
        deviceGroupDao.updateTemplateById(deviceGroup);
        dataRoamingService.syncDataDelay(1000);
        return 1;
    }
}
