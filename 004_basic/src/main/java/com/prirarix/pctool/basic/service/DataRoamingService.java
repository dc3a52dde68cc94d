/*
 * Uploads locally pending customers, device groups and devices to a remote endpoint as one JSON
 * payload, marks them as synced locally, and can then download remote changes into the local
 * database. syncWithThread checks a config toggle and schedules sync on a background thread. sync
 * runs checkCondition, then syncToCloud, and, unless upload-only, syncToClient, reporting the
 * outcome through event-broker topics, error dialogs and logs. Each direction checks the
 * conditions again and works on one JDBC connection with auto-commit off, rolling back and
 * rethrowing on failure. Upload passes devices through deviceHandle first; download applies
 * deletions before saves and then publishes a data-change event.
 */
package com.prirarix.pctool.basic.service;

import com.prirarix.pctool.basic.dto.CustomerDto;
import com.prirarix.pctool.basic.dto.DataRoamingDto;
import com.prirarix.pctool.basic.dto.DeviceDto;
import com.prirarix.pctool.basic.dto.DeviceGroupDto;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.HttpClientUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;
import com.prirarix.pctool.crt.utils.URIUtil;

import java.net.ConnectException;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance; every sync run takes its lock object, so an upload and a download
 * never overlap inside this service.
 */
@Singleton
@Creatable
public class DataRoamingService {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataRoamingService.class);

	@Inject
	private UserService userService;
	@Inject
	private CustomerService customerService;
	@Inject
	private DeviceService deviceService;
	@Inject
	private DeviceGroupService deviceGroupService;
	@Inject
	private DataSource dataSource;
	/**
	 * Monitor held for a whole sync run, so runs scheduled close together execute one after
	 * another instead of interleaving.
	 */
	private final Object lockObj = new Object();
	@Inject
	private IEventBroker eventBroker;

	@Inject
	private DeviceSyncConfigService syncConfigService;

	/**
	 * Uses a default delay of 10 seconds.
	 */
	public void syncWithThread(boolean onlyUpload) {
		syncWithThread(onlyUpload, 10);
	}

	/**
	 * With the toggle off nothing is scheduled; otherwise the call returns at once and any result
	 * or failure appears only as an event, a dialog or a log line.
	 */
	public void syncWithThread(boolean onlyUpload, int delay) {
		if (!syncConfigService.getSyncToggle()) {
			return;
		}
		ThreadUtils.schedule(() -> sync(onlyUpload), delay, TimeUnit.SECONDS);
	}

	/**
	 * Upload always runs before download, and a failed upload returns before download is tried; an
	 * upload-only run sends no finished event on success.
	 */
	private void sync(boolean onlyUpload) {

		synchronized (lockObj) {
			try {
				// A PctoolException from the precondition check goes out as the finished event
				// carrying its message, not as a dialog.
				this.checkCondition();
			} catch (PctoolException e) {
				eventBroker.send("com/prirarix/pctool/basic/sync/finished", e.getMessage());
				return;
			}
			LOGGER.info(Thread.currentThread().getName() + "开始同步.........");
			// 上传数据到云端
			try {
				this.syncToCloud();
			} catch (PctoolException e) {
				eventBroker.send("com/prirarix/pctool/basic/sync/finished", e.getMessage());
				return;
			} catch (ConnectException e) {
				LOGGER.error("同步：上传数据到云端失败，无法连接到网络！", e);
				DialogUtils.error("同步：上传数据到云端失败，无法连接到网络！");
				return;
			} catch (Exception e) {
				LOGGER.error("同步：上传数据到云端失败", e);
				DialogUtils.error("同步：上传数据到云端失败！！！");
				return;
			}

			// 下载云端数据到本地
			if (!onlyUpload) {
				try {
					this.syncToClient();
				} catch (ConnectException e) {
					LOGGER.error("同步：下载数据到本地失败，无法连接到网络！", e);
					DialogUtils.error("同步：下载数据到本地失败，无法连接到网络！");
					return;
				} catch (Exception e) {
					LOGGER.error("同步：下载数据到本地失败", e);
					DialogUtils.error("同步：下载数据到本地失败！！！");
					return;
				}
				eventBroker.send("com/prirarix/pctool/basic/sync/finished", "客户与设备数据同步完成！");
			}

			LOGGER.info(Thread.currentThread().getName() + "成功完成同步.........");
		}

	}

	/**
	 * Re-checks the preconditions and returns silently, uploading nothing, if they fail.
	 */
	private void syncToCloud() throws Exception {

		Connection conn = null;
		try {
			this.checkCondition();
		} catch (PctoolException e1) {
			return;
		}
		try {
			conn = dataSource.getConnection();
			User user = userService.getLoginUser();
			DataRoamingDto dataRoamingDto = new DataRoamingDto(user);

			// 待上传的客户
			List<CustomerDto> customerDtoList = customerService.selectWaitSync();
			dataRoamingDto.setCustomerDtoList(customerDtoList);

			// 待上传的分组
			List<DeviceGroupDto> deviceGroupDtoList = deviceGroupService.selectWaitSync();
			dataRoamingDto.setDeviceGroupDtoList(deviceGroupDtoList);

			// 待上传的设备
			List<DeviceDto> deviceDtoList = this.deviceHandle();
			dataRoamingDto.setDeviceDtoList(deviceDtoList);

			// With nothing pending, it returns before any HTTP request and before auto-commit is
			// changed.
			if (customerDtoList.size() <= 0 && deviceDtoList.size() <= 0 && deviceGroupDtoList.size() <= 0) {
				LOGGER.info("上传的数据为空");
				return;
			}

			String json = GsonUtils.getGson().toJson(dataRoamingDto);

			// Auto-commit goes off before the POST, so the local flag updates form one transaction
			// that commits only after the server call returns; if pctoolPost throws, no local row
			// changes.
			conn.setAutoCommit(false);
			HttpClientUtils.pctoolPost("/anno/api/sec/dr/sync-to-cloud", json);

			LOGGER.info("上传数据到云端完成，同步客户数：{}，设备数：{}，分组数：{}", customerDtoList.size(), deviceDtoList.size(),
					deviceGroupDtoList.size());

			this.updateLocalDate(user, customerDtoList, deviceDtoList, deviceGroupDtoList, conn);

			conn.commit();
		} catch (Exception e) {
			// Rollback errors are swallowed so the original exception is the one rethrown to sync.
			try {
				conn.rollback();
				LOGGER.info("上传数据到云端出错，回滚事务.........");
			} catch (Exception et) {
			}
			throw e;
		} finally {
			// Restores auto-commit before closing; SQL errors here are ignored.
			try {
				conn.setAutoCommit(true);
				conn.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * 处理在客户、分组不变的情况下，操作设备类型及ip地址出现的重复数据问题
	 */
	private List<DeviceDto> deviceHandle() {

		List<DeviceDto> deviceDtoList = deviceService.selectWaitSync();
		// idList holds the ids of the pending devices and is used below to tell pending rows from
		// stored ones.
		List<String> idList = deviceDtoList.stream().map(p -> p.getId()).collect(Collectors.toList());

		List<DeviceDto> deviceDelList = new ArrayList<DeviceDto>();
		List<DeviceDto> repeatDeviceList = new ArrayList<DeviceDto>();

		List<DeviceDto> handledList = new ArrayList<DeviceDto>();

		for (DeviceDto deviceDto : deviceDtoList) {

			// Devices already grouped with an earlier duplicate are skipped; contains relies on
			// DeviceDto.equals.
			if (handledList.contains(deviceDto)) {
				continue;
			}

			List<DeviceDto> repeatList = deviceService.selectByIdentify(deviceDto);
			// One stored match or none means the device has no duplicate and stays in the list
			// unchanged.
			if (repeatList == null || repeatList.size() <= 1) {
				continue;
			}

			// Gathers pending devices with the same customer name, group name and IP; the group
			// may be null on both sides, while each pending device's customer name and IP must be
			// non-null. Example: two pending devices for customer A, no group, same IP both land
			// here.
			List<DeviceDto> tempList = deviceDtoList.stream()
					.filter(p -> p.getCustomerName().equals(deviceDto.getCustomerName())
							&& StringUtils.equals(p.getGroupName(), deviceDto.getGroupName())
							&& p.getIp().equals(deviceDto.getIp()))
					.collect(Collectors.toList());
			handledList.addAll(tempList);
			deviceDelList.addAll(tempList);

			// These devices are removed from the plain list below and come back flagged as
			// repeats.
			tempList.forEach(p -> p.setIsRepeat(true));
			repeatDeviceList.addAll(tempList);

			for (DeviceDto repeatDto : repeatList) {
				// The predicate looks only at repeatDto, so dbList is either all of repeatList or
				// empty: if repeatDto's id is pending it is skipped, otherwise every stored match
				// is flagged and repeatDto is added.
				List<DeviceDto> dbList = repeatList.stream().filter(p -> !idList.contains(repeatDto.getId()))
						.collect(Collectors.toList());

				if (dbList.isEmpty()) {
					continue;
				}
				dbList.forEach(p -> p.setIsRepeat(true));
				repeatDeviceList.add(repeatDto);
			}
		}

		// Flagged pending devices are swapped back in, and stored duplicates that were not pending
		// are appended to the upload.
		deviceDtoList.removeAll(deviceDelList);
		deviceDtoList.addAll(repeatDeviceList);
		
		// With password sync off, credentials are blanked on the objects themselves before upload,
		// also in the connection string, so the server never receives them.
		if(!syncConfigService.getSyncPasswordToggle()) {
			List<DeviceDto> list = new ArrayList<DeviceDto>();
			for (DeviceDto deviceDto : deviceDtoList) {
				deviceDto.setUsername("");
				deviceDto.setPassword("");
				deviceDto.setSuperPassword("");
				// URI.create throws on a malformed string, which fails the whole upload.
				if (StringUtils.isNotBlank(deviceDto.getUri())) {
					deviceDto.setUri(URIUtil.getStringWithoutAuth(URI.create(deviceDto.getUri())));
				}
				
				list.add(deviceDto);
			}
			return list;
		}
		
		return deviceDtoList;
	}

	/**
	 * Runs only after a successful POST, inside the upload transaction: rows sent with the deleted
	 * flag are removed physically and every sent row is marked synced, in order devices, groups,
	 * customers.
	 */
	private void updateLocalDate(User user, List<CustomerDto> customerDtoList, List<DeviceDto> deviceDtoList,
			List<DeviceGroupDto> deviceGroupDtoList, Connection conn) {
		// 删除本地已逻辑删除的数据
		List<DeviceDto> deviceDelList = deviceDtoList.stream().filter(p -> p.getIsDeleted())
				.collect(Collectors.toList());
		// An empty id list is passed through as is when nothing was deleted.
		List<String> deviceIdList = deviceDelList.stream().map(p -> p.getId()).collect(Collectors.toList());
		deviceService.batchDeleteByPrimaryKeysWithPhysics(deviceIdList, conn);

		// 更新上传标识为true
		for (DeviceDto deviceDto : deviceDtoList) {
			deviceService.updateByIsSync(deviceDto.getId(), true, conn);
		}

		// 删除本地已逻辑删除的分组
		List<DeviceGroupDto> deviceGroupDelList = deviceGroupDtoList.stream().filter(p -> p.getIsDeleted())
				.collect(Collectors.toList());
		List<String> deviceGroupIdList = deviceGroupDelList.stream().map(p -> p.getId()).collect(Collectors.toList());
		deviceGroupService.batchDeleteByPrimaryKeysWithPhysics(deviceGroupIdList);

		// 更新上传标识为true
		for (DeviceGroupDto deviceGroupDto : deviceGroupDtoList) {
			deviceGroupService.updateByIsSync(deviceGroupDto.getId(), true, conn);
		}

		// 删除本地已逻辑删除的客户
		List<CustomerDto> customerDelList = customerDtoList.stream().filter(p -> p.getIsDeleted())
				.collect(Collectors.toList());
		List<String> cutomerIdList = customerDelList.stream().map(p -> p.getId()).collect(Collectors.toList());
		customerService.batchDeleteByPrimaryKeysWithPhysics(cutomerIdList);

		// 更新上传标识为true
		for (CustomerDto customerDto : customerDtoList) {
			customerService.updateByIsSync(customerDto.getId(), true, conn);
		}

		LOGGER.info("同步标志已更新到本地数据库");
	}

	/**
	 * Sends the identities of all local customers, groups and devices and applies whatever the
	 * response lists.
	 */
	private void syncToClient() throws Exception {

		Connection conn = null;
		try {
			this.checkCondition();
		} catch (PctoolException e1) {
			return;
		}
		try {
			conn = dataSource.getConnection();
			User user = userService.getLoginUser();
			LOGGER.info("开始下载{}的数据到本地", user.getUserName());
			DataRoamingDto dataRoamingDtoInput = new DataRoamingDto(user);

			List<CustomerDto> customerDtoList = customerService.selectAllIdentify();
			dataRoamingDtoInput.setCustomerDtoList(customerDtoList);
			List<DeviceGroupDto> deviceGroupDtoList = deviceGroupService.selectAllIdentify();
			dataRoamingDtoInput.setDeviceGroupDtoList(deviceGroupDtoList);
			List<DeviceDto> deviceDtoList = deviceService.selectAllIdentify();
			dataRoamingDtoInput.setDeviceDtoList(deviceDtoList);

			String json = GsonUtils.getGson().toJson(dataRoamingDtoInput);

			String response = HttpClientUtils.pctoolPost("/anno/api/sec/dr/sync-to-client", json);

			// The three lists are read without null checks, so the response must carry all of
			// them.
			DataRoamingDto dataRoamingDto = GsonUtils.getGson().fromJson(response, DataRoamingDto.class);
			if (dataRoamingDto.getDeviceDtoList().isEmpty() && dataRoamingDto.getDeviceGroupDtoList().isEmpty()
					&& dataRoamingDto.getCustomerDtoList().isEmpty()) {
				LOGGER.info("本地没有需要下载的数据");
				return;
			}

			// Auto-commit goes off only when there is something to apply; an empty response leaves
			// the database untouched.
			conn.setAutoCommit(false);
			this.downloadDataHandle(dataRoamingDto, conn);
			conn.commit();
			LOGGER.info("下载{}数据到本地完成", user.getUserName());
		} catch (Exception e) {
			try {
				conn.rollback();
				conn.setAutoCommit(true);
				LOGGER.info("下载数据到本地出错，回滚事务.........");
			} catch (Exception et) {
			}
			throw e;
		} finally {
			try {
				conn.setAutoCommit(true);
				conn.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Deletes run children first (devices, groups, customers) and saves run parents first
	 * (customers, groups, devices). Each commit makes its step durable, so a later failure rolls
	 * back only the step in progress.
	 */
	private void downloadDataHandle(DataRoamingDto dataRoamingDto, Connection conn) throws Exception {
		// 删除本地已逻辑删除的设备
		List<DeviceDto> deviceDtoDelList = dataRoamingDto.getDeviceDtoList().stream().filter(p -> p.getIsDeleted())
				.collect(Collectors.toList());
		for (DeviceDto deviceDto : deviceDtoDelList) {
			deviceService.deleteByIdentify(deviceDto, conn);
		}
		// 删除本地已逻辑删除的分组
		List<DeviceGroupDto> deviceGroupDelList = dataRoamingDto.getDeviceGroupDtoList().stream()
				.filter(p -> p.getIsDeleted()).collect(Collectors.toList());
		for (DeviceGroupDto deviceGroupDto : deviceGroupDelList) {
			deviceGroupService.deleteByIdentify(deviceGroupDto, conn);
		}
		// 删除本地已逻辑删除的客户
		List<CustomerDto> customerDtoDelList = dataRoamingDto.getCustomerDtoList().stream()
				.filter(p -> p.getIsDeleted()).collect(Collectors.toList());
		for (CustomerDto customerDto : customerDtoDelList) {
			customerService.deleteByIdentify(customerDto, conn);
		}
		conn.commit();

		// 更新或保存客户
		List<CustomerDto> customerDtoAddOrEditList = dataRoamingDto.getCustomerDtoList().stream()
				.filter(p -> !p.getIsDeleted()).collect(Collectors.toList());
		customerService.saveOrUpdateBatchByIdentify(customerDtoAddOrEditList, conn);
		conn.commit();

		// 更新或保存分组
		List<DeviceGroupDto> deviceGroupDtoAddOrEditList = dataRoamingDto.getDeviceGroupDtoList().stream()
				.filter(p -> !p.getIsDeleted()).collect(Collectors.toList());
		deviceGroupService.saveOrUpdateBatchByIdentify(deviceGroupDtoAddOrEditList, conn);
		conn.commit();

		// 更新或保存设备
		List<DeviceDto> deviceDtoAddOrEditList = dataRoamingDto.getDeviceDtoList().stream()
				.filter(p -> !p.getIsDeleted()).collect(Collectors.toList());
		
		// With password sync off, downloaded credentials are blanked on the objects before the
		// save.
		if(!syncConfigService.getSyncPasswordToggle()) {
			List<DeviceDto> list = new ArrayList<DeviceDto>();
			for (DeviceDto deviceDto : deviceDtoAddOrEditList) {
				deviceDto.setUsername("");
				deviceDto.setPassword("");
				deviceDto.setSuperPassword("");
				
				list.add(deviceDto);
			}
			deviceDtoAddOrEditList = list;
		}
		deviceService.saveOrUpdateBatchByIdentify(deviceDtoAddOrEditList, conn);
		conn.commit();

		// Publishes the whole response so listeners can refresh from it.
		eventBroker.send("com/prirarix/pctool/basic/sync/data-change", dataRoamingDto);
		
	}

	/**
	 * A blank or missing pctool.sync property allows sync; otherwise Boolean.valueOf is used, so
	 * any value other than "true" in any case stops it, e.g. "yes" parses as false and throws.
	 * Then come the network check and the login check.
	 */
	private void checkCondition() throws PctoolException {
		String syncStr = System.getProperty("pctool.sync");
		if (StringUtils.isNotBlank(syncStr)) {
			boolean sync = Boolean.valueOf(syncStr);
			if (!sync) {
				throw new PctoolException("同步开关未打开");
			}
		}

		NetUtils.checkNetWithFast();
		if (!userService.isLogin()) {
			throw new PctoolException("您还未登录，请先登录！");
		}
	}
}
