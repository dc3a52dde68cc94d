/*
 * Manages device groups through DeviceGroupDao and keeps their device rows in DeviceDao in step
 * with group changes. Local saves go through saveOrUpdate. It inserts new groups, or passes
 * existing ones to a private update that first stores a logically deleted copy of the old group
 * and its devices. Cloud data arrives through saveOrUpdateBatchByIdentify, which matches groups by
 * their identify fields and finds the parent customer by name. Most lookups are limited to the
 * user id that UserService supplies.
 */
package com.prirarix.pctool.basic.service;

import com.prirarix.pctool.basic.dao.CustomerDao;
import com.prirarix.pctool.basic.dao.DeviceDao;
import com.prirarix.pctool.basic.dao.DeviceGroupDao;
import com.prirarix.pctool.basic.dto.DeviceGroupDto;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.DeviceGroup;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.util.BasicDtoUtils;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class DeviceGroupService {
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceGroupService.class);

	@Inject
	private DeviceGroupDao deviceGroupDao;
	@Inject
	private UserService userService;
	@Inject
	private DeviceDao deviceDao;
	@Inject
	private CustomerDao customerDao;

	/**
	 * Used only by updateByPrimaryKey, to store the deleted snapshot of a renamed or moved group.
	 */
	private boolean insert(DeviceGroup deviceGroup) {
		return deviceGroupDao.insert(deviceGroup);
	}

	public boolean deleteByPrimaryKey(String id) {
		return deviceGroupDao.deleteByPrimaryKey(id);
	}

	public boolean deleteGroupByCustomerId(String customerId) {
		return deviceGroupDao.deleteGroupByCustomerId(customerId);
	}

	/**
	 * Removes a group matched by its identify fields, together with its devices. When no group
	 * matches it returns false and touches nothing. Otherwise it physically deletes every device
	 * whose group_id is the matched group's id for the current user, then deletes the group, both
	 * on the caller's connection. Devices go first so that none is left pointing at a removed
	 * group.
	 */
	public boolean deleteByIdentify(DeviceGroupDto deviceGroupDto, Connection conn) {
		DeviceGroup deviceGroup = deviceGroupDao.selectByIdentify(deviceGroupDto);
		if (Objects.isNull(deviceGroup)) {
			// 组不存在,无需删除，直接返回
			return false;
		}
		String userCode = userService.getLoginUserOrDefault().getId();
		List<Device> deviceList = deviceDao.selectByColumnValue("group_id", deviceGroup.getId(), userCode);
		List<String> idList = deviceList.stream().map(device -> device.getId()).collect(Collectors.toList());
		deviceDao.batchDeleteByPrimaryKeysWithPhysics(idList, conn);
		return deviceGroupDao.deleteByIdentify(deviceGroupDto, conn);
	}

	/**
	 * 修改分组时，如果名字或者上级分组发生改变，则将原分组及其下设备以逻辑删除的副本保存，再更新现有分组数据
	 */
	private boolean updateByPrimaryKey(DeviceGroup deviceGroup) {
		// The stored row must exist. Its name and parentId are compared with equals, so a change
		// to either one triggers the snapshot. Example: renaming group G from Core to Edge stores
		// a deleted copy named Core with a fresh UUID, gives copies of G's devices links to that
		// copy, then updates G in place.
		DeviceGroup oldDeviceGroup = selectByPrimaryKey(deviceGroup.getId());
		if (!oldDeviceGroup.getName().equals(deviceGroup.getName())
				|| !oldDeviceGroup.getParentId().equals(deviceGroup.getParentId())) {
			User user = userService.getLoginUserOrDefault();
			// 修改设备组的逻辑uuid
			oldDeviceGroup.setIsDeleted(true);
			oldDeviceGroup.setIsSync(false);
			// Only the snapshot gets a new UUID. The incoming group keeps the original id, which
			// is why the device lookup below still finds the group's devices by
			// deviceGroup.getId().
			oldDeviceGroup.setId(UUID.randomUUID().toString());
			insert(oldDeviceGroup);
			// {设备同步时设置逻辑删除}
			List<Device> deviceList = deviceDao.selectByColumnValue("group_id", deviceGroup.getId(), user.getId());
			for (Device deviceItem : deviceList) {
				// 逻辑删除原uuid 链接
				Device device = new Device();
				// Each device gets a deleted, unsynced twin that keeps its IP and points at the
				// snapshot group and the old parent customer. The live device is then moved to the
				// new parent customer and flagged for sync.
				device.setUserId(user.getId());
				device.setCustomerId(oldDeviceGroup.getParentId());
				device.setGroupId(oldDeviceGroup.getId());
				device.setIp(deviceItem.getIp());
				device.setIsSync(false);
				device.setIsDeleted(true);
				deviceDao.insert(device);
				// 将副本替换到正式库
				deviceItem.setCustomerId(deviceGroup.getParentId());
				deviceItem.setIsSync(false);
				deviceDao.updateByPrimaryKey(deviceItem);
			}
		}
		return deviceGroupDao.updateByPrimaryKey(deviceGroup);
	}

	public DeviceGroup selectByPrimaryKey(String id) {
		return deviceGroupDao.selectByPrimaryKey(id);
	}

	/**
	 * Restricted to rows of the current user, unlike selectByNameAndPid, which passes no user id.
	 */
	public DeviceGroup selectGroupByName(String customerId, String name) {
		String userCode = userService.getLoginUserOrDefault().getId();
		return deviceGroupDao.selectGroupByName(customerId, name, userCode);
	}

	public DeviceGroup selectByNameAndPid(String customerId, String name) {
		return deviceGroupDao.selectByNameAndParentId(customerId, name);
	}

	public List<DeviceGroup> selectByParentId(String parentId) {
		return deviceGroupDao.selectByParentId(parentId);
	}

	public List<DeviceGroup> selectAll() {
		return deviceGroupDao.selectAll();
	}

	public List<DeviceGroupDto> selectWaitSync() {
		String userCode = userService.getLoginUserOrDefault().getId();
		return deviceGroupDao.selectWaitSync(userCode);
	}

	public List<DeviceGroupDto> selectAllIdentify() {
		String userCode = userService.getLoginUserOrDefault().getId();
		return deviceGroupDao.selectAllIdentify(userCode);
	}

	/**
	 * 保存或更新从云端同步的的设备分组信息
	 */
	public void saveOrUpdateBatchByIdentify(List<DeviceGroupDto> deviceGroupDtoList, Connection conn) throws Exception {
		// 交给Service层进行转换，主要是收集客户端唯一标识
		User user = userService.getLoginUser();
		// Each DTO is handled on its own. One whose customer name has no local customer for this
		// user is logged and skipped, and the rest of the batch still proceeds.
		for (DeviceGroupDto deviceGroupDto : deviceGroupDtoList) {
			// Dto转换Entity，然后新进同步的Entity会带有客户端的信息
			DeviceGroup deviceGroupCloud = BasicDtoUtils.toEntity(user, DeviceGroup.class, deviceGroupDto);
			String userCode = userService.getLoginUser().getId();
			// 分组设置父级客户
			Customer customer = customerDao.selectByName(deviceGroupDto.getCustomerName(), userCode);
			if (Objects.isNull(customer)) {
				LOGGER.error("同步{}分组时，未发现父级客户{}", deviceGroupDto.getName(), deviceGroupDto.getCustomerName());
				continue;
			}
			String customerId = customer.getId();
			// The customer becomes both parentId and the whole parentIds path, so a synced group
			// sits directly under its customer.
			deviceGroupCloud.setParentId(customerId);
			deviceGroupCloud.setParentIds(customerId);
			
			// Existing groups are matched by the DTO's identify fields, not by id. No match means
			// a plain insert of the converted entity on the caller's connection.
			DeviceGroup deviceGroup = deviceGroupDao.selectByIdentify(deviceGroupDto);
			if (Objects.isNull(deviceGroup)) {
				deviceGroupDao.insert(deviceGroupCloud, conn);
			} else {
				// 先将原来的备份下来再更新覆盖
				// 创建可以恢复的对象
				DeviceGroup oldDeviceGroup = new DeviceGroup();
				// The backup is a new deleted, unsynced group that carries the old name and
				// parent. It is not the stored row itself, so the stored row keeps its id for
				// updateByIdentify.
				oldDeviceGroup.setId(UUID.randomUUID().toString());
				oldDeviceGroup.setName(deviceGroup.getName());
				oldDeviceGroup.setParentId(deviceGroup.getParentId());	
				oldDeviceGroup.setParentIds(deviceGroup.getParentIds());				
				oldDeviceGroup.setUserId(user.getId());
				oldDeviceGroup.setIsSync(false);
				oldDeviceGroup.setIsDeleted(true);
				deviceGroupDao.insert(oldDeviceGroup, conn);
				// {设备同步时设置逻辑删除}			
				List<Device> deviceList = deviceDao.selectByColumnValue("group_id", deviceGroup.getId(), userCode);
				// Every device of the existing group is inserted again, marked deleted and
				// unsynced, and linked to the backup group and the group's old parent customer.
				for (Device device : deviceList) {
					// 逻辑删除原uuid 链接
					device.setUserId(user.getId());
					device.setCustomerId(deviceGroup.getParentId());
					device.setGroupId(oldDeviceGroup.getId());
					device.setIp(device.getIp());
					device.setIsSync(false);
					device.setIsDeleted(true);
					deviceDao.insert(device, conn);
				}
				// The live group is overwritten in place. It is located by the DTO's user id, user
				// type, customer name and group name.
				deviceGroupDao.updateByIdentify(deviceGroupDto.getUserId(), deviceGroupDto.getUserType(), deviceGroupDto.getCustomerName(), deviceGroupDto.getName(), deviceGroupCloud, conn);
			}
		}
	}

	public List<DeviceGroup> selectByType(String type) {
		String userCode = userService.getLoginUserOrDefault().getId();
		return deviceGroupDao.selectByType(type, userCode);
	}

	/**
	 * Sets the current user id on the group before saving. A group whose id is not stored yet is
	 * inserted as given; otherwise updateByPrimaryKey applies the snapshot rule.
	 */
	public boolean saveOrUpdate(DeviceGroup group) {
		String userCode = userService.getLoginUserOrDefault().getId();
		group.setUserId(userCode);
		DeviceGroup newGroup = deviceGroupDao.selectByPrimaryKey(group.getId());
		if (newGroup == null) {
			return deviceGroupDao.insert(group);
		} else {
			return updateByPrimaryKey(group);
		}
	}

	/**
	 * Saves each group through saveOrUpdate, in list order.
	 */
	public void saveOrUpdateBatch(List<DeviceGroup> deviceGroupList) throws Exception {
		for (DeviceGroup deviceGroup : deviceGroupList) {
			saveOrUpdate(deviceGroup);
		}
	}

	public boolean batchDeleteByPrimaryKey(List<String> ids) {
		return deviceGroupDao.batchDeleteByPrimaryKeys(ids);
	}

	public boolean batchDeleteByPrimaryKeysWithPhysics(List<String> idList) {
		return deviceGroupDao.batchDeleteByPrimaryKeysWithPhysics(idList);
	}

	public boolean updateByIsSync(String id, boolean isSync, Connection conn) {
		return deviceGroupDao.updateByIsSync(id, isSync, conn);
	}
}
