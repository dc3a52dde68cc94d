/*
 * Keeps local customers, machine agents, device groups and devices in step with a cloud sync
 * service. The three public sync entry points check the user's sync switch and then, on a
 * background thread, fetch a per-table version map from the cloud. That map decides how
 * handleUpload and handleDownload behave. Upload selects local rows, encrypts their passwords,
 * posts them, and then marks them synced and purges soft-deleted rows in one transaction. Download
 * fetches cloud rows and inserts unknown ids or updates known ones in one transaction. Outcomes
 * reach the page as SYNC_EVENT and DEVICE_MAIN_DATA_REFRESH events, and syncDataDelay debounces
 * repeated requests through the shared delaySync future.
 */
package com.prirarix.pctool.plugins.device.service;

import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.common.util.hardware.SystemUtils;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.dao.DeviceGroupDao;
import com.prirarix.pctool.plugins.device.dao.MachineAgentDao;
import com.prirarix.pctool.plugins.device.dw.CustomerUtil;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.enums.DeviceEventEnum;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.inspect.util.AesUtils;
import com.prirarix.pctool.plugins.device.pojo.bo.SyncDataDto;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.DSTransactionManager;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single injected instance serves every caller, so the pending delayed sync in delaySync is
 * shared by all of them.
 */
@Creatable
@Singleton
public class DataRoamingService {

    /**
     * Used as the log message whenever a sync run ends in an exception.
     */
    public static final String SYNC_DATA_FAILED = DeviceNLSMessage.device_sync_data_failed;

    private static final String SYNC_DATA_DONE = DeviceNLSMessage.device_sync_data_success;
    /**
     * Key under which the device count is stored in the download result map and read back when
     * building the SYNC_EVENT detail.
     */
    public static final String DEVICE_NUM = "deviceNum";
    private static final Logger LOGGER = LoggerFactory.getLogger(DataRoamingService.class);

    /**
     * Appended to the statistics path that each sync entry point reports before it starts its
     * network calls.
     */
    private static final String SUFFIX = "device-manager/synchronize-data";

    /**
     * These two keys name the query parameters that identify the current user on every cloud
     * request.
     */
    private static final String USER_ID = "userId";
    private static final String USER_TYPE = "userType";
    /**
     * These two values go into the "type" field of the two refresh events, telling the page which
     * list to reload.
     */
    private static final String CUSTOMER_DATA = "customerData";
    private static final String DEVICE_DATA = "deviceData";
    /**
     * These keys hold the insert-plus-update counts in result maps and in the SYNC_EVENT detail.
     */
    private static final String CUSTOMER_NUM = "customerNum";
    private static final String DEVICE_GROUP_NUM = "deviceGroupNum";

    /**
     * Key of the status code in every SYNC_EVENT detail built by syncFeed.
     */
    private static final String STATUS = "status";


    @Inject
    private CustomerDao customerDao;

    @Inject
    private MachineAgentDao machineAgentDao;

    @Inject
    private DeviceDao deviceDao;

    @Inject
    private DeviceGroupDao deviceGroupDao;

    @Inject
    private StatisticsService statisticsService;

    /**
     * Holds the sync last scheduled by syncDataDelay, so that a later call can cancel it before it
     * runs; it is read and written only inside that synchronized method.
     */
    private ScheduledFuture<Void> delaySync;


    /**
     * Runs a full two-way sync: it uploads every unsynced local row and then downloads cloud rows
     * without an id filter. needFeed is unboxed in syncFeed, so it must not be null.
     */
    public void syncData(Boolean needFeed) {
        UserDto userDto =  UserUtils.get();
        // Without a user, or with the sync switch unset or 0, nothing runs and the page gets
        // status 2 at once.
        if(userDto == null || null == userDto.getSyncSwitch() || 0 == userDto.getSyncSwitch().intValue()){
            syncFeed(needFeed, 2);
            return;
        }
        // The work runs on a background thread, so this method returns before any request is made,
        // and the result only reaches the page through syncFeed.
        ThreadUtils.run(() -> {
            // The statistics call happens before the network work, so a run is recorded even when
            // it later fails.
            statisticsService.func("pctool/com.prirarix.pctool.basic/"+SUFFIX,DeviceNLSMessage.device_user_manual_sync_cloud_data);
            try {
                long start = System.currentTimeMillis();
                //请求云端接口获取每个表中最大的时间
                final HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(
                        Constants.BASE_URL + "/anno/api/sec/dr/getVersionDate",
                        Maps.newHashMap(USER_ID, UserUtils.getUserId(), USER_TYPE, UserUtils.getUserType().getValue().toString()),
                        true);

                // The map's "customer", "agent", "group" and "device" values are what the upload
                // and download steps test for blank to choose between full and targeted handling.
                final Map<String, String> versionMap = JsonUtils.toMap(response.body(), String.class, String.class);
                //上传云端
                Map<String, Integer> uploadResult = handleUpload(versionMap, null,null,null);
                // A result with no "code" counts as 0, so it is treated as a failure.
                boolean success = 1 == uploadResult.getOrDefault("code", 0);
                // Boolean.FALSE.equals on the boxed flag is the same as testing for false.
                if(Boolean.FALSE.equals(success)){
                    syncFeed(needFeed, 0);
                    return;
                }
                // Download runs only after a successful upload, so unsynced local rows are sent
                // before downloaded rows, which are stored with isSync 1, can overwrite them.
                HashMap<String, Integer> downloadResult = handleDownload(versionMap, null);
                success = 1 == downloadResult.getOrDefault("code", 0);
                if(Boolean.FALSE.equals(success)){
                    syncFeed(needFeed, 0);
                    return;
                }
                LOGGER.info(SYNC_DATA_DONE);
                // Two separate refresh events are sent, one for customer data and one for device
                // data, so each list on the page reloads.
                JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                        .setDetail(Maps.newHashMap("type", CUSTOMER_DATA)));
                JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                        .setDetail(Maps.newHashMap("type", DEVICE_DATA)));
                // This success path uses status 1 and reports no counts.
                syncFeed(needFeed, 1);
            } catch (Exception e) {
                LOGGER.error(SYNC_DATA_FAILED, e);
                syncFeed(needFeed, 0);
            }
        });
    }

    /**
     * Upload-only sync that passes the three id lists through as filters to the customer,
     * group/agent and device upload steps. It then reports the counts that the cloud returned.
     */
    public void syncUploadData(Boolean needFeed, List<String> customerIds,List<String> deviceGroupIds,List<String> groupIdDevices) {
        UserDto userDto =  UserUtils.get();
        if(userDto == null || null == userDto.getSyncSwitch() || 0 == userDto.getSyncSwitch().intValue()){
            syncFeed(needFeed, 2);
            return;
        }
        ThreadUtils.run(() -> {
            statisticsService.func("pctool/com.prirarix.pctool.basic/"+SUFFIX,DeviceNLSMessage.device_user_manual_sync_cloud_data_condition);
            try {
                long start = System.currentTimeMillis();
                //请求云端接口获取每个表中最大的时间
                final HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(
                        Constants.BASE_URL + "/anno/api/sec/dr/getVersionDate",
                        Maps.newHashMap(USER_ID, UserUtils.getUserId(), USER_TYPE, UserUtils.getUserType().getValue().toString()),
                        true);

                final Map<String, String> versionMap = JsonUtils.toMap(response.body(), String.class, String.class);
                //上传云端
                Map<String, Integer> uploadResult = handleUpload(versionMap, customerIds,deviceGroupIds,groupIdDevices);
                Integer code = uploadResult.getOrDefault("code", 0);
                boolean success = 1 == code;
                if(Boolean.FALSE.equals(success)){
                    syncFeed(needFeed, 0);
                    return;
                }
                LOGGER.info(SYNC_DATA_DONE);
                JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                        .setDetail(Maps.newHashMap("type", CUSTOMER_DATA)));
                JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                        .setDetail(Maps.newHashMap("type", DEVICE_DATA)));
                // Status 4 carries the counts from the cloud's response. When nothing needed
                // uploading, the result holds only "code", so every count is sent as 0.
                syncFeed(needFeed,4,uploadResult,DeviceNLSMessage.device_upload);
            } catch (Exception e) {
                LOGGER.error(SYNC_DATA_FAILED, e);
                syncFeed(needFeed, 0);
            }
        });
    }

    /**
     * Download-only sync that sends the ids to the cloud and applies the version check in the save
     * methods to rows that already exist locally.
     */
    public void syncDownloadData(Boolean needFeed, List<String> ids) {
        UserDto userDto =  UserUtils.get();
        if(userDto == null || null == userDto.getSyncSwitch() || 0 == userDto.getSyncSwitch().intValue()){
            syncFeed(needFeed, 2);
            return;
        }
        ThreadUtils.run(() -> {
            statisticsService.func("pctool/com.prirarix.pctool.basic/"+SUFFIX,DeviceNLSMessage.device_user_manual_download_cloud_data_condition);
            try {
                //请求云端接口获取每个表中最大的时间
                final HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(
                        Constants.BASE_URL + "/anno/api/sec/dr/getVersionDate",
                        Maps.newHashMap(USER_ID, UserUtils.getUserId(), USER_TYPE, UserUtils.getUserType().getValue().toString()),
                        true);

                Map<String, String> versionMap = JsonUtils.toMap(response.body(), String.class, String.class);
                //下载云端
                HashMap<String, Integer> downloadResult = handleDownload(versionMap, ids);
                Boolean success = 1 == downloadResult.getOrDefault("code", 0);
                if(Boolean.FALSE.equals(success)){
                    syncFeed(needFeed, 0);
                    return;
                }
                LOGGER.info(SYNC_DATA_DONE);
                JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                        .setDetail(Maps.newHashMap("type", CUSTOMER_DATA)));
                JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                        .setDetail(Maps.newHashMap("type", DEVICE_DATA)));
                // The counts here come from handleDownload. When the cloud has no customer
                // version, no download happens and all three counts default to 0.
                syncFeed(needFeed,4,downloadResult,DeviceNLSMessage.device_download);
            } catch (Exception e) {
                LOGGER.error(SYNC_DATA_FAILED, e);
                syncFeed(needFeed, 0);
            }
        });
    }


    /**
     * Syncs (upload, then download, without feeding the page) delay ms after the last of the calls made in a row:
     * each call puts off the sync it finds still waiting.
     */
    public synchronized void syncDataDelay(long delay) {
        // cancel(false) never interrupts a sync that has already started; it only stops one that
        // is still waiting. For example, calls at 0 ms and 300 ms with a delay of 500 ms give a
        // single sync at about 800 ms.
        if (delaySync != null) {
            delaySync.cancel(false);
        }
        // syncData hands its work to another thread, so the scheduled task itself finishes
        // quickly.
        delaySync = ThreadUtils.schedule(() -> syncData(false), delay, TimeUnit.MILLISECONDS);
    }




    /**
     * Returns "code" set to 1 on success, together with the three counts when a download ran, or
     * "code" set to 0 after rolling back on any exception. A null ids list means every downloaded
     * row that exists locally is updated without a version check.
     */
    private HashMap<String, Integer> handleDownload(Map<String, String> versionMap,List<String> ids) {
        HashMap<String, Integer> reMap = new HashMap<>(8);
        try {
            final String customerVersion = versionMap.get("customer");
            // The whole download depends on the customer version alone. When it is blank, no
            // request is made and the method still reports success.
            if (StringUtils.isNotBlank(customerVersion)) {
                long start = System.currentTimeMillis();
                //请求云端接口，获取最新数据，保存
                final HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(
                        Constants.BASE_URL + "/anno/api/sec/dr/downloadSyncData",
                        Maps.newHashMap(USER_ID, UserUtils.getUserId(), USER_TYPE, UserUtils.getUserType().getValue().toString(),"ids", StringUtils.join(ids,",")),
                        true);
                LOGGER.info("sync data download url result:{}", response.getStatusCode());
                // Lists missing from the body are skipped by the save methods, which do nothing on
                // a null or empty list.
                final SyncDataDto syncDataDto = JsonUtils.toBean(response.body(), SyncDataDto.class);

                // All four tables are written inside one transaction, in the order customers,
                // agents, groups, devices, so that a failure in any of them rolls back all of
                // them.
                DSTransactionManager.start();
                //处理客户
                int customerNum = saveAndUpdateCustomer(syncDataDto.getCustomerList(),ids);
                //处理代理和安全工具
                saveAndUpdateAgent(syncDataDto.getMachineAgentList());
                //处理设备组
                int deviceGroupNUm = saveAndUpdateGroup(syncDataDto.getDeviceGroupList(),ids);
                //处理设备
                int deviceNum = saveAndUpdateDevice(syncDataDto.getDeviceList(),ids);
                reMap.put(CUSTOMER_NUM, customerNum);
                reMap.put(DEVICE_GROUP_NUM, deviceGroupNUm);
                reMap.put(DEVICE_NUM, deviceNum);
                // The commit comes after the counts are stored. A failed commit still falls into
                // the catch, which sets "code" to 0.
                DSTransactionManager.commit();
            }
            reMap.put("code", 1);
            return reMap;
        } catch (Exception e) {
            rollback();
            LOGGER.error("DataRoamingService - handleDownload error", e);
            reMap.put("code", 0);
            return reMap;
        } finally {
            // The transaction context is cleared on every path, after a commit or a rollback
            // alike.
            DSTransactionManager.clear();
        }
    }

    /**
     * Upserts downloaded agents by id. Each agent is first marked live and synced, and its
     * password is decrypted so it is stored locally in plain form. Unlike the other save methods,
     * this one applies no version filter and returns no count.
     */
    private void saveAndUpdateAgent(List<MachineAgent> machineAgentList) throws SQLException {
        if (CollectionUtils.isNotEmpty(machineAgentList)) {
            machineAgentList.forEach(machineAgent -> {
                machineAgent.setIsDeleted(0);
                machineAgent.setIsSync(1);
                machineAgent.setPassword(decryptPwd(machineAgent.getPassword()));
            });
            List<String> idList = machineAgentList.stream().map(MachineAgent::getId).collect(Collectors.toList());

            // Only the ids of matching local rows are fetched. They are enough to split the
            // incoming list into inserts and updates.
            List<String> localData = machineAgentDao.createLambdaQuery().andIn(MachineAgent::getId, idList).select(String.class, "id");

            List<MachineAgent> insertList;
            if (CollectionUtils.isNotEmpty(localData)) {
                insertList = machineAgentList.stream().filter(machineAgent -> !localData.contains(machineAgent.getId())).collect(Collectors.toList());
            } else {
                insertList = machineAgentList;
            }
            if (CollectionUtils.isNotEmpty(insertList)) {
                machineAgentDao.insertBatch(insertList);
            }
            // An agent goes to the update list only when its id already exists locally, so no
            // agent can land in both the insert list and the update list.
            List<MachineAgent> updateList = machineAgentList.stream().filter(machineAgent -> localData.contains(machineAgent.getId())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(updateList)) {
                machineAgentDao.updateBatch(updateList);
            }
        }
    }

    /**
     * Returns the number of customers inserted plus the number updated. For example, 3 incoming
     * rows with 1 already local give 2 inserts and 1 update, a total of 3, when no ids are given.
     */
    private int saveAndUpdateCustomer(List<Customer> customerList,List<String> ids) throws SQLException {
        int customerNum = 0;
        if (CollectionUtils.isNotEmpty(customerList)) {
            customerList.forEach(customer -> {
                customer.setIsDeleted(0);
                customer.setIsSync(1);
            });
            // The list returned by CustomerUtil.getList replaces the incoming one, so ids, inserts
            // and updates are all taken from that result.
            customerList = CustomerUtil.getList(customerList);
            List<String> idList = customerList.stream().map(Customer::getId).collect(Collectors.toList());
            // Whole local rows are loaded here, not just their ids, because the targeted branch
            // compares their version and isDeleted values.
            List<Customer> localAllData = customerDao.createLambdaQuery().andIn(Customer::getId, idList).select();
            List<String> localData = localAllData.stream().map(Customer::getId).collect(Collectors.toList());
            List<Customer> insertList;
            if (CollectionUtils.isNotEmpty(localData)) {
                insertList = customerList.stream().filter(customer -> !localData.contains(customer.getId())).collect(Collectors.toList());
            } else {
                insertList = customerList;
            }
            if (CollectionUtils.isNotEmpty(insertList)) {
                customerNum += insertList.size();
                customerDao.insertBatch(insertList);
            }
            List<Customer> updateList = customerList.stream().filter(customer -> localData.contains(customer.getId())).collect(Collectors.toList());
            // In a targeted download, an existing row is overwritten only when its cloud version
            // is newer or its local copy is soft-deleted. For example, cloud version 5 over local
            // 3 is updated, while cloud 3 over a live local 5 is skipped and not counted.
            if(CollectionUtils.isNotEmpty(ids)&&!ids.isEmpty()){
                Map<String,List<Customer>> localIdDataMap = localAllData.stream().collect(Collectors.groupingBy(Customer::getId));
                // dbData is the incoming cloud row. Every id in updateList was found locally, so
                // the lookup always finds a group, and get(0) takes its single local row.
                List<Customer> updateIdList = updateList.stream().filter(dbData ->
                        dbData.getVersion()>localIdDataMap.get(dbData.getId()).get(0).getVersion() || localIdDataMap.get(dbData.getId()).get(0).getIsDeleted()==1
                        ).collect(Collectors.toList());
                updateList.clear();
                updateList.addAll(updateIdList);
            }
            if (CollectionUtils.isNotEmpty(updateList)&&!updateList.isEmpty()) {
                customerNum += updateList.size();
                customerDao.updateBatch(updateList);
            }
        }
        return customerNum;
    }

    /**
     * Same insert-or-update flow and targeted version filter as for customers, applied to device
     * groups, and returning inserts plus updates.
     */
    private int saveAndUpdateGroup(List<DeviceGroup> deviceGroupList,List<String> ids) throws SQLException {
        int deviceGroupNUm = 0;
        if (CollectionUtils.isNotEmpty(deviceGroupList)) {
            deviceGroupList.forEach(deviceGroup -> {
                deviceGroup.setIsDeleted(0);
                deviceGroup.setIsSync(1);
            });
            List<String> idList = deviceGroupList.stream().map(DeviceGroup::getId).collect(Collectors.toList());
            List<DeviceGroup> localAllData = deviceGroupDao.createLambdaQuery().andIn(DeviceGroup::getId, idList).select();
            List<String> localData = localAllData.stream().map(DeviceGroup::getId).collect(Collectors.toList());
            List<DeviceGroup> insertList;
            if (CollectionUtils.isNotEmpty(localData)) {
                insertList = deviceGroupList.stream().filter(deviceGroup -> !localData.contains(deviceGroup.getId())).collect(Collectors.toList());
            } else {
                insertList = deviceGroupList;
            }
            if (CollectionUtils.isNotEmpty(insertList)) {
                deviceGroupNUm += insertList.size();
                deviceGroupDao.insertBatch(insertList);
            }
            List<DeviceGroup> updateList = deviceGroupList.stream().filter(deviceGroup -> localData.contains(deviceGroup.getId())).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(ids)&&!ids.isEmpty()){
                Map<String,List<DeviceGroup>> localIdDataMap = localAllData.stream().collect(Collectors.groupingBy(DeviceGroup::getId));
                List<DeviceGroup> updateIdList = updateList.stream().filter(dbData ->
                                dbData.getVersion()>localIdDataMap.get(dbData.getId()).get(0).getVersion() || localIdDataMap.get(dbData.getId()).get(0).getIsDeleted()==1
                ).collect(Collectors.toList());
                updateList.clear();
                updateList.addAll(updateIdList);
            }
            if (CollectionUtils.isNotEmpty(updateList)) {
                deviceGroupNUm += updateList.size();
                deviceGroupDao.updateBatch(updateList);
            }
        }
        return deviceGroupNUm;
    }

    /**
     * Same insert-or-update flow for devices. Passwords are decrypted on the way in, except for
     * the "sqlserver" protocol, whose credentials are stored exactly as received.
     */
    private int saveAndUpdateDevice(List<Device> deviceList,List<String> ids) throws SQLException {
        int deviceNum = 0;
        if (CollectionUtils.isNotEmpty(deviceList)) {
            deviceList.forEach(device -> {
                device.setIsDeleted(0);
                device.setIsSync(1);
                if (!"sqlserver".equals(device.getProtocol())) {
                    device.setPassword(decryptPwd(device.getPassword()));
                    device.setSuperPassword(decryptPwd(device.getSuperPassword()));
                }
            });
            List<String> idList = deviceList.stream().map(Device::getId).collect(Collectors.toList());
            List<Device> localAllData = deviceDao.createLambdaQuery().andIn(Device::getId, idList).select();
            List<String> localData = localAllData.stream().map(Device::getId).collect(Collectors.toList());
            List<Device> insertList;
            if (CollectionUtils.isNotEmpty(localData)) {
                insertList = deviceList.stream().filter(device -> !localData.contains(device.getId())).collect(Collectors.toList());
            } else {
                insertList = deviceList;
            }
            if (CollectionUtils.isNotEmpty(insertList)) {
                deviceNum += insertList.size();
                // 云端同步数据，状态未知
                insertList.forEach(it -> it.setLastState(DeviceState.UNKNOWN));
                deviceDao.insertBatch(insertList);
            }
            // Updated devices keep whatever lastState the cloud row carries; only newly inserted
            // devices are reset.
            List<Device> updateList = deviceList.stream().filter(device -> localData.contains(device.getId())).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(ids)&&!ids.isEmpty()){
                Map<String,List<Device>> localIdDataMap = localAllData.stream().collect(Collectors.groupingBy(Device::getId));
                List<Device> updateIdList = updateList.stream().filter(dbData ->
                                dbData.getVersion()>localIdDataMap.get(dbData.getId()).get(0).getVersion() || localIdDataMap.get(dbData.getId()).get(0).getIsDeleted()==1
                ).collect(Collectors.toList());
                updateList.clear();
                updateList.addAll(updateIdList);
            }
            if (CollectionUtils.isNotEmpty(updateList)) {
                deviceNum += updateList.size();
                deviceDao.updateBatch(updateList);
            }
        }
        return deviceNum;
    }


    /**
     * Turns an uploaded password back into plain text. Null stays null, and a "[cipher]" prefix is
     * stripped before decrypting, with any failure thrown to the caller. Any other value is tried
     * as ciphertext, such as the unprefixed Base64 that handleUploadAgent produces, and is
     * returned unchanged when decryption throws.
     */
    public static String decryptPwd(String encrypt) {
        if (encrypt == null) {
            return null;
        } else if (encrypt.startsWith("[cipher]")) {
            return AesUtils.decryptAsString(encrypt.substring("[cipher]".length()));
        } else {
            try {
                //解密失败时按原值返回
                return AesUtils.decryptAsString(encrypt);
            }catch (Exception e){
                return encrypt;
            }
        }
    }

    /**
     * Collects unsynced rows from all four tables. It posts them only when at least one list is
     * non-empty; otherwise it returns the preset "code" of 1 without any request. A cloud
     * rejection shows up as the BusinessException from uploadSyncDataThen, which the generic catch
     * turns into "code" 0.
     */
    private Map<String, Integer> handleUpload(Map<String, String> versionMap, List<String> customerIds, List<String> deviceGroupIds, List<String> groupIdDevices) {
        Map<String, Integer> uploadResult = new HashMap<>();
        uploadResult.put("code", 1);
        try {
            List<Customer> updateCustomerList = handleUploadCustomer(versionMap,customerIds);
            List<MachineAgent> uploadAgentList = handleUploadAgent(versionMap,deviceGroupIds);
            List<DeviceGroup> updateDeviceGroupList = handleUploadGroup(versionMap,deviceGroupIds);
            List<Device> updateDeviceList = handleUploadDevice(versionMap,groupIdDevices);
            if (CollectionUtils.isNotEmpty(updateCustomerList) || CollectionUtils.isNotEmpty(uploadAgentList)
                    || CollectionUtils.isNotEmpty(updateDeviceGroupList) || CollectionUtils.isNotEmpty(updateDeviceList)) {
                uploadResult = uploadSyncData(updateCustomerList, uploadAgentList, updateDeviceGroupList, updateDeviceList);
            }

            return uploadResult;
        } catch (InterruptedException ie) {
            // The interrupt flag is restored so the thread's owner can still see it, and the run
            // is reported as failed.
            Thread.currentThread().interrupt();
            uploadResult.put("code", 0);
            return uploadResult;
        } catch (Exception e) {
            uploadResult.put("code", 0);
            LOGGER.error("handleUpload error", e);
            return uploadResult;
        }
    }

    /**
     * A failure during rollback is swallowed, so the original error is the one that gets logged or
     * rethrown.
     */
    private void rollback() {
        try {
            DSTransactionManager.rollback();
        } catch (SQLException throwables) {
            // do nothing
        }
    }


    /**
     * needFeed is unboxed here, so a null value throws; false suppresses the event entirely.
     */
    public void syncFeed(Boolean needFeed, Integer status) {
        if (needFeed) {
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.SYNC_EVENT.getText())
                    .setDetail(Maps.newHashMap(STATUS, status)));
        }
    }

    /**
     * The three counts default to 0 when the map lacks them. isUploadMsg carries the upload or
     * download label chosen by the caller.
     */
    public void syncFeed(Boolean needFeed, Integer status,Map<String, Integer> map,String isUploadMsg) {
        if (needFeed) {
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.SYNC_EVENT.getText())
                    .setDetail(Maps.newHashMap(STATUS, status,
                            CUSTOMER_NUM,map.getOrDefault(CUSTOMER_NUM,0),
                                    DEVICE_GROUP_NUM,map.getOrDefault(DEVICE_GROUP_NUM,0),
                                    "isUploadMsg",isUploadMsg,
                            DEVICE_NUM,map.getOrDefault(DEVICE_NUM,0))));
        }
    }
    /**
     * Variant that sends a free-text message in place of counts.
     */
    public void syncFeed(Boolean needFeed, Integer status,String msg) {
        if (needFeed) {
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.SYNC_EVENT.getText())
                    .setDetail(Maps.newHashMap(STATUS, status,
                            "msg",msg
                    )));
        }
    }

    /**
     * 上传云端
     */
    private Map<String, Integer> uploadSyncData(List<Customer> updateCustomerList, List<MachineAgent> upDateAgentList,
                                                List<DeviceGroup> updateDeviceGroupList, List<Device> updateDeviceList) throws IOException, InterruptedException {
        // The payload also carries the machine UUID and the user type, alongside the four row
        // lists.
        final SyncDataDto syncDataDto = new SyncDataDto();
        // The list returned by CustomerUtil.getList is the one that is both sent and later written
        // back locally.
        updateCustomerList = CustomerUtil.getList(updateCustomerList);
        syncDataDto.setCustomerList(updateCustomerList);
        syncDataDto.setMachineAgentList(upDateAgentList);
        syncDataDto.setDeviceGroupList(updateDeviceGroupList);
        syncDataDto.setDeviceList(updateDeviceList);
        syncDataDto.setMachineUuid(SystemUtils.getMachineUuid());
        syncDataDto.setUserType(UserUtils.getUserType().getValue());
        String body = JsonUtils.toJson(syncDataDto);
        final HttpUtils.Response<String> response = PctoolCloudHttpUtils.postJson(
                Constants.BASE_URL + "/anno/api/sec/dr/saveSyncDataMap",
                body,
                true);
        // The cloud's whole response map is returned, so the counts shown to the user come from
        // the cloud, not from the local lists.
        final Map<String, Integer> stringStringMap = JsonUtils.toMap(response.body(), String.class, Integer.class);
        Integer code = stringStringMap.getOrDefault("code", 0);

        // Local rows change only after the response is read; a cloud failure throws here, leaving
        // every row unsynced for the next run.
        uploadSyncDataThen(code, updateCustomerList, upDateAgentList, updateDeviceGroupList, updateDeviceList);
        return stringStringMap;
    }

    /**
     * 云端同步完成后，更新本地
     */
    public void uploadSyncDataThen(Integer code, List<Customer> updateCustomerList, List<MachineAgent> upDateAgentList,
                                   List<DeviceGroup> updateDeviceGroupList, List<Device> updateDeviceList) {
        // Any code other than 1 cancels the local follow-up, and the caller turns the thrown
        // exception into a failed result.
        if (1 != code) {
            // 云端返回失败，同步过程取消
            throw new BusinessException(DeviceNLSMessage.device_sync_data_failed_mark);
        }

        try {
            //更新本地
            DSTransactionManager.start();
            if (CollectionUtils.isNotEmpty(updateCustomerList)) {
                updateCustomerList.forEach(customer -> {
                    customer.setIsSync(1);
                });
                customerDao.updateBatch(updateCustomerList);
            }
            if (CollectionUtils.isNotEmpty(upDateAgentList)) {
                upDateAgentList.forEach(machineAgent -> {
                    machineAgent.setIsSync(1);
                    // The same objects were encrypted for sending, so their passwords are
                    // decrypted again before being written back, which keeps local storage in
                    // plain text.
                    machineAgent.setPassword(decryptPwd(machineAgent.getPassword()));
                });
                machineAgentDao.updateBatch(upDateAgentList);
            }
            if (CollectionUtils.isNotEmpty(updateDeviceGroupList)) {
                updateDeviceGroupList.forEach(deviceGroup -> {
                    deviceGroup.setIsSync(1);
                });
                deviceGroupDao.updateBatch(updateDeviceGroupList);
            }
            if (CollectionUtils.isNotEmpty(updateDeviceList)) {
                updateDeviceList.forEach(device -> {
                    device.setIsSync(1);
                    device.setPassword(decryptPwd(device.getPassword()));
                    device.setSuperPassword(decryptPwd(device.getSuperPassword()));
                });
                deviceDao.updateBatch(updateDeviceList);
            }
            //物理删除，is_deleted==1
            customerDao.createLambdaQuery().andEq(Customer::getIsDeleted, 1).andEq(Customer::getIsSync, 1).delete();
            machineAgentDao.createLambdaQuery().andEq(MachineAgent::getIsDeleted, 1).andEq(MachineAgent::getIsSync, 1).delete();
            deviceGroupDao.createLambdaQuery().andEq(DeviceGroup::getIsDeleted, 1).andEq(DeviceGroup::getIsSync, 1).delete();
            deviceDao.createLambdaQuery().andEq(Device::getIsDeleted, 1).andEq(Device::getIsSync, 1).delete();
            DSTransactionManager.commit();
        } catch (SQLException e) {
            // On a database error the whole follow-up is rolled back and rethrown as a
            // BusinessException, so handleUpload reports "code" 0.
            rollback();
            throw new BusinessException(e);
        } finally {
            DSTransactionManager.clear();
        }
    }

    /**
     * With a device version in the cloud, only unsynced devices from the given id list are sent,
     * an empty list sends none and a null list sends every unsynced device. With no cloud version, this does a first full upload:
     * soft-deleted rows are purged, then every live unsynced device is sent, narrowed to the list
     * if one is given.
     */
    private List<Device> handleUploadDevice(Map<String, String> versionMap,List<String> groupIdDevices) {
        List<Device> updateDeviceList = Lists.newArrayListWithExpectedSize(10);
        if (StringUtils.isNotBlank(versionMap.get("device"))) {
            if(Objects.isNull(groupIdDevices)||!groupIdDevices.isEmpty()){
                LambdaQuery<Device> lambdaQuery = deviceDao.createLambdaQuery();
                lambdaQuery.andEq(Device::getIsSync,0);
                if(Objects.nonNull(groupIdDevices)){
                    lambdaQuery.andIn(Device::getId,groupIdDevices);
                }
                updateDeviceList = lambdaQuery.select();
            }
        } else {
            // Soft-deleted devices are removed before the select runs, so a first upload never
            // sends deletions for them.
            deviceDao.createLambdaQuery().andEq(Device::getIsDeleted, 1).delete();
            LambdaQuery<Device> lambdaQuery =  deviceDao.createLambdaQuery();
            lambdaQuery.andEq(Device::getIsSync, 0);
            lambdaQuery.andEq(Device::getIsDeleted, 0);
            if(Objects.nonNull(groupIdDevices)&&!groupIdDevices.isEmpty()){
                lambdaQuery.andIn(Device::getId,groupIdDevices);
            }
            updateDeviceList = lambdaQuery.select();
        }
        // These changes are made on the same objects that uploadSyncDataThen later writes back, so
        // locally NOT_SUPPORT also becomes OFFLINE and the state remark is cleared. Values that
        // already carry "[cipher]" are left alone, which keeps them from being encrypted twice.
        updateDeviceList.forEach(it->{
            if (DeviceState.NOT_SUPPORT.equals(it.getLastState())) {
                it.setLastState(DeviceState.OFFLINE);
            }
            it.setStateRemark(null);
            String password = it.getPassword();
            if (StringUtils.isNotBlank(password) && !password.startsWith("[cipher]")) {
                it.setPassword("[cipher]" + AesUtils.encryptAsBase64(password));
            }
            String superPassword = it.getSuperPassword();
            if (StringUtils.isNotBlank(superPassword) && !superPassword.startsWith("[cipher]")) {
                it.setSuperPassword("[cipher]" + AesUtils.encryptAsBase64(superPassword));
            }
        });
        return updateDeviceList;
    }

    /**
     * Targeted mode behaves like the device rule: a null list sends every unsynced group and an
     * empty list sends none. Full mode purges soft-deleted groups and then sends every live group
     * whatever its isSync value, filtered by the list only when it is non-empty.
     */
    private List<DeviceGroup> handleUploadGroup(Map<String, String> versionMap,List<String> deviceGroupIds) {
        List<DeviceGroup> updateDeviceGroupList = Lists.newArrayListWithExpectedSize(10);
        if (StringUtils.isNotBlank(versionMap.get("group"))) {
            if(Objects.isNull(deviceGroupIds)||!deviceGroupIds.isEmpty()){
                LambdaQuery<DeviceGroup> lambdaQuery = deviceGroupDao.createLambdaQuery();
                lambdaQuery.andEq(DeviceGroup::getIsSync, 0);
                if(Objects.nonNull(deviceGroupIds)){
                    lambdaQuery.andIn(DeviceGroup::getId,deviceGroupIds);
                }
                updateDeviceGroupList = lambdaQuery.select();
            }
        } else {
            deviceGroupDao.createLambdaQuery().andEq(DeviceGroup::getIsDeleted, 1).delete();
            LambdaQuery<DeviceGroup> lambdaQuery = deviceGroupDao.createLambdaQuery();
            lambdaQuery.andEq(DeviceGroup::getIsDeleted,0);
            if(CollectionUtils.isNotEmpty(deviceGroupIds)){
                lambdaQuery.andIn(DeviceGroup::getId,deviceGroupIds);

            }
            updateDeviceGroupList = lambdaQuery.select();
        }
        // A single timestamp is taken for the whole batch, so every group without a version gets
        // the same value.
        long mills = System.currentTimeMillis();
        updateDeviceGroupList.forEach(it->{
            if (it.getVersion() == null) {
                it.setVersion(mills);
            }
        });
        return updateDeviceGroupList;
    }

    /**
     * In targeted mode, only unsynced customers from the list are sent, or every unsynced customer
     * when the list is null. In full mode, soft-deleted
     * rows are purged and all live customers are sent. Here a non-null empty list adds an empty IN
     * filter.
     */
    private List<Customer> handleUploadCustomer(Map<String, String> versionMap,List<String> customerIds) {
        List<Customer> updateCustomerList = Lists.newArrayListWithExpectedSize(10);
        if (StringUtils.isNotBlank(versionMap.get("customer"))) {
            if(Objects.isNull(customerIds)||!customerIds.isEmpty()){
                LambdaQuery<Customer> lambdaQuery = customerDao.createLambdaQuery();
                lambdaQuery.andEq(Customer::getIsSync, 0);
                if(Objects.nonNull(customerIds)){
                    lambdaQuery.andIn(Customer::getId,customerIds);
                }
                updateCustomerList = lambdaQuery.select();
            }
        } else {
            customerDao.createLambdaQuery().andEq(Customer::getIsDeleted, 1).delete();
            LambdaQuery<Customer> lambdaQuery = customerDao.createLambdaQuery();
            lambdaQuery.andEq(Customer::getIsDeleted,0);
            if(Objects.nonNull(customerIds)){
                lambdaQuery.andIn(Customer::getId,customerIds);
            }
            updateCustomerList = lambdaQuery.select();
        }
        return updateCustomerList;
    }

    /**
     * A null or empty id list applies no filter, so every matching agent is sent. Targeted mode
     * picks unsynced agents, and full mode purges soft-deleted agents and then picks all live
     * ones.
     */
    private List<MachineAgent> handleUploadAgent(Map<String, String> versionMap,List<String> deviceGroupIds) {
        List<MachineAgent> updateList = null;
        if (StringUtils.isNotBlank(versionMap.get("agent"))) {
            LambdaQuery<MachineAgent> lambdaQuery =  machineAgentDao.createLambdaQuery();
            lambdaQuery.andEq(MachineAgent::getIsSync, 0);
            if(CollectionUtils.isNotEmpty(deviceGroupIds)){
                lambdaQuery.andIn(MachineAgent::getId,deviceGroupIds);
            }
            updateList = lambdaQuery.select();
        } else {
            machineAgentDao.createLambdaQuery().andEq(MachineAgent::getIsDeleted, 1).delete();
            LambdaQuery<MachineAgent> lambdaQuery = machineAgentDao.createLambdaQuery();
            lambdaQuery.andEq(MachineAgent::getIsDeleted,0);
            if(CollectionUtils.isNotEmpty(deviceGroupIds)){
                lambdaQuery.andIn(MachineAgent::getId,deviceGroupIds);
            }
            updateList = lambdaQuery.select();
        }
        updateList.forEach(it -> {
            // Agent passwords are encrypted without the "[cipher]" prefix, so decryptPwd's
            // fallback branch is the one that reverses them.
            it.setPassword(AesUtils.encryptAsBase64(it.getPassword()));
        });
        return updateList;
    }


    /**
     * type 1 starts an upload and any other value starts a download; type must not be null, since
     * it is unboxed. The returned "code" of "0" is set before the background sync has run, and the
     * real outcome arrives later as a SYNC_EVENT.
     */
    public Map<String, String> uploadOrDownloadDevices(List<String> ids,Integer type) {
        Map<String, String> reMap = Maps.newHashMap();
        reMap.put("code","0");
        if(type==1){
            //查询设备组
            List<DeviceGroup> deviceGroups = deviceGroupDao.createLambdaQuery().andEq(DeviceGroup::getIsDeleted,0).andIn(DeviceGroup::getId,ids).select();
            // The given ids are treated both as group ids and as customer ids. The parents of the
            // matched groups, plus the ids themselves with duplicates removed, become the customer
            // filter.
            List<String> customerIds = deviceGroups.stream().map(DeviceGroup::getParentId).distinct().collect(Collectors.toList());
            customerIds.addAll(ids);
            List<String> customerIdsParams = customerIds.stream().distinct().collect(Collectors.toList());
            // Only groups that matched live rows are sent. If none match, the list is empty, so
            // the targeted group upload sends nothing while the agent upload applies no filter.
            List<String> deviceGroupIds = deviceGroups.stream().map(DeviceGroup::getId).collect(Collectors.toList());
            // The device filter combines devices whose group is in ids with devices of a customer
            // in ids that have an empty or null group. For example, ids [C1] picks every ungrouped
            // live device of customer C1.
            List<String> groupIdDevices = deviceDao.createLambdaQuery().andEq(Device::getIsDeleted,0).andIn(Device::getGroupId,ids).select(String.class, "id");
            List<String> customerIdDeviceList = deviceDao.createLambdaQuery().andEq(Device::getIsDeleted,0)
                    .andIn(Device::getCustomerId,ids).and(deviceDao.createLambdaQuery().andEq(Device::getGroupId,"").orIsNull(Device::getGroupId)).select(String.class, "id");
            groupIdDevices.addAll(customerIdDeviceList);
            syncUploadData(true,customerIdsParams,deviceGroupIds,groupIdDevices);
        }else{
            syncDownloadData(true,ids);
        }
        return reMap;
    }

    /**
     * Returns -1 when there is nothing to load and 0 otherwise. The "first" tab checks for live
     * local devices of the current user; any other tab asks the cloud whether it holds a device
     * version. Errors from the cloud request propagate as IOException.
     */
    public Integer initLoadDevices(String activeName) throws IOException {
        if("first".equals(activeName)){
            List<Device> groupIdDeviceList = deviceDao.createLambdaQuery().andEq(Device::getUserId,UserUtils.getUserId())
                    .andEq(Device::getIsDeleted,0).select();
            if(groupIdDeviceList.isEmpty()){
                return -1;
            }
        }else{
            //请求云端获取每个表中最大的时间
            final HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(
                    Constants.BASE_URL + "/anno/api/sec/dr/getVersionDate",
                    Maps.newHashMap(USER_ID, UserUtils.getUserId(), USER_TYPE, UserUtils.getUserType().getValue().toString()),
                    true);

            final Map<String, String> versionMap = JsonUtils.toMap(response.body(), String.class, String.class);
            if(StringUtils.isBlank(versionMap.get("device"))){
                return -1;
            }
        }
        return 0;
    }
}
