/*
 * Stores and queries network devices through DeviceDao and ties each one to a customer and an
 * optional group. Local edits go through saveOrUpdate and updateByPrimaryKey, which keep a
 * logically deleted copy of a device whenever its customer or group changes. Cloud data goes
 * through saveOrUpdateBatchByIdentify, which finds customer and group by name and then inserts or
 * updates matched devices. Most reads pass the current user's id so results stay per user, and
 * selectDeviceByColumnName turns free text into type and state filters.
 */
package com.prirarix.pctool.basic.service;

import com.prirarix.pctool.basic.dao.CustomerDao;
import com.prirarix.pctool.basic.dao.DeviceDao;
import com.prirarix.pctool.basic.dao.DeviceGroupDao;
import com.prirarix.pctool.basic.dto.DeviceDto;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.DeviceGroup;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.entity.enums.DeviceType;
import com.prirarix.pctool.basic.util.BasicDtoUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class DeviceService {
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceService.class);

	@Inject
	private DeviceDao deviceDao;
	@Inject
	private CustomerDao customerDao;
	@Inject
	private UserService userService;
	@Inject
	private DeviceGroupDao deviceGroupDao;
	@Inject
	protected IEclipseContext context;

	public boolean insert(Device device) {
		return deviceDao.insert(device);
	}

	/**
	 * Sets the login user's id on the device. It then inserts the device when its id is not stored
	 * yet, or hands it to updateByPrimaryKey, which may snapshot the old row.
	 */
	public boolean saveOrUpdate(Device device) throws Exception {
		String userCode = userService.getLoginUser().getId();
		device.setUserId(userCode);
		Device deviceOld =deviceDao.selectByPrimaryKey(device.getId());
		if (deviceOld == null) {
			return insert(device);
		} else {
			return updateByPrimaryKey(device);
		}
	}

	public void saveOrUpdateBatch(List<Device> deviceList) throws Exception {	
		for (Device device : deviceList) {
			saveOrUpdate(device);
		}
	}

	/**
	 * Merges devices pulled from the cloud, each written on the caller's connection. A DTO whose
	 * customer name is unknown is logged and skipped. An unknown group name is only logged, and
	 * the device keeps whatever group the conversion gave it.
	 */
	public void saveOrUpdateBatchByIdentify(List<DeviceDto> deviceDtoList, Connection conn) throws Exception {
		// 交给Service层进行转换，主要是收集客户端唯一标识
		User user = userService.getLoginUser();
		for (DeviceDto deviceDto : deviceDtoList) {
			// Dto转换Entity，然后新进同步的Entity会带有客户端的信息
			Device deviceCloud = BasicDtoUtils.toEntity(user, Device.class, deviceDto);	
			// 没有任何登录凭据的设备标记为未完善
			if (StringUtils.isBlank(deviceCloud.getUsername())
					&& StringUtils.isBlank(deviceCloud.getPassword()) && StringUtils.isBlank(deviceCloud.getSuperPassword())) 
				{
				// The device is marked incomplete only when all three credential fields are blank;
				// any one non-blank field keeps the converted state.
				deviceCloud.setLastState(DeviceState.NO_COMPLETION);
				}
			String userCode = userService.getLoginUser().getId();			
			Customer  customer = customerDao.selectByName(deviceDto.getCustomerName(), userCode);
			if (Objects.isNull(customer)) {
				LOGGER.error("同步{}设备时，未发现所属客户{}", deviceDto.getIp(), deviceDto.getCustomerName());
				continue;
			}
			String customerId = customer.getId();
			// 网络设备设置客户
			deviceCloud.setCustomerId(customerId);					
			if (StringUtils.isNotBlank(deviceDto.getGroupName())) {		
				DeviceGroup deviceGroup = deviceGroupDao.selectByNameAndParentId(customerId, deviceDto.getGroupName());
				if (deviceGroup == null) {
					LOGGER.error("无法找到分组名为“{}” 的对象", deviceDto.getGroupName());
				} else {
					String groupId = deviceGroup.getId();
					// 网络设备设置分组
					deviceCloud.setGroupId(groupId);	
				}
			}
			// 查询是否存在相同的设备
			List<DeviceDto> deviceDtoListTemp = deviceDao.selectByIdentify(deviceDto);		
			// A null match, or a DTO flagged as a repeat, becomes a new row with a fresh UUID.
			// Example: a DTO with isRepeat true that matches a stored device is inserted beside
			// that device instead of overwriting it.
			if (Objects.isNull(deviceDtoListTemp) || deviceDto.getIsRepeat()) {
				deviceCloud.setId(UUID.randomUUID().toString());	//新增或复制的设备，生成一个新的uuid
				deviceDao.insert(deviceCloud, conn);
			} else if (StringUtils.isNotBlank((deviceDtoListTemp.get(0)).getIp())){
				DeviceDto existingDto = deviceDtoListTemp.get(0);
				//先将原来的备份下来再更新覆盖
				Device oldDevice = deviceDao.selectByPrimaryKey(existingDto.getId());
				//如果变更所属客户或分组，重新生成uuid
				if (!StringUtils.equals(existingDto.getCustomerId(), oldDevice.getCustomerId())
						|| !StringUtils.equals(existingDto.getGroupId(), oldDevice.getGroupId())) {						
					// 将旧设备record添加为逻辑删除，并改动uuid设备后插入
					oldDevice.setIsSync(false);
					oldDevice.setIsDeleted(true);
					oldDevice.setId(UUID.randomUUID().toString());
					deviceDao.insert(oldDevice, conn);
				}
				// The live row is updated in place. It is located by the DTO's user id, user type,
				// customer name and group name, not by the device id.
				deviceDao.updateByIdentify(deviceDto.getUserId(), deviceDto.getUserType(), deviceDto.getCustomerName(), deviceDto.getGroupName(), deviceCloud, conn);
			}
		}
	}

	public List<DeviceDto> selectByIdentify(DeviceDto deviceDto) {
		return deviceDao.selectByIdentify(deviceDto);
	}
	
	/**
	 * Sets one user id on every device, then inserts them all in a single batch call.
	 */
	public boolean batchInsert(List<Device> deviceList) {
		String userCode = userService.getLoginUserOrDefault().getId();
		for (Device device : deviceList) {
			device.setUserId(userCode);
		}
		return deviceDao.batchInsert(deviceList);
	}

	public boolean deleteByPrimaryKey(String id) {
		return deviceDao.deleteByPrimaryKey(id);
	}

	public boolean deleteByCustId(String custId) {
		return deviceDao.deleteByCustId(custId);
	}

	public boolean deleteByGroupId(String groupId) {
		return deviceDao.deleteByGroupId(groupId);
	}

	public boolean deleteByIdentify(DeviceDto deviceDto, Connection conn) {
		return deviceDao.deleteByIdentify(deviceDto, conn);
	}
	
	public boolean deleteWithDirtyTemp() {
		return deviceDao.deleteWithDirty();
	}

	public boolean batchDeleteByPrimaryKey(List<String> ids) {
		return deviceDao.batchDeleteByPrimaryKeys(ids);
	}

	public boolean batchDeleteByPrimaryKeysWithPhysics(List<String> idList, Connection conn) {
		return deviceDao.batchDeleteByPrimaryKeysWithPhysics(idList, conn);
	}

	/**
	 * Snapshot rule for local edits. If the stored row's customer or group differs from the new
	 * values, the old row is reinserted with a new UUID, marked deleted and unsynced, before the
	 * live row is updated. The comparison treats two nulls as equal. Example: moving a device from
	 * group A to group B leaves a deleted copy under A and the live row under B. A device with no
	 * stored row is only passed to the update.
	 */
	public boolean updateByPrimaryKey(Device device) throws Exception {
		String userCode = userService.getLoginUser().getId();
		device.setUserId(userCode);
		Device oldDevice = deviceDao.selectByPrimaryKey(device.getId());
		if (oldDevice != null) {
			boolean isChangeCustomer = !StringUtils.equals(oldDevice.getCustomerId(), device.getCustomerId());
			boolean isChangeGroup = !StringUtils.equals(oldDevice.getGroupId(), device.getGroupId());
			if(isChangeCustomer || isChangeGroup){
				oldDevice.setId(UUID.randomUUID().toString());
				oldDevice.setIsSync(false);
				oldDevice.setIsDeleted(true);
				deviceDao.insert(oldDevice);				
			}
		}
		return deviceDao.updateByPrimaryKey(device);
	}
	
	public boolean updateByIsSync(String id, boolean isSync, Connection conn) {
		return deviceDao.updateByIsSync(id, isSync, conn);
	}

	/**
	 * Uses the login user's id; the overload at the end takes the user id from the caller instead.
	 */
	public List<Device> selectByColumnValue(String columnKey, String columnValue) throws Exception {
		String userCode = userService.getLoginUser().getId();
		return deviceDao.selectByColumnValue(columnKey, columnValue,userCode);
	}

	public boolean deviceIsExist(Device device) {
		return deviceDao.deviceIsExist(device);
	}

	public List<Device> selectByCustomerId(final String customerId) {
		List<Device> deviceList = deviceDao.selectByCustomerId(customerId);
		return deviceList;
	}

	public Device selectByPrimaryKey(String id) {
		Device device = deviceDao.selectByPrimaryKey(id);
		return device;
	}

	public List<Device> selectAllWithLoginUser() {
		String userCode = userService.getLoginUserOrDefault().getId();
		List<Device> deviceList = deviceDao.selectAll(userCode);
		return deviceList;
	}

	public List<DeviceDto> selectWaitSync() {
		String userCode = userService.getLoginUserOrDefault().getId();
		List<DeviceDto> deviceDtoList = deviceDao.selectWaitSync(userCode);
		return deviceDtoList;
	}
	
	public List<DeviceDto> selectAllIdentify() {
		String userCode = userService.getLoginUserOrDefault().getId();
		return deviceDao.selectAllIdentify(userCode);
	}
	
	public List<DeviceVo> selectAllWithDeviceVo() {
		String userCode = userService.getLoginUserOrDefault().getId();
		List<DeviceVo> deviceList = deviceDao.selectAllWithDeviceVo(userCode);
		return deviceList;
	}

	public List<DeviceVo> selectDeviceVoByCustomerId(String customerId) {
		List<DeviceVo> deviceList = deviceDao.selectDeviceVoByCustomerId(customerId);
		return deviceList;
	}
	// 通过全字符匹配客户或者分组下的设备信息
	public List<DeviceVo> selectDeviceByColumnName(String parms, String custId, String groupId) throws SQLException {
		// parms must be non-null. The parse attempts below catch any failure, but the lowercasing
		// at the end does not.
		String userCode = userService.getLoginUserOrDefault().getId();
		// 尝试将查询参数解析为设备型号和设备状态，无法解析时保持为空
		String deviceType = "";
		String deviceState = "";
		// When DeviceType.get or DeviceState.get fails on text that names no type or state, the
		// failure is swallowed and that filter stays an empty string. The text can match a type, a
		// state, both or neither.
		try {
			DeviceType type = DeviceType.get(parms);
			deviceType = type.name();
		}catch (Exception e) {
			
		}
		try {
			DeviceState state = DeviceState.get(parms);
			deviceState = state.name();
		}catch (Exception e) {
			
		}
		// parms.toLowerCase(),小写通配，避免设备型号大小写不匹配
		return deviceDao.selectDeviceByColumnName(parms.toLowerCase(), deviceType, deviceState, custId, groupId, userCode);
	}

	public List<DeviceVo> selectDeviceVoByGroupId(String customerId, String groupId) {
		List<DeviceVo> deviceList = deviceDao.selectDeviceVoByGroupId(customerId, groupId);
		return deviceList;
	}
	
	public List<Device> selectDeviceByIp(String ipStr, String customerId, String groupId) {
		return deviceDao.selectDeviceByIp(ipStr, customerId, groupId);
	}
	
	/**
	 * Runs the same query as the other overload, but with a user id supplied by the caller.
	 */
	public List<Device> selectByColumnValue(String columnKey, String columnValue, String userCode) {
		return deviceDao.selectByColumnValue(columnKey, columnValue, userCode);
	}
	
	
}
