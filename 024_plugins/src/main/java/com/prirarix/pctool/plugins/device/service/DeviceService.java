/*
 * Manages network devices for the signed-in user, covering query, add, edit, soft delete, Excel
 * import and export, connection tests, SNMP checks and IP-range discovery. Persistence goes
 * through BeetlSQL DAOs, and results reach the embedded browser UI as CustomEvent messages sent
 * through JfxCefUtils. Import is a two-step flow: parseExcel loads the role tree and group maps,
 * resets the import fields and fills importDeviceList, which getImportDeviceListWithSingleIp then
 * reads. IP search and batch login run on a DeviceBatchLoginExecutor kept in the executor field;
 * its finish listener stores found devices in the search lists until confirmAddSearchedDevice
 * inserts them. The class is a singleton, so all of this mutable state is shared by every caller.
 */
package com.prirarix.pctool.plugins.device.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.net.Ipv4Util;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.poi.excel.ExcelUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.entity.DeviceInfo;
import com.prirarix.pctool.crt.extension.inspect.util.CrtUtils;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.login.dao.UserDao;
import com.prirarix.pctool.login.entity.BaseUser;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.plugins.device.common.constants.DeviceConstants;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.common.util.PluginLoaderUtils;
import com.prirarix.pctool.plugins.device.common.util.SnmpUtils;
import com.prirarix.pctool.plugins.device.common.util.ValidatorUtils;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.dao.DeviceGroupDao;
import com.prirarix.pctool.plugins.device.dao.MachineAgentDao;
import com.prirarix.pctool.plugins.device.dao.sql.DeviceSql;
import com.prirarix.pctool.plugins.device.dw.CustomerUtil;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.enums.DeviceAddColumnEnum;
import com.prirarix.pctool.plugins.device.enums.DeviceEventEnum;
import com.prirarix.pctool.plugins.device.enums.DeviceSnmpStatus;
import com.prirarix.pctool.plugins.device.enums.DeviceState;
import com.prirarix.pctool.plugins.device.enums.DeviceType;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.inspect.util.AesUtils;
import com.prirarix.pctool.plugins.device.misc.DeviceBatchLoginExecutor;
import com.prirarix.pctool.plugins.device.misc.DialogManager;
import com.prirarix.pctool.plugins.device.misc.EventListener;
import com.prirarix.pctool.plugins.device.misc.IpSearchResult;
import com.prirarix.pctool.plugins.device.misc.ProgressEvent;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceGroupRoleDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceImportDto;
import com.prirarix.pctool.plugins.device.pojo.bo.DeviceListDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.DriverGroupCollect;
import com.prirarix.pctool.plugins.device.pojo.bo.InspectDeviceRole;
import com.prirarix.pctool.plugins.device.service.event.SingleDeviceSearchTestFinisherEvent;
import com.prirarix.pctool.plugins.device.service.manager.ConnectTestManager;
import com.prirarix.pctool.plugins.device.service.task.AutoMatchTask;
import com.prirarix.pctool.plugins.device.service.task.ConnectTestBatchTask;
import com.prirarix.pctool.plugins.device.service.task.DeviceSearchTask;
import com.prirarix.pctool.plugins.device.util.DeviceUtils;
import com.prirarix.pctool.plugins.template.dao.TemplateDao;
import com.prirarix.pctool.plugins.template.entity.Template;
import com.prirarix.pctool.plugins.template.service.TemplateService;
import com.prirarix.pctool.crt.template.plugin.domain.Driver;

import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.beetl.sql.core.SQLReady;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * device manager
 */
@Creatable
@Singleton
public class DeviceService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceService.class);

    @Inject
    private DeviceLoginService deviceLoginService;

    @Inject
    private TemplateService templateService;

    /**
     * The batch login or IP search executor that is currently running. loginDeviceBatch and
     * searchIpScopeAndLogin set it, and cancelLoginConnection clears it. The progress listeners
     * check it and stop sending events once it is null.
     */
    private DeviceBatchLoginExecutor executor = null;

    /**
     * Collects one validation message per rejected row during parseExcel. It is reset at the start
     * of each parse and returned under "msg".
     */
    private String importMsg = "";

    /**
     * Group chosen in the import dialog. parseExcel captures it so covertDeviceImportRow can pass
     * it to handleGroup, because row conversion takes no such parameter.
     */
    private String importGroupId = "";

    /**
     * Customer of the current import. parseExcel captures it, and covertDeviceImportRow writes it
     * into each row and uses it to create missing groups.
     */
    private String importCustomerId = "";

    /**
     * Converted rows of the last parseExcel. getImportDeviceListWithSingleIp reads and replaces
     * it, so it must be called after a parse.
     */
    private List<DeviceDTO> importDeviceList = null;

    /**
     * Static flag that only the two static accessors at the end of the class read and write.
     */
    private static boolean importExcelNew = true;

    /**
     * The customer's groups keyed by name, rebuilt by each parseExcel. handleGroup adds each group
     * it creates, so later rows with the same group name reuse that group instead of inserting
     * another.
     */
    private Map<String, List<DeviceGroup>> allGroupByName = null;

    /**
     * The customer's groups keyed by id, built alongside the by-name map. handleGroup looks up the
     * explicit import group here, and newly created groups are not added to it.
     */
    private Map<String, List<DeviceGroup>> allGroupById = null;

    /**
     * Link types accepted in the import sheet. Rows are checked with a case-sensitive contains, so
     * "SSH" or "Telnet" is rejected.
     */
    private static final ArrayList<String> SUPPORT_LINK_TYPE = CollUtil.newArrayList("telnet", "ssh", "serial", "restful", "sqlserver");

    /**
     * Devices the last IP search reported as ADD. confirmAddSearchedDevice inserts them, and
     * clearSearchList drops them.
     */
    private List<Device> searchDeviceList = null;

    /**
     * Devices the last IP search reported as NOT_LOGIN. They are inserted only when
     * confirmAddSearchedDevice is called with true.
     */
    private List<Device> searchDeviceNotLoginList = null;

    @Inject
    private DeviceDao deviceDao;

    @Inject
    private UserDao userDao;

    @Inject
    private DeviceGroupDao deviceGroupDao;

    @Inject
    private CustomerDao customerDao;

    @Inject
    private MachineAgentDao machineAgentDao;

    @Inject
    private StatisticsService statisticsService;

    @Inject
    private DataRoamingService dataRoamingService;

    @Inject
    private TemplateDao templateDao;

    /**
     * Serializes updateDevice(DeviceInfo, Device), so one call's existence check and update cannot
     * interleave with another's. No other method takes this lock.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Column indexes to hide in the export. getExportValue adds one for every unselected cell, so
     * a hidden column appears once per exported row. exportDeviceToExcel applies the list and
     * clears it in its finally block. Because this is a singleton field, every export call shares
     * it.
     */
    private final List<Short> integers = new ArrayList<>(20);

    /**
     * Gets the list of devices with their group and customer names
     *
     * @return List
     */
    public List<DeviceDTO> listDevicesWithGroupName(String customerId, String groupId) {
        // Builds the query step by step so the group condition can be added only when one is
        // given.
        LambdaQuery<Device> lambdaQuery = deviceDao.createLambdaQuery();
        lambdaQuery.andEq(Device::getUserId, UserUtils.getUserId());
        lambdaQuery.andEq(Device::getCustomerId, customerId);
        // A blank groupId adds no group condition, so the result covers every group of the
        // customer, including devices with no group.
        if (StringUtils.isNotBlank(groupId)) {
            lambdaQuery.andEq(Device::getGroupId, groupId);
        }
        // Excludes rows that delDeviceBatch soft-deleted by setting isDeleted to 1.
        lambdaQuery.andEq(Device::getIsDeleted, 0);
        List<Device> devices = lambdaQuery.select();
        // Group names, customer names and platform are added by listDeviceDTOs.
        return listDeviceDTOs(devices);
    }

    /**
     * 获取设备快照信息
     * @param param param
     * @return list
     */
    public List<DeviceDTO> getDevice(DeviceDTO param) {
        // A blank customer returns an empty list without touching the database.
        if (StringUtils.isBlank(param.getCustomerId())) {
            return Collections.emptyList();
        }

        // Sets the param's userId to the current user, overwriting any caller value, before param
        // is bound into the DeviceSql query.
        param.setUserId(UserUtils.getUserId());
        List<DeviceDTO> list = deviceDao.getSQLManager().execute(DeviceSql.getDevice(), DeviceDTO.class, param);
        list.forEach(deviceDTO -> {
            // The fallback label comes from DeviceState.UNKNOWN, not from a DeviceType constant,
            // so untyped devices show the unknown-state text.
            if (null != deviceDTO.getType()) {
                deviceDTO.setTypeText(deviceDTO.getType().getText());
            } else {
                deviceDTO.setTypeText(DeviceState.UNKNOWN.getText());
            }
            // Rows with no SNMP status are shown as UNKNOWN in the returned DTO only. Nothing is
            // written back.
            if (deviceDTO.getSnmpStatus() == null) {
                deviceDTO.setSnmpStatus(DeviceSnmpStatus.UNKNOWN);
            }

        });
        return list;
    }

    /**
     * 将 device 集合转化为 DeviceDTO 集合
     * @param devices devices
     * @return list
     */
    public List<DeviceDTO> listDeviceDTOs(List<Device> devices) {
        // Group ids are gathered once so names come from a single IN query instead of one query
        // per device. Blank ids are dropped first.
        List<String> groupIds = devices.stream()
                .map(Device::getGroupId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
        // Stays an empty map when no device has a group, which skips the group query entirely.
        Map<String, String> groupMap = Collections.emptyMap();
        if (!groupIds.isEmpty()) {
            // Collectors.toMap throws IllegalStateException if two rows share an id and
            // NullPointerException if a name is null. Each selected id must map to one row with a
            // non-null name.
            groupMap = deviceGroupDao.createLambdaQuery()
                    .andIn(BaseEntity::getId, groupIds)
                    .select(BaseEntity::getId, DeviceGroup::getName)
                    .stream()
                    .collect(Collectors.toMap(BaseEntity::getId, DeviceGroup::getName));
        }
        // 去掉空的客户id
        Set<String> customerIds = devices.stream().map(Device::getCustomerId).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        Map<String, String> customerMap = Collections.emptyMap();
        if (!customerIds.isEmpty()) {
            customerMap = customerDao.createLambdaQuery()
                    .andIn(BaseEntity::getId, customerIds)
                    .select(BaseEntity::getId, Customer::getName)
                    .stream()
                    .collect(Collectors.toMap(BaseEntity::getId, Customer::getName));
        }
        // Copies into effectively final locals, because the lambda below cannot capture the
        // reassigned groupMap and customerMap.
        Map<String, String> finalGroupMap = groupMap;
        Map<String, String> finalCustomerMap = customerMap;
        return devices.stream().map(it -> {
            DeviceDTO deviceDTO = new DeviceDTO();
            BeanUtilsExt.copyProperties(deviceDTO, it);
            // A device with no group, or with a group the query did not return, gets a null
            // groupName. The same applies to customerName below.
            deviceDTO.setGroupName(finalGroupMap.get(it.getGroupId()));
            deviceDTO.setCustomerName(finalCustomerMap.get(it.getCustomerId()));
            // The platform comes from the software version string. When none is derived it becomes
            // "all", so the DTO never carries a blank platform.
            String platform = CrtUtils.getPlatform(it.getSoftwareVersion());
            deviceDTO.setPlatform(CharSequenceUtil.isBlank(platform) ? "all" : platform);
            return deviceDTO;
        }).collect(Collectors.toList());
    }

    /**
     * 更新设备信息
     * @param device 需要更新的设备
     */
    public void updateDevice(final Device device) {
        // The modifier is stamped only when a user session exists. Otherwise whatever modifiedBy
        // and modifiedDate the object already holds are written.
        UserDto userDto = UserUtils.get();
        if (userDto != null) {
            device.setModifiedBy(userDto.getUserId());
            device.setModifiedDate(new Date());
        }

        // updateTemplateById writes only the non-null properties, so fields left null on device
        // keep their stored values.
        deviceDao.updateTemplateById(device);
    }

    /**
     * 更新设备的部分基础信息
     *
     * @param deviceInfo 新的设备基础信息
     * @param device 需要更新的设备
     */
    public void updateDevice(DeviceInfo deviceInfo, Device device) {
        // Acquiring the lock inside the try still releases it in finally. Any exception, including
        // one from the update, is logged and swallowed, so callers cannot see a failed update.
        try {
            lock.lock();
            // Counts live rows with this id. A device soft-deleted meanwhile gives 0 and the
            // method returns without writing anything.
            long count = deviceDao.createLambdaQuery()
                    .andEq(BaseEntity::getId, device.getId())
                    .andEq(Device::getIsDeleted, 0)
                    .count();
            if (count == 0L) {
                return;
            }
            // A null deviceInfo leaves the fields as they are, but the sync flag, version and
            // modifier below are still updated.
            setDeviceInfo(deviceInfo, device);
            // isSync 0 with a fresh millisecond version is the pair every write path in this class
            // sets on changed rows.
            device.setIsSync(0);
            device.setVersion(System.currentTimeMillis());
            UserDto userDto = UserUtils.get();
            if (userDto != null) {
                device.setModifiedBy(userDto.getUserId());
                device.setModifiedDate(new Date());
            }
            deviceDao.updateTemplateById(device);
        } catch (Exception e) {
            LOGGER.error("Update device information error", e);
        } finally {
            lock.unlock();
        }

    }

    /**
     * Set the device information of deviceInfo to the device object
     *
     * @param deviceInfo 设备信息
     * @param device 设备
     */
    public void setDeviceInfo(DeviceInfo deviceInfo, Device device) {
        // A null deviceInfo is a no-op. manualMatchConnection and autoMatchTemplate rely on this
        // when a login returns nothing.
        if (null == deviceInfo) {
            return;
        }
        device.setName(deviceInfo.getName());
        device.setModel(deviceInfo.getModel());
        device.setHardwareVersion(deviceInfo.getHardwareVersion());
        device.setSoftwareVersion(deviceInfo.getSoftwareVersion());
        device.setSerialNumber(deviceInfo.getSerialNumber());
        device.setVendorId(deviceInfo.getVendorId());
        device.setPatchVersion(deviceInfo.getPatchVersion());
        // The raw type from the login result is converted with DeviceType.get before it is stored.
        device.setType(DeviceType.get(deviceInfo.getType()));
        // Stamped with the current time on every call, whatever the login reported.
        device.setStateRefreshTime(new Date());
        device.setPatchVersionState(deviceInfo.getPatchVersionState());
        device.setTransmissionProtocol(deviceInfo.getTransmissionProtocol());
        device.setPatchFileName(deviceInfo.getPatchFileName());
        device.setPatchFileMd5(deviceInfo.getPatchFileMd5());
    }

    /**
     * 批量删除设备
     *
     * @param ids 待删除设备的ID集合
     */
    public Integer delDeviceBatch(List<String> ids) {
        // The template entity carries only the delete flag, sync flag and version, so
        // updateSelective soft-deletes by writing those columns. The rows stay in the table.
        Device device = new Device();
        device.setIsDeleted(1);
        device.setIsSync(0);
        device.setVersion(System.currentTimeMillis());
        int i = 0;
        // Retries the same update up to ten times until the affected count equals ids.size(). If
        // ids holds duplicates or unknown ids the count stays lower, all ten attempts run, and the
        // last count is returned.
        for (int j = 0; j < 10; j++) {
            i = deviceDao.createLambdaQuery().andIn(BaseEntity::getId, ids).updateSelective(device);
            if (i == ids.size()) {
                break;
            }
        }
        // The audit message counts the requested ids, not the number of rows actually updated.
        String auditMsg = MessageFormat.format(DeviceNLSMessage.device_user_delete_device_count, ids.size());
        statisticsService.func("pctool/com.prirarix.pctool.basic/device-manager/delete-device", auditMsg);
        return i;
    }

    /**
     * 添加设备信息
     * @param device 设备信息
     * @return 是否添加成功标识
     */
    public Map<String, Object> addDeviceOne(Device device) {
        // The owner is always the current user, whatever the caller set.
        device.setUserId(UserUtils.getUserId());
        Date date = new Date();
        device.setCreatedDate(date);
        device.setModifiedDate(date);
        device.setVersionDate(date);
        device.setIsDeleted(0);
        device.setIsSync(0);
        // A missing type defaults to DeviceType.UNKNOWN and a missing isUpload defaults to 1.
        // Values the caller supplied are kept.
        device.setType(Objects.isNull(device.getType()) ? DeviceType.UNKNOWN : device.getType());
        device.setVersion(System.currentTimeMillis());
        device.setIsUpload(Objects.isNull(device.getIsUpload()) ? 1 : device.getIsUpload());
        UserDto userDto = UserUtils.get();
        if (userDto != null) {
            device.setCreatedBy(userDto.getUserId());
            device.setModifiedBy(userDto.getUserId());
        }
        if (null == device.getLastState()) {
            device.setLastState(DeviceState.UNKNOWN);
        }
        if (device.getSnmpStatus() == null) {
            device.setSnmpStatus(DeviceSnmpStatus.UNKNOWN);
        }
        // The value stored under "count" is what getInt returns from the KeyHolder produced by
        // insertReturnKey.
        int count = deviceDao.insertReturnKey(device).getInt();
        Map<String, Object> result = Maps.newHashMap();
        result.put("count", count);
        return result;
    }

    /**
     * Expects a value of the form "group/role". For example, "Core/Router" passes only if a
     * top-level entry named exactly Core has a child named exactly Router. Each failure appends
     * one formatted message for rowIndex and returns false. LABEL_DEVICE_ROLE_LIST must already be
     * loaded, which parseExcel does before reading rows.
     */
    private boolean validateGroupRole(Object groupRole, long rowIndex) {
        if (LABEL_DEVICE_ROLE_LIST != null && !LABEL_DEVICE_ROLE_LIST.isEmpty()) {
            if (!groupRole.toString().contains("/")) {
                importMsg += CharSequenceUtil.format(DeviceNLSMessage.device_system_role_no_exist, rowIndex);
                return false;
            }
            String[] groupNameArr = groupRole.toString().split("/");
            String groupName = groupNameArr[0];
            String roleName = groupNameArr[1];
            boolean exist = false;
            // Every entry is scanned, with no early exit, so the result is true if any group/role
            // pair matches.
            for (DeviceGroupRoleDTO deviceGroupRoleDTO : LABEL_DEVICE_ROLE_LIST) {
                if (deviceGroupRoleDTO.getName().equals(groupName)) {
                    for (DeviceGroupRoleDTO groupDTO : deviceGroupRoleDTO.getChildren()) {
                        if (groupDTO.getName().equals(roleName)) {
                            exist = true;
                        }
                    }
                }
            }
            if (!exist) {
                importMsg += CharSequenceUtil.format(DeviceNLSMessage.device_system_role_no_valid, rowIndex);
                return false;
            }
            return true;
        } else {
            // An empty or null role list means the role tree could not be loaded. Every row that
            // names a role is then rejected with the query-failed message.
            importMsg += CharSequenceUtil.format(DeviceNLSMessage.device_query_system_role_failed, rowIndex);
            return false;
        }
    }

    // 行数据校验
    public boolean validateRow(Map<DeviceAddColumnEnum, Integer> colMap, int rowIndex, Object[] row) throws BusinessException {
        // Checks run in a fixed order: IP, link type, port, encoding, then role. The first failure
        // appends one message and returns, so a row reports at most one error. rowIndex is the
        // 1-based position among data rows, as counted by covertDeviceImportData.
        if (row == null) {
            return false;
        }
        // IP is required. A missing IP column in the header fails every row here.
        Integer colIndex = colMap.get(DeviceAddColumnEnum.IP);
        if (checkColumnBlank(row, colIndex)) {
            importMsg += CharSequenceUtil.format(DeviceNLSMessage.device_ip_line_no_data_error, rowIndex);
            return false;
        }
        if (!ValidatorUtils.validateIp(row[colIndex].toString())) {
            importMsg += CharSequenceUtil.format(DeviceNLSMessage.device_ip_line_no_valid_error, rowIndex);
            return false;
        }

        colIndex = colMap.get(DeviceAddColumnEnum.LINK_TYPE);
        if (checkColumnBlank(row, colIndex)) {
            importMsg += CharSequenceUtil.format(DeviceNLSMessage.device_connect_type_no_data_error, rowIndex);
            return false;
        }
        // The link type must match SUPPORT_LINK_TYPE exactly, with no trimming beyond what
        // createRowHandler did and no case folding.
        if (!SUPPORT_LINK_TYPE.contains(row[colIndex].toString())) {
            importMsg += CharSequenceUtil.format(DeviceNLSMessage.device_connect_type_no_valid_error, rowIndex);
            return false;
        }

        colIndex = colMap.get(DeviceAddColumnEnum.PORT);
        // Port must be made of digits only, so "-1" and "22.0" are rejected;
        // covertDeviceImportRow relies on this before calling Integer.parseInt.
        if (checkColumnBlank(row, colIndex) || !StringUtils.isNumeric(row[colIndex].toString())) {
            importMsg += CharSequenceUtil.format(DeviceNLSMessage.device_port_no_data_error, rowIndex);
            return false;
        }

        // Encoding is optional. When present, it must be gbk, utf-8 or gb2312, compared ignoring
        // case, so "UTF-8" passes and "utf8" fails.
        colIndex = colMap.get(DeviceAddColumnEnum.ENCODE);
        if (!checkColumnBlank(row, colIndex)) {
            Object encodingColumn = row[colIndex];
            if (encodingColumn != null && StringUtils.isNotBlank(encodingColumn.toString())) {
                String encoding = encodingColumn.toString();
                if (!"gbk".equalsIgnoreCase(encoding) && !"utf-8".equalsIgnoreCase(encoding) && !"gb2312".equalsIgnoreCase(encoding)) {
                    importMsg += CharSequenceUtil.format(DeviceNLSMessage.device_charset_no_data_error, rowIndex);
                    return false;
                }
            }
        }

        // Role is optional. When present, validateGroupRole decides the whole row, because it is
        // the last check.
        colIndex = colMap.get(DeviceAddColumnEnum.DEVICE_ROLE_NAME);
        if (!checkColumnBlank(row, colIndex)) {
            Object groupRole = row[colIndex];
            if (null != groupRole && !CharSequenceUtil.isBlank(groupRole.toString())) {
                return validateGroupRole(groupRole, rowIndex);
            }
        }
        return true;
    }

    /**
     * True when the header has no such column, the row is shorter than the column index, or the
     * cell text is blank. Cells are never null here because createRowHandler replaced nulls with
     * "".
     */
    private static boolean checkColumnBlank(Object[] row, Integer colIndex) {
        return colIndex == null || row.length <= colIndex || CharSequenceUtil.isBlank(row[colIndex].toString());
    }


    /**
     * Turns the "group/role" names into the matching ids stored in deviceRole. For example, names
     * Core/Router with ids 3 and 7 give "3/7". It runs after validateRow has confirmed the pair
     * exists. A blank role name leaves deviceRole unset, and if several entries match, the last
     * one wins.
     */
    private void buildLabelGroup(DeviceDTO newDevice) {
        if (StringUtils.isBlank(newDevice.getDeviceRoleName())) {
            return;
        }
        String groupRole = newDevice.getDeviceRoleName();
        String groupName = groupRole.split("/")[0];
        String roleName = groupRole.split("/")[1];
        for (DeviceGroupRoleDTO deviceGroupRoleDTO : LABEL_DEVICE_ROLE_LIST) {
            if (deviceGroupRoleDTO.getName().equals(groupName)) {
                for (DeviceGroupRoleDTO groupDTO : deviceGroupRoleDTO.getChildren()) {
                    if (groupDTO.getName().equals(roleName)) {
                        newDevice.setDeviceRole(deviceGroupRoleDTO.getId() + "/" + groupDTO.getId());
                    }
                }
            }
        }
    }

    // 获取组别id
    private void handleGroup(String groupId, DeviceDTO newDevice, Map<String, List<DeviceGroup>> allGroupByName, String customerId, Map<String, List<DeviceGroup>> allGroupById) {
        if (StringUtils.isBlank(groupId)) {
            String groupName = newDevice.getGroupName();
            if (StringUtils.isNotBlank(groupName)) {
                List<DeviceGroup> groupList = allGroupByName.get(groupName);
                if (CollectionUtils.isEmpty(groupList)) {
                    String userId = UserUtils.getUserId();
                    DeviceGroup deviceGroup = new DeviceGroup();
                    deviceGroup.setUserId(userId);
                    Date date = new Date();
                    deviceGroup.setCreatedDate(date);
                    deviceGroup.setVersionDate(date);
                    deviceGroup.setVersion(System.currentTimeMillis());
                    deviceGroup.setParentId(customerId);
                    deviceGroup.setName(groupName);
                    deviceGroup.setIsSync(0);
                    deviceGroup.setIsDeleted(0);
                    // getId is read right after this insert, so the insert must fill the new
                    // group's id.
                    deviceGroupDao.insert(deviceGroup);
                    // Caching the new group makes later rows with the same name take the else
                    // branch instead of inserting another group.
                    allGroupByName.put(groupName, Lists.newArrayList(deviceGroup));
                    newDevice.setGroupName(groupName);
                    newDevice.setGroupId(deviceGroup.getId());
                } else {
                    newDevice.setGroupName(groupName);
                    newDevice.setGroupId(groupList.get(0).getId());
                }
            }
        } else {
            newDevice.setGroupId(groupId);
            newDevice.setGroupName(allGroupById.get(groupId).get(0).getName());
        }
    }

    public List<DeviceGroup> getAllGroupByCustomerId(String customerId) {
        // Selects only id and name, which is all the import maps need. Soft-deleted groups are
        // excluded.
        List<DeviceGroup> groupList = deviceGroupDao.getSQLManager().lambdaQuery(DeviceGroup.class)
                .andEq(DeviceGroup::getParentId, customerId)
                .andEq(DeviceGroup::getIsDeleted, 0)
                .select("id, name");
        // An empty result gives an immutable empty list, so callers can stream it without a null
        // check.
        if (CollectionUtils.isEmpty(groupList)) {
            return Collections.emptyList();
        }
        return groupList;
    }

    /**
     * 添加设备-批量添加设备(excel)
     * @param deviceList 设备list
     * @param groupId 分组
     * @return 是否添加成功标识
     */
    public Integer addDeviceBatch(List<DeviceDTO> deviceList, String groupId) {
        // Each DTO is copied into a new entity, and the delete, sync, owner, dates, version and
        // UNKNOWN state are forced on it regardless of the DTO's values.
        List<Device> insertList = Lists.newArrayListWithCapacity(deviceList.size());
        deviceList.forEach(deviceDTO -> {
            Device device = new Device();
            BeanUtilsExt.copyProperties(device, deviceDTO);
            device.setIsDeleted(0);
            device.setIsSync(0);
            device.setUserId(UserUtils.getUserId());
            Date date = new Date();
            device.setCreatedDate(date);
            device.setVersionDate(date);
            device.setVersion(System.currentTimeMillis());
            device.setLastState(DeviceState.UNKNOWN);
            // A non-blank groupId overrides the group each row carried, putting every device into
            // one group.
            if (CharSequenceUtil.isNotBlank(groupId)) {
                device.setGroupId(groupId);
            }
            insertList.add(device);
        });
        // Ids are collected only after this insert, so insertBatchReturnCount must fill the
        // generated ids on the entities.
        int i = deviceDao.insertBatchReturnCount(insertList);
        List<String> ids = insertList.stream().map(Device::getId).collect(Collectors.toList());
        // Sends three UI events in order: refresh the device list, refresh the customer list, and
        // ask the page to check connectivity for the new ids.
        JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow(),
                new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                        .setDetail(Collections.singletonMap("type", "deviceData")));
        JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow(),
                new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                        .setDetail(Collections.singletonMap("type", "customerData")));
        JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow(),
                new CustomEvent().setModule("device").setEvent(DeviceEventEnum.CHECK_NEW_LINK.getText())
                        .setDetail(Collections.singletonMap("ids", ids)));
        return i;
    }

    /**
     * 根据设备id获取设备信息
     * @param ids ids
     * @return list
     */
    public List<DeviceDTO> getDeviceByIds(List<String> ids) {
        // Uses the named DeviceSql query with a single "ids" parameter bound to the whole list.
        return deviceDao.getSQLManager().execute(
                DeviceSql.getDeviceByIds(),
                DeviceDTO.class,
                com.beust.jcommander.internal.Maps.newHashMap("ids", ids));
    }

    public DeviceDTO getDeviceDto(String deviceId) {
        // Looks up by id only, without filtering isDeleted, so a soft-deleted device is still
        // returned. A missing id gives null.
        Device result = deviceDao.getSQLManager()
                .lambdaQuery(Device.class)
                .andEq(Device::getId, deviceId)
                .singleSimple();
        if (!Objects.isNull(result)) {
            // Reuses listDeviceDTOs so the single DTO gets the same group, customer and platform
            // enrichment as list results.
            return listDeviceDTOs(Collections.singletonList(result)).get(0);
        }
        return null;
    }

    /**
     * 根据id获取设备
     *
     * @param ids ids
     * @return list
     */
    public List<Map<String, Object>> getDeviceMapByIds(List<String> ids) {
        // mapSelect returns raw column maps. getComparedDevice works on these maps so it can
        // compare every column generically.
        return deviceDao.getSQLManager().lambdaQuery(Device.class).andIn(Device::getId, ids).mapSelect().stream().map(it -> (Map<String, Object>) it).collect(Collectors.toList());
    }

    /**
     * 设备导出
     * @param file file
     * @param ids ids
     * @return 是否导出成功标识
     */
    public Boolean exportDeviceToExcel(File file, List<String> ids, List<Map<String, String>> columnList) {
        List<DeviceDTO> deviceList = getDeviceByIds(ids);
        // Keeps the "prop" of each column whose "visible" value parses as true.
        // Boolean.parseBoolean ignores case and treats null as false.
        List<String> exportColumnList = columnList.stream()
                .filter(column -> Boolean.parseBoolean(column.get("visible")))
                .map(column -> column.get("prop"))
                .collect(Collectors.toList());

        // Fills the bundled .xls template and writes it to file. Both streams close through
        // try-with-resources.
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("/template/device_template.xls");
             OutputStream outputStream = new FileOutputStream(file)) {
            HSSFWorkbook workbook = new HSSFWorkbook(inputStream);
            HSSFSheet sheet = workbook.getSheetAt(0);

            // Data starts at sheet row index 2, below the template's header rows.
            int rowCursor = 2;
            for (DeviceDTO deviceDTO : deviceList) {
                HSSFRow row = sheet.createRow(rowCursor);

                // Columns routed through getExportValue are blanked and hidden when not selected.
                // Credentials, plugin id, vendor, key node and role are always written.
                row.createCell(DeviceAddColumnEnum.DEVICE_NAME.getNum()).setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "name", deviceDTO.getName(), DeviceAddColumnEnum.DEVICE_NAME.getNum())));

                row.createCell(DeviceAddColumnEnum.IP.getNum()).setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "ip", deviceDTO.getIp(), DeviceAddColumnEnum.IP.getNum())));

                row.createCell(DeviceAddColumnEnum.LINK_TYPE.getNum()).setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "protocol", deviceDTO.getProtocol(), DeviceAddColumnEnum.LINK_TYPE.getNum())));
                // Calls toString on the port, so every exported device must have a non-null port.
                row.createCell(DeviceAddColumnEnum.PORT.getNum()).setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "port", deviceDTO.getPort().toString(), DeviceAddColumnEnum.PORT.getNum())));
                row.createCell(DeviceAddColumnEnum.USERNAME.getNum()).setCellValue(new HSSFRichTextString(deviceDTO.getUsername()));
                String password = deviceDTO.getPassword();
                // Plain sqlserver passwords are AES-encrypted with the "[cipher]" prefix before
                // being written. Other protocols, and values already prefixed, are written as
                // stored.
                if ("sqlserver".equals(deviceDTO.getProtocol())
                        && StringUtils.isNotBlank(password)
                        && !password.startsWith("[cipher]")) {
                    password = "[cipher]" + AesUtils.encryptAsBase64(password);
                }
                row.createCell(DeviceAddColumnEnum.PASSWORD.getNum()).setCellValue(new HSSFRichTextString(password));
                row.createCell(DeviceAddColumnEnum.PRIVILEGE_USER.getNum()).setCellValue(new HSSFRichTextString(deviceDTO.getSuperUsername()));
                row.createCell(DeviceAddColumnEnum.PRIVILEGE_PWD.getNum()).setCellValue(new HSSFRichTextString(deviceDTO.getSuperPassword()));
                row.createCell(DeviceAddColumnEnum.ENCODE.getNum()).setCellValue(new HSSFRichTextString(deviceDTO.getEncoding()));
                row.createCell(DeviceAddColumnEnum.PLUGIN_ID.getNum()).setCellValue(new HSSFRichTextString(deviceDTO.getPluginId()));

                row.createCell(DeviceAddColumnEnum.DEVICE_TYPE.getNum()).setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "type", null == deviceDTO.getType() ? "" : deviceDTO.getType().getText(), DeviceAddColumnEnum.DEVICE_TYPE.getNum())));
                row.createCell(DeviceAddColumnEnum.DEVICE_NUM.getNum()).setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "model", deviceDTO.getModel(), DeviceAddColumnEnum.DEVICE_NUM.getNum())));
                row.createCell(DeviceAddColumnEnum.SERI_NUM.getNum())
                        .setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "serialNumber", deviceDTO.getSerialNumber(), (short) 12)));
                row.createCell(DeviceAddColumnEnum.HW_VERSION.getNum()).setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "hardwareVersion", deviceDTO.getHardwareVersion(), DeviceAddColumnEnum.HW_VERSION.getNum())));
                row.createCell(DeviceAddColumnEnum.SOFT_VERSION.getNum()).setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "softwareVersion", deviceDTO.getSoftwareVersion(), DeviceAddColumnEnum.SOFT_VERSION.getNum())));
                row.createCell(DeviceAddColumnEnum.COMPANY.getNum()).setCellValue(new HSSFRichTextString(deviceDTO.getVendorId()));
                row.createCell(DeviceAddColumnEnum.DEVICE_GROUP.getNum()).setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "groupName", deviceDTO.getGroupName(), DeviceAddColumnEnum.DEVICE_GROUP.getNum())));
                row.createCell(DeviceAddColumnEnum.KEY_NODE.getNum()).setCellValue(new HSSFRichTextString(deviceDTO.getIsNetNode()));
                row.createCell(DeviceAddColumnEnum.LAST_STATE.getNum()).setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "lastState", deviceDTO.getLastStateStr(), DeviceAddColumnEnum.LAST_STATE.getNum())));
                row.createCell(DeviceAddColumnEnum.PATCH_VERSION.getNum())
                        .setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "patchVersion", deviceDTO.getPatchVersion(), DeviceAddColumnEnum.PATCH_VERSION.getNum())));

                // Writes the automatic text when isUpload is non-null and non-zero, and the manual
                // text otherwise. covertDeviceImportRow reads the manual text back as 0 and
                // anything else as 1.
                row.createCell(DeviceAddColumnEnum.IS_UPLOAD.getNum())
                        .setCellValue(new HSSFRichTextString(getExportValue(exportColumnList, "isUpload",
                                (deviceDTO.getIsUpload() != null && deviceDTO.getIsUpload() != 0) ? DeviceNLSMessage.device_auto : DeviceNLSMessage.device_manual,
                                DeviceAddColumnEnum.IS_UPLOAD.getNum())));

                row.createCell(DeviceAddColumnEnum.DEVICE_ROLE_NAME.getNum()).setCellValue(new HSSFRichTextString(deviceDTO.getDeviceRoleName()));
                rowCursor++;
            }
            // Hides every column collected by getExportValue. Repeated indexes just hide the same
            // column again.
            integers.forEach(k -> sheet.setColumnHidden(k, true));
            workbook.write(outputStream);
            String auditMsg = MessageFormat.format(DeviceNLSMessage.device_export_device_count, deviceList.size());
            statisticsService.func("pctool/com.prirarix.pctool.basic/device-manager/export-device", auditMsg);
            return true;
        } catch (Exception e) {
            LOGGER.error("exportDeviceToExcel error", e);
        } finally {
            // Runs on success and failure alike: the hidden-column list is cleared for the next
            // export, and the output file's folder is opened. Any exception leads to a false
            // return.
            integers.clear();
            RuntimeUtils.openDirAndSelect(file);
        }
        return false;
    }

    /**
     * Returns the source value when the column was selected. Otherwise it records num for hiding
     * and returns "", so the cell exists but stays empty.
     */
    private String getExportValue(List<String> exportColumnList, String column, String source, short num) {
        if (exportColumnList.contains(column)) {
            return source;
        } else {
            integers.add(num);
            return "";
        }
    }

    /**
     * 设备对比
     * @param ids ids
     * @return map
     */
    public Map<String, Object> getComparedDevice(List<String> ids) {
        // Works on raw column maps, so every stored column takes part in the comparison.
        List<Map<String, Object>> deviceList = getDeviceMapByIds(ids);

        for (Map<String, Object> map : deviceList) {
            Object protocol = map.get("protocol");
            // Only sqlserver passwords carrying the "[cipher]" prefix are decrypted, so the dialog
            // shows plain text. Other passwords pass through unchanged.
            if ("sqlserver".equals(protocol)) {
                String password = map.getOrDefault("password", "").toString();
                if (password.startsWith("[cipher]")) {
                    map.put("password", DataRoamingService.decryptPwd(password));
                }
            }
        }

        // A single device is returned as it is, and deviceList.get(0) below assumes the list is
        // not empty.
        if (deviceList.size() == 1) {
            return deviceList.get(0);
        }
        // 多设备比较，相同属性填充原值，不相同设为"-"
        Map<String, Object> resultMap = new HashMap<>(deviceList.get(0));
        for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
            String key = entry.getKey();
            resultMap.putIfAbsent(key, "-");
            for (int i = 1; i < deviceList.size(); i++) {
                if (!resultMap.get(key).equals(deviceList.get(i).get(key))) {
                    resultMap.put(key, "-");
                    break;
                }
            }
        }
        return resultMap;
    }

    /**
     * 更新当前设备的所属于的系统角色名
     * @param param param
     * @return 更新条数
     */
    public int updateDeviceRole(Map<String, String> param) {
        // The whole param map, including its "id" entry, is the update source, and updateSelective
        // writes only the non-null entries.
        return deviceDao.createLambdaQuery()
                .andEq(BaseEntity::getId, param.get("id"))
                .updateSelective(param);
    }

    /**
     * 批量修改设备
     *
     * @param param param
     * @param ids ids
     */
    public void editDeviceBatch(Map<String, Object> param, List<String> ids, Map<String, String> nullParams) {
        // "-" marks a field that differed across the compared devices. Nulling it makes
        // updateSelective skip that column, so each device keeps its own value. Only values change
        // during the iteration, so iterating keySet while calling put on existing keys is allowed.
        param.keySet().forEach(key -> {
            if ("-".equals(param.get(key))) {
                param.put(key, null);
            }
        });

        // Every batch edit marks the rows unsynced, gives them a new version and resets the SNMP
        // status to UNKNOWN.
        param.put("isSync", "0");
        param.put("version", String.valueOf(System.currentTimeMillis()));
        param.put("snmpStatus", String.valueOf(DeviceSnmpStatus.UNKNOWN));
        UserDto userDto = UserUtils.get();
        if (userDto != null) {
            param.put("modifiedBy", userDto.getUserId());
        }
        param.put("modifiedDate", new Date());
        deviceDao.createLambdaQuery()
                .andIn(BaseEntity::getId, ids)
                .updateSelective(param);
        // 如果传入了password，sqlserver设备的密码需要加密保存
        Object password = param.get("password");
        if (password != null) {
            String pwd = password.toString();
            if (!pwd.startsWith("[cipher]")) {
                pwd = "[cipher]" + AesUtils.encryptAsBase64(pwd);
                deviceDao.createLambdaQuery()
                        .andIn(BaseEntity::getId, ids)
                        .andEq(Device::getProtocol, "sqlserver")
                        .updateSelective(Collections.singletonMap("password", pwd));
            }
        }
        // isUpload is never cleared to null by a batch edit, even when requested.
        nullParams.remove("isUpload");
        if (MapUtils.isNotEmpty(nullParams)) {
            // Only keys that name a real Device bean property, excluding "class", become column
            // names. Other keys are logged and skipped, so the generated SQL never contains
            // arbitrary text.
            Set<String> deviceProperties = Arrays.stream(PropertyUtils.getPropertyDescriptors(Device.class))
                    .map(PropertyDescriptor::getName)
                    .filter(name -> !"class".equals(name))
                    .collect(Collectors.toSet());
            StringBuilder column = new StringBuilder();
            for (String key : nullParams.keySet()) {
                if (!deviceProperties.contains(key)) {
                    LOGGER.warn("Ignore unknown device column: {}", key);
                    continue;
                }
                // For example, "superPassword" becomes the column "super_password".
                key = camel2underline(key);
                column.append(" ").append(key).append("= null ,");
            }
            // When every requested key was unknown, no SQL runs, but the data sync is still
            // scheduled.
            if (column.length() == 0) {
                dataRoamingService.syncDataDelay(5000L);
                return;
            }
            // Drops the trailing comma. The text then ends in "null " so it joins to "where". For
            // example, two keys and two ids give "update Device set  model= null , vendor_id= null
            // where id in (?,?)".
            String s = column.substring(0, column.length() - 1);
            StringBuilder condition = new StringBuilder("(");
            for (int index = 0; index < ids.size(); index++) {
                condition.append("?").append(",");
            }
            String substring = condition.substring(0, condition.length() - 1);
            String c = substring + ")";
            String sql = "update Device set " + s + "where id in " + c;
            // The ids are bound as positional parameters through SQLReady, one "?" per id.
            deviceDao.getSQLManager().executeUpdate(new SQLReady(sql, ids.toArray()));
        }
        dataRoamingService.syncDataDelay(5000L);
    }

    /**
     * Replaces each uppercase letter with "_" plus its lowercase form. i shifts later match
     * positions by the number of underscores already inserted. A leading underscore is removed, so
     * "IsUpload" becomes "is_upload". Null or empty input gives "".
     */
    private String camel2underline(String param) {
        Pattern p = Pattern.compile("[A-Z]");
        if (param == null || param.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(param);
        Matcher mc = p.matcher(param);
        int i = 0;
        while (mc.find()) {
            builder.replace(mc.start() + i, mc.end() + i, "_" + mc.group().toLowerCase());
            i++;
        }

        if ('_' == builder.charAt(0)) {
            builder.deleteCharAt(0);
        }
        return builder.toString();
    }

    /**
     * 作废方法
     *
     * @param device device
     * @param window window
     * @param eventName eventName
     * @return Task
     */
    @Deprecated
    public Task<Void> autoMatchPluginTask(Device device, CefWindow window, String eventName) {
        // Only builds the task. The caller is responsible for running it.
        return new AutoMatchTask(window, "device", eventName, device, machineAgentDao, deviceDao, dataRoamingService, statisticsService);
    }


    /**
     * 对选中的设备执行连接测试（单个或批量）
     * @param ids ids
     */
    public Task<Void> connectTestBatchHandle(List<String> ids) {
        // A new ConnectTestManager is made for each batch. The returned task has not started, so
        // the caller must run it.
        List<Device> checkedList = deviceDao.createLambdaQuery().andIn(BaseEntity::getId, ids).select();
        ConnectTestManager connectionTestManager = new ConnectTestManager();
        return new ConnectTestBatchTask(
                ids, checkedList, machineAgentDao, connectionTestManager, statisticsService, deviceDao, dataRoamingService);
    }


    public boolean deviceIsExist(Device device) {
        // A device counts as existing when a live row has the same customer, group, IP and port.
        // The parameter is reused for the query result.
        device = deviceDao.getSQLManager()
                .lambdaQuery(Device.class)
                .andEq(Device::getCustomerId, device.getCustomerId())
                .andEq(Device::getGroupId, device.getGroupId())
                .andEq(Device::getIp, device.getIp())
                .andEq(Device::getPort, device.getPort())
                .andEq(Device::getIsDeleted, 0)
                .single();
        return device != null;
    }

    @Deprecated
    public void searchIpScope(Device device) {
        // The state starts as NOT_CONNECT and becomes NOT_LOGIN before the driver loop, so an
        // empty driver list reports NOT_LOGIN. Drivers are tried in order, and the loop stops at
        // the first state other than NOT_CONNECT or CANCEL.
        String message = "";
        DeviceSearchTask.SearchState searchState = DeviceSearchTask.SearchState.NOT_CONNECT;
        try {
            searchState = DeviceSearchTask.SearchState.NOT_LOGIN;
            ConnectService connectService = new ConnectService();
            List<Driver> driverList = connectService.getValidDriverList();
            LOGGER.info("driverList.size:{}", driverList.size());
            for (Driver driver : driverList) {
                // Interruption is checked between drivers. Returning here still runs finally, so
                // the finisher event is posted.
                if (Thread.currentThread().isInterrupted()) {
                    LOGGER.info("IP search thread closed");
                    return;
                }
                String pluginId = PluginLoaderUtils.getPluginLoaderExt().getPluginByDriver(driver.getId());
                LOGGER.info("pluginId:{}", pluginId);
                searchState = connectDevice(device, connectService, pluginId);
                if (DeviceSearchTask.SearchState.NOT_CONNECT.equals(searchState) || DeviceSearchTask.SearchState.CANCEL.equals(searchState)) {
                    continue;
                }
                break;
            }
        } catch (Exception exp) {
            LOGGER.error("search for device using ip error, ip:{}", device.getIp(), exp);
            // The exception message becomes the finisher event's message, with whatever state had
            // been reached.
            message = exp.getMessage();
        } finally {
            // Posted exactly once on every path, so listeners always receive a result for the
            // device.
            EventBusUtils.post(new SingleDeviceSearchTestFinisherEvent(message, searchState, device));
        }
    }

    /**
     * Any connect failure returns NOT_CONNECT, so searchIpScope moves on to the next driver. On
     * success, the connected device is checked against live rows and reported as EXIST or ADD.
     */
    private DeviceSearchTask.SearchState connectDevice(Device device, ConnectService connectService, String pluginId) throws BusinessException {
        try {
            device = connectService.connect(pluginId, device, null, null, true);
            boolean isExist = deviceIsExist(device);
            if (isExist) {
                return DeviceSearchTask.SearchState.EXIST;
            } else {
                // Only the ADD path stamps the delete flag and dates, preparing the device for
                // insertion.
                device.setIsDeleted(0);
                Date date = new Date();
                device.setCreatedDate(date);
                device.setVersionDate(date);
                return DeviceSearchTask.SearchState.ADD;
            }
        } catch (Exception e) {
            LOGGER.error("pluginId:{} match failed, change driver to try", pluginId, e);
            return DeviceSearchTask.SearchState.NOT_CONNECT;
        }
    }

    /**
     * 确认添加搜索结果
     *
     * @param addNotLogin addNotLogin
     */
    public void confirmAddSearchedDevice(Boolean addNotLogin) {
        // With addNotLogin true, NOT_LOGIN devices are appended to the ADD list. If the ADD list
        // is empty, the NOT_LOGIN list takes its place.
        if (Boolean.TRUE.equals(addNotLogin)) {
            if (CollUtil.isNotEmpty(searchDeviceList) && CollUtil.isNotEmpty(searchDeviceNotLoginList)) {
                searchDeviceList.addAll(searchDeviceNotLoginList);
            } else if (CollUtil.isEmpty(searchDeviceList) && CollUtil.isNotEmpty(searchDeviceNotLoginList)) {
                searchDeviceList = searchDeviceNotLoginList;
            }
        }
        if (CollectionUtils.isNotEmpty(searchDeviceList)) {
            searchDeviceList.forEach(device -> {
                device.setUserId(UserUtils.getUserId());
                Date date = new Date();
                device.setCreatedDate(date);
                device.setVersionDate(date);
                device.setIsDeleted(0);
                device.setIsSync(0);
                device.setVersion(System.currentTimeMillis());
                // 编码统一转为全小写
                device.setEncoding(device.getEncoding().toLowerCase());
                if (null == device.getType()) {
                    device.setType(DeviceType.UNKNOWN);
                }
                if (null == device.getLastState()) {
                    device.setLastState(DeviceState.UNKNOWN);
                }
            });
            // Inserts in chunks of at most 10000 devices per insertBatch call.
            List<List<Device>> partition = Lists.partition(searchDeviceList, 10000);
            for (List<Device> deviceList : partition) {
                deviceDao.insertBatch(deviceList);
            }
            // Both lists are dropped only after a non-empty insert. When nothing was inserted, the
            // stored results stay.
            searchDeviceList = null;
            searchDeviceNotLoginList = null;
        }
    }

    /**
     * 清空当前设备搜索列表
     */
    public void clearSearchList() {
        // Clears only the ADD list, leaving the NOT_LOGIN list as it was.
        searchDeviceList = null;
    }

    /**
     * SAX callback for each row. Only sheet 0 is read, and row 0 is skipped. Row 1 becomes the
     * header once, and rows from 2 onward are data. Every cell is trimmed and nulls become "".
     * Exceptions are logged per row so one bad row does not stop the read.
     */
    private void createRowHandler(DeviceImportDto deviceImport, int sheetIndex, long rowIndex, List<Object> rowlist) {
        try {
            if ((sheetIndex != 0) || (rowIndex < 1L)) {
                return;
            }
            if (rowIndex == 1L) {
                // The header is kept from the first time row 1 is seen, so a repeated header row
                // does not replace it.
                if (deviceImport.getHeader() == null) {
                    deviceImport.setHeader(rowlist.stream()
                            .map(it -> it == null ? "" : it.toString().trim())
                            .toArray(String[]::new));
                }
                return;
            }
            List<Object[]> rows = deviceImport.getRows();
            if (rows == null) {
                deviceImport.setRows(new ArrayList<>());
                rows = deviceImport.getRows();
            }
            rows.add(rowlist.stream()
                    .map(it -> it == null ? "" : it.toString().trim())
                    .toArray(Object[]::new));
        } catch (Exception e) {
            LOGGER.error("import device unknown exception", e);
        }
    }

    /**
     * Convert an input stream to a string
     *
     * @param inputStream 输入流
     * @return 字符串
     * @throws IOException IOException
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // A null stream gives "". Input is decoded as UTF-8, and every line, the last included,
        // gets a trailing "\n".
        StringBuilder stringBuilder = new StringBuilder();
        if (inputStream != null) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n"); // 每行末尾添加换行符
                }
            }
        }
        return stringBuilder.toString();
    }


    /**
     * 获取系统角色信息树
     * @return list
     */
    public List<DeviceGroupRoleDTO> getDeviceRole() {
        // Fetches the role list from the cloud endpoint. A failed request or a non-200 status
        // falls back to the bundled device_role.txt resource.
        HttpUtils.Response<String> response = null;
        List<InspectDeviceRole> inspectDeviceRoles = new ArrayList<>();
        List<DeviceGroupRoleDTO> resList = new ArrayList<>();
        try {
            try {
                response = PctoolCloudHttpUtils.getJson(Constants.BASE_URL + "/anno/api/ins/getDeviceRole", false);
            } catch (Exception e) {
                LOGGER.error(e.toString());
            }
            if (response != null && response.getStatusCode() == 200) {
                inspectDeviceRoles = JsonUtils.toList(response.body(), InspectDeviceRole.class);
            } else {
                InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream("/template/device_role.txt");
                inspectDeviceRoles = JsonUtils.toList(convertInputStreamToString(resourceAsStream), InspectDeviceRole.class);
            }
            // An empty list from either source returns the empty result and logs an error.
            if (inspectDeviceRoles.isEmpty()) {
                LOGGER.error("Error in getting device role, length is less than 1");
                return resList;
            }
            // Entries with type 0 are top-level groups, and all other types are roles attached to
            // the group whose id equals their pid.
            List<InspectDeviceRole> pDeviceRoles = inspectDeviceRoles.stream()
                    .filter(item -> ((item.getType()).intValue() == 0))
                    .collect(Collectors.toList());
            List<InspectDeviceRole> cDeviceRoles = inspectDeviceRoles.stream()
                    .filter(item -> ((item.getType()).intValue() != 0))
                    .collect(Collectors.toList());

            for (InspectDeviceRole pDeviceRole : pDeviceRoles) {
                DeviceGroupRoleDTO dto = new DeviceGroupRoleDTO();
                BeanUtils.copyProperties(dto, pDeviceRole);
                resList.add(dto);
            }
            for (InspectDeviceRole cDeviceRole : cDeviceRoles) {
                for (DeviceGroupRoleDTO dto : resList) {
                    if (cDeviceRole.getPid().equals(dto.getId())) {
                        DeviceGroupRoleDTO deviceRoleDTO = new DeviceGroupRoleDTO();
                        BeanUtils.copyProperties(deviceRoleDTO, cDeviceRole);
                        List<DeviceGroupRoleDTO> childList = null;
                        if (dto.getChildren() == null) {
                            childList = new ArrayList<>();
                        } else {
                            childList = dto.getChildren();
                        }
                        childList.add(deviceRoleDTO);
                        dto.setChildren(childList);
                    }
                }
            }
            // Groups with no roles are removed, so each returned group has a non-empty children
            // list. validateGroupRole and buildLabelGroup iterate those children without a null
            // check.
            resList.removeIf(item -> (item.getChildren() == null || item.getChildren().isEmpty()));
        } catch (Exception e) {
            // Any failure is logged and the list built so far is returned, which may be partial or
            // empty.
            LOGGER.error("Error getting device role", e);
        }
        return resList;
    }


    /**
     * Public static role tree replaced by each parseExcel and read by validateGroupRole and
     * buildLabelGroup. Since it is static, it is shared by all callers of the class.
     */
    public static List<DeviceGroupRoleDTO> LABEL_DEVICE_ROLE_LIST = new ArrayList<>();

    /**
     *
     * @param saveFile 解析excel导入的设备信息
     * @param customerId 客户id
     * @param groupId 分组id
     * @return map
     */
    public Map<String, Object> parseExcel(File saveFile, String customerId, String groupId) {
        String STAT_PAGE = "device-manager/add-device/batch-import/";
        statisticsService.func("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "import-file",
                DeviceNLSMessage.device_import_device_file);
        // The role tree and group maps must be loaded and the import fields reset before the rows
        // are read, because row conversion reads all of them.
        LABEL_DEVICE_ROLE_LIST = getDeviceRole();
        Map<String, Object> result = Maps.newHashMap();
        // getAllGroupByCustomerId is called twice, once for each map. groupingBy keeps every group
        // sharing a name, and handleGroup uses the first.
        allGroupByName = getAllGroupByCustomerId(customerId).stream().collect(Collectors.groupingBy(DeviceGroup::getName));
        allGroupById = getAllGroupByCustomerId(customerId).stream().collect(Collectors.groupingBy(DeviceGroup::getId));
        importMsg = "";
        importGroupId = groupId;
        importCustomerId = customerId;
        importDeviceList = new ArrayList<>();
        DeviceImportDto deviceImport = new DeviceImportDto();
        // readBySax streams sheet 0 row by row into deviceImport through createRowHandler, instead
        // of loading the whole workbook.
        ExcelUtil.readBySax(saveFile, 0, (sheet, rowIndex, row) ->
                createRowHandler(deviceImport, sheet, rowIndex, row));
        importDeviceList = covertDeviceImportData(deviceImport);
        result.put("status", 1);
        result.put("list", importDeviceList);
        result.put("msg", importMsg);
        // True when any IP appears more than once. For example, three rows where two share an IP
        // give 2 distinct IPs against a size of 3. status is always 1, even when every row was
        // rejected.
        result.put("isIpDuplicate", importDeviceList.stream().map(DeviceDTO::getIp).distinct().count() != importDeviceList.size());
        return result;
    }

    /**
     * Rejected rows add to importMsg and are left out. Rows that throw during conversion are
     * logged and left out with no message.
     */
    private List<DeviceDTO> covertDeviceImportData(DeviceImportDto deviceImport) {
        List<DeviceDTO> devices = new ArrayList<>();
        String[] header = deviceImport.getHeader();
        List<Object[]> rows = deviceImport.getRows();
        // No data rows gives an empty list before the header is used. Any data row means row 1 was
        // already read as the header.
        if (CollectionUtils.isEmpty(rows)) {
            return Collections.emptyList();
        }

        // Each header cell is mapped to the first DeviceAddColumnEnum whose title it starts with,
        // so a header of a title plus extra text, such as a note in brackets, still maps.
        // Unmatched headers are ignored.
        Map<DeviceAddColumnEnum, Integer> map = new EnumMap<>(DeviceAddColumnEnum.class);
        for (int i = 0; i < header.length; i++) {
            String h = header[i];
            for (DeviceAddColumnEnum value : DeviceAddColumnEnum.values()) {
                if (h.startsWith(value.getTitle())) {
                    map.put(value, i);
                    break;
                }
            }
        }
        int rowIndex = 0;
        for (Object[] row : rows) {
            try {
                // The counter increases before validation, so messages give a row's 1-based
                // position among data rows, rejected rows included.
                rowIndex++;
                if (!validateRow(map, rowIndex, row)) {
                    continue;
                }
                devices.add(covertDeviceImportRow(row, map));
            } catch (Exception e) {
                LOGGER.error("covertDeviceImportData", e);
            }
        }
        return devices;
    }

    /**
     * A missing column or a row shorter than the index gives "", never null.
     */
    private String getColumnText(Map<DeviceAddColumnEnum, Integer> map, Object[] row, DeviceAddColumnEnum columnEnum) {
        Integer i = map.get(columnEnum);
        if (i != null && i < row.length) {
            Object o = row[i];
            return o == null ? "" : o.toString();
        }
        return "";
    }

    /**
     * Runs only on rows that passed validateRow. A digit string beyond the int range still makes
     * Integer.parseInt throw NumberFormatException, which covertDeviceImportData logs before
     * dropping the row.
     */
    private DeviceDTO covertDeviceImportRow(Object[] row, Map<DeviceAddColumnEnum, Integer> map) {
        DeviceDTO deviceDTO = new DeviceDTO();
        deviceDTO.setName(getColumnText(map, row, DeviceAddColumnEnum.DEVICE_NAME));
        deviceDTO.setIp(getColumnText(map, row, DeviceAddColumnEnum.IP));
        deviceDTO.setProtocol(getColumnText(map, row, DeviceAddColumnEnum.LINK_TYPE));
        deviceDTO.setPort(Integer.parseInt(getColumnText(map, row, DeviceAddColumnEnum.PORT)));
        deviceDTO.setUsername(getColumnText(map, row, DeviceAddColumnEnum.USERNAME));
        deviceDTO.setPassword(getColumnText(map, row, DeviceAddColumnEnum.PASSWORD));
        deviceDTO.setSuperUsername(getColumnText(map, row, DeviceAddColumnEnum.PRIVILEGE_USER));
        deviceDTO.setSuperPassword(getColumnText(map, row, DeviceAddColumnEnum.PRIVILEGE_PWD));
        deviceDTO.setEnableMode("enable");
        deviceDTO.setEncoding(getColumnText(map, row, DeviceAddColumnEnum.ENCODE));
        deviceDTO.setPluginId(getColumnText(map, row, DeviceAddColumnEnum.PLUGIN_ID));
        deviceDTO.setType(DeviceType.get(getColumnText(map, row, DeviceAddColumnEnum.DEVICE_TYPE)));
        deviceDTO.setModel(getColumnText(map, row, DeviceAddColumnEnum.DEVICE_NUM));
        deviceDTO.setSerialNumber(getColumnText(map, row, DeviceAddColumnEnum.SERI_NUM));
        deviceDTO.setHardwareVersion(getColumnText(map, row, DeviceAddColumnEnum.HW_VERSION));
        deviceDTO.setSoftwareVersion(getColumnText(map, row, DeviceAddColumnEnum.SOFT_VERSION));
        deviceDTO.setVendorId(getColumnText(map, row, DeviceAddColumnEnum.COMPANY));
        deviceDTO.setGroupName(getColumnText(map, row, DeviceAddColumnEnum.DEVICE_GROUP));
        deviceDTO.setIsNetNode(getColumnText(map, row, DeviceAddColumnEnum.KEY_NODE));
        deviceDTO.setLastState(DeviceState.UNKNOWN);
        deviceDTO.setPatchVersion(getColumnText(map, row, DeviceAddColumnEnum.PATCH_VERSION));
        deviceDTO.setCustomerId(importCustomerId);
        deviceDTO.setIsSync(0);
        // Only the exact manual text gives 0. Anything else, a blank cell included, gives 1, which
        // matches the export's wording.
        deviceDTO.setIsUpload(getColumnText(map, row, DeviceAddColumnEnum.IS_UPLOAD).equals(DeviceNLSMessage.device_manual) ? 0 : 1);
        deviceDTO.setIsDeleted(0);
        deviceDTO.setDeviceRoleName(getColumnText(map, row, DeviceAddColumnEnum.DEVICE_ROLE_NAME));
        // Role ids are resolved before the group is resolved. handleGroup may insert a new group
        // into the database during this parse, even if the import is never confirmed.
        buildLabelGroup(deviceDTO);
        handleGroup(importGroupId, deviceDTO, allGroupByName, importCustomerId, allGroupById);
        // restful rows always get the https sub-protocol, and no column sets it.
        if ("restful".equals(deviceDTO.getProtocol())) {
            deviceDTO.setRestfulProtocol("https");
        }
        return deviceDTO;
    }

    public Map<String, Object> getImportDeviceListWithSingleIp() {
        Map<String, Object> result = Maps.newHashMap();
        result.put("status", 1);
        // Passes the list through a HashSet, so duplicates are dropped as DeviceDTO's equals and
        // hashCode define them, and the original row order is not kept. The result replaces
        // importDeviceList.
        importDeviceList = new ArrayList<>(new HashSet<>(importDeviceList));
        result.put("list", importDeviceList);
        result.put("msg", importMsg);
        result.put("isIpDuplicate", false);
        return result;
    }

    public Device getById(String id) {
        return deviceDao.getById(id);
    }

    /**
     * 将选中的设备列表批量添加为设备
     * @param customerId customerId
     * @param groupId groupId
     * @param checkedList checkedList
     */
    public void confirmAddDeviceByOrder(String customerId, String groupId, List<DeviceListDTO> checkedList) {
        // One timestamp is shared by every inserted device. Each device gets the fixed defaults
        // telnet, port 23, gbk encoding and the "no" key-node text.
        Date date = new Date();
        List<Device> insertList = checkedList.stream()
                .map(deviceListDTO -> {
                    Device device = new Device();
                    device.setIp(deviceListDTO.getDeviceIpAdress());
                    device.setMachineRoom(deviceListDTO.getRoomName());
                    device.setCabinet(deviceListDTO.getRackName());
                    device.setLocationU(deviceListDTO.getUsiteName());
                    device.setGuaranteeStart(deviceListDTO.getSysGuaranteeBeginTime());
                    device.setGuaranteeEnd(deviceListDTO.getSysGuaranteeStopTime());
                    device.setShipment(deviceListDTO.getDeliverTime());
                    device.setGuaranteeStatus(deviceListDTO.getGuaranteeStatusName());
                    device.setProtocol("telnet");
                    device.setName(deviceListDTO.getDeviceName());
                    device.setSerialNumber(deviceListDTO.getSerialNumber());
                    device.setSoftwareVersion(deviceListDTO.getSoftwareVersion());
                    device.setHardwareVersion(deviceListDTO.getHardwareVersion());
                    device.setEncoding("gbk");
                    device.setCustomerId(customerId);
                    device.setGroupId(groupId);
                    device.setIsSync(0);
                    device.setIsDeleted(0);
                    device.setLastState(DeviceState.UNKNOWN);
                    device.setVersion(System.currentTimeMillis());
                    device.setCreatedDate(date);
                    device.setVersionDate(date);
                    device.setUserId(UserUtils.getUserId());
                    device.setIsNetNode(DeviceNLSMessage.device_no);
                    device.setPort(23);
                    return device;
                })
                .collect(Collectors.toList());
        deviceDao.insertBatch(insertList);
    }

    public Integer needLinkCheck(List<String> ids) {
        // Returns 1 when at least one of the ids is still in UNKNOWN state and 0 otherwise, so the
        // caller knows whether a connection check is needed.
        long deviceList = deviceDao.createLambdaQuery()
                .andIn(BaseEntity::getId, ids)
                .andEq(Device::getLastState, DeviceState.UNKNOWN)
                .count();
        return deviceList == 0 ? 0 : 1;
    }

    /**
     * 启动时校验并修正设备相关数据
     */
    public void checkData() {
        // Steps run in order: fill versions, refresh customers, migrate owner ids, reset
        // unfinished states. A SQLException in one step skips the steps after it, while
        // checkCustomer handles its own errors.
        try {
            fillVersion();

            checkCustomer();

            fillUserId();

            checkDevice();
        } catch (SQLException e) {
            LOGGER.error("Check data abnormality at startup", e);
        }
    }

    private void checkDevice() throws SQLException {
        // Devices left in NO_COMPLETION, for example by an interrupted run, go back to UNKNOWN.
        // Only ids are selected, so the entities carry just the id and the new state.
        List<Device> deviceList = deviceDao.createLambdaQuery()
                .andEq(Device::getLastState, DeviceState.NO_COMPLETION)
                .select("id");
        if (CollectionUtils.isNotEmpty(deviceList)) {
            deviceList.forEach(device -> device.setLastState(DeviceState.UNKNOWN));
            deviceDao.updateBatch(deviceList);
        }
    }

    /**
     * For each user, customers, groups and devices whose userId holds that user's primary key id
     * are rewritten to the user's userId value. All updates are collected first and written in
     * three batch updates at the end.
     */
    private void fillUserId() throws SQLException {
        List<User> userList =
                userDao.createLambdaQuery().select(BaseEntity::getId, BaseUser::getUserId);
        if (CollectionUtils.isEmpty(userList)) {
            return;
        }

        List<Customer> updateCustomerList = Lists.newArrayList();
        List<DeviceGroup> updateGroupList = Lists.newArrayList();
        List<Device> updateDeviceList = Lists.newArrayList();
        userList.forEach(user -> {
            List<Customer> customerList = customerDao.createLambdaQuery()
                    .andEq(Customer::getUserId, user.getId()).select("id");
            customerList.forEach(customer -> customer.setUserId(user.getUserId()));
            updateCustomerList.addAll(customerList);

            List<DeviceGroup> groupList =
                    deviceGroupDao.createLambdaQuery().andEq(DeviceGroup::getUserId, user.getId())
                            .select("id");
            groupList.forEach(group -> group.setUserId(user.getUserId()));
            updateGroupList.addAll(groupList);

            List<Device> deviceList =
                    deviceDao.createLambdaQuery().andEq(Device::getUserId, user.getId())
                            .select("id");
            deviceList.forEach(device -> device.setUserId(user.getUserId()));
            updateDeviceList.addAll(deviceList);
        });

        customerDao.updateBatch(updateCustomerList);
        deviceGroupDao.updateBatch(updateGroupList);
        deviceDao.updateBatch(updateDeviceList);
    }

    /**
     * Every customer, group and device with a null version gets the same timestamp and isSync 0,
     * so the sync code sees them as changed.
     */
    private void fillVersion() throws SQLException {
        List<Customer> customerList =
                customerDao.createLambdaQuery().andIsNull(Customer::getVersion).select("id");
        List<DeviceGroup> groupList = deviceGroupDao.createLambdaQuery()
                .andIsNull(DeviceGroup::getVersion).select("id");
        List<Device> deviceList =
                deviceDao.createLambdaQuery().andIsNull(Device::getVersion).select("id");

        long version = System.currentTimeMillis();
        if (CollectionUtils.isNotEmpty(customerList)) {
            customerList.forEach(dto -> {
                dto.setIsSync(0);
                dto.setVersion(version);
            });
            customerDao.updateBatch(customerList);
        }
        if (CollectionUtils.isNotEmpty(groupList)) {
            groupList.forEach(dto -> {
                dto.setIsSync(0);
                dto.setVersion(version);
            });
            deviceGroupDao.updateBatch(groupList);
        }
        if (CollectionUtils.isNotEmpty(deviceList)) {
            deviceList.forEach(dto -> {
                dto.setIsSync(0);
                dto.setVersion(version);
            });
            deviceDao.updateBatch(deviceList);
        }
    }

    /**
     * Statistics device
     *
     * @return Long
     */
    public Long getDeviceCount() {
        // Returns 0 when the user has no live customers. Otherwise it counts only live devices
        // whose customer is live, so devices under deleted customers are not counted.
        List<String> customerIds = customerDao.createLambdaQuery()
                .andEq(Customer::getUserId, UserUtils.getUserId())
                .andEq(Customer::getIsDeleted, 0)
                .select(String.class, "id");
        if (CollectionUtils.isEmpty(customerIds)) {
            return 0L;
        }
        return deviceDao.createLambdaQuery()
                .andEq(Device::getUserId, UserUtils.getUserId())
                .andEq(Device::getIsDeleted, 0)
                .andIn(Device::getCustomerId, customerIds)
                .count();
    }

    public void manualMatchConnection(Device device, EventListener<String> stringReceivedListener,
            String eventName) throws Exception {
        // Text from the device session is streamed to stringReceivedListener, and no progress
        // listener is passed.
        DeviceInfo deviceInfo = deviceLoginService.login(device, stringReceivedListener, null,
                false, true, DeviceBatchLoginExecutor.getDriverGroupCollect(), null);
        // A cancelled login returns without updating the device or sending any event.
        if (DeviceLoginService.isCancelLogin()) {
            return;
        }
        // A saved device, one with an id, is written to the database. A new device only has its
        // fields filled in memory.
        if (StringUtils.isNotBlank(device.getId())) {
            updateDevice(deviceInfo, device);
        } else {
            setDeviceInfo(deviceInfo, device);
        }

        if (null != deviceInfo) {
            HashMap<Object, Object> data = new HashMap<>();
            // Looks up the template by the device's pluginId. The login must have left a pluginId
            // whose template exists, because its id and name are read directly.
            Template template = templateDao.getById(device.getPluginId());
            data.put("device", device);
            data.put("templateCode", template.getId());
            data.put("templateName", template.getName());
            JfxCefUtils.dispatchEvent(DialogManager.getDialog(), new CustomEvent().setModule("device").setEvent(eventName).setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "data", "data", data)));
        } else {
            // On a failed login, the dialog receives the device's stateRemark as the message.
            JfxCefUtils.dispatchEvent(DialogManager.getDialog(), new CustomEvent().setModule("device").setEvent(eventName).setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "msg", "msg", device.getStateRemark())));
        }
    }

    /**
     * 取消连接设备
     */
    public void cancelLoginConnection() {
        // Cancels the single-device login and finishes any batch executor. Nulling the executor
        // makes the batch and IP-search progress listeners stop sending events.
        deviceLoginService.cancelLogin();
        if (executor != null) {
            executor.finishTask();
            executor = null;
        }
    }

    public EventListener<String> getEventListener(String eventName) {
        return msg -> {
            // Replaces the command splitter marker in session text with a blank line before it is
            // shown.
            msg = msg.replace("splitter:!---cmd ", "\n\n");
            JfxCefUtils.dispatchEvent(DialogManager.getDialog(),
                    new CustomEvent().setModule("device").setEvent(eventName)
                            .setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "msg", "msg", msg)));
        };
    }

    /**
     * Runs a connection test for one device, sending progress to fromDialog. A cancelled login
     * ends with no further events. Otherwise the device is updated or filled. For an online device
     * under the CONNECT_PLUGIN event, the template is resolved, re-parsing the template file if it
     * is missing. Finally a success or failure status is sent, and the main list is refreshed 500
     * ms later.
     */
    public void autoMatchTemplate(Device device, CefWindow fromDialog, String eventName) {
        JfxCefUtils.dispatchEvent(fromDialog,
                new CustomEvent().setModule("device").setEvent(eventName)
                        .setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "linkMsg", "msg",
                                DeviceNLSMessage.device_connect_testing)));
        DeviceInfo deviceInfo = null;
        try {
            DriverGroupCollect driverGroupCollect = DeviceBatchLoginExecutor.getDriverGroupCollect();
            // 登陆设备
            deviceInfo = deviceLoginService.login(device, null,
                    getLoginProgressListener(fromDialog, eventName), false, false,
                    driverGroupCollect, null);
        } catch (Exception e) {
            LOGGER.error("Connectivity test abnormality", e);
        }

        if (DeviceLoginService.isCancelLogin()) {
            return;
        }

        if (StringUtils.isNotBlank(device.getId())) {
            updateDevice(deviceInfo, device);
        } else {
            setDeviceInfo(deviceInfo, device);
        }

        // 连接完成
        if (DeviceState.ONLINE.equals(device.getLastState()) && DeviceEventEnum.CONNECT_PLUGIN
                .getText().equals(eventName)) {
            HashMap<Object, Object> data = Maps.newHashMap();

            Template template = device.getPluginId() == null ? null
                    : templateDao.getById(device.getPluginId());

            // A template missing from the database is rebuilt by parsing its file, using the
            // custom or standard folder according to the entry's type, and then looked up again.
            if (null == template) {
                LOGGER.error("The template id does not exist in the database:{}",
                        device.getPluginId());
                try {
                    TemplateEntry templateEntry =
                            DeviceLoginService.getTemplateEntry(device.getPluginId());
                    templateService.parseTemplateFile(
                            new File(templateEntry.getClientAbsolutePath()),
                            TemplateTypeEnum.CUSTOM.equals(templateEntry.getType()) ? "custom/"
                                    : "standard/");
                    template = templateDao.getById(device.getPluginId());
                } catch (Exception e) {
                    LOGGER.error(
                            "After the connectivity test is completed, the template does not exist in the database and re-parsing fails:{}",
                            device.getPluginId(), e);
                    // When re-parsing fails, the device is marked OFFLINE with an explanatory
                    // remark, and the remark is saved only for a stored device. Because the state
                    // is now OFFLINE, the status block below also sends a failure status.
                    device.setLastState(DeviceState.OFFLINE);
                    String msg = DeviceNLSMessage.device_template_parse_failed
                            + device.getPluginId()
                            + DeviceNLSMessage.device_update_template_later;
                    device.setStateRemark(msg);
                    if (StringUtils.isNotBlank(device.getId())) {
                        deviceDao.updateById(device);
                    }
                    JfxCefUtils.dispatchEvent(fromDialog,
                            new CustomEvent().setModule("device").setEvent(eventName)
                                    .setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "linkStatus", "status", 1,
                                            "msg", device.getStateRemark())));
                    cancelAutoMatchTemplate();
                }
            }
            if (template != null) {
                data.put("device", device);
                data.put("templateCode", template.getId());
                data.put("templateName", template.getName());
                JfxCefUtils.dispatchEvent(fromDialog,
                        new CustomEvent().setModule("device").setEvent(eventName).setDetail(
                                com.beust.jcommander.internal.Maps.newHashMap("type", "data", "data", data)));
            }
        }

        // 连接完成
        if (DeviceState.ONLINE.equals(device.getLastState())) {
            // An online result sends 100 percent and then status 0. Any other state sends status 1
            // with the fixed connect-failure message.
            JfxCefUtils.dispatchEvent(fromDialog,
                    new CustomEvent().setModule("device").setEvent(eventName)
                            .setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "linkPercent", "percent", 100)));

            JfxCefUtils
                    .dispatchEvent(fromDialog,
                            new CustomEvent().setModule("device").setEvent(eventName)
                                    .setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "linkStatus", "status", 0)));
        } else {
            JfxCefUtils.dispatchEvent(fromDialog,
                    new CustomEvent().setModule("device").setEvent(eventName)
                            .setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "linkStatus", "status", 1, "msg",
                                    DeviceConstants.CONNECT_FAIL_MSG)));
        }
        // Refreshes the device list after 500 ms on a scheduled thread, with no target window.
        ThreadUtils.schedule(() -> {
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device")
                    .setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                    .setDetail(Collections.singletonMap("type", "deviceData")));
        }, 500, TimeUnit.MILLISECONDS);
    }

    public void cancelAutoMatchTemplate() {
        cancelLoginConnection();
    }

    public EventListener<ProgressEvent> getLoginProgressListener(CefWindow window,
            String eventName) {
        // Sends two events for each progress step, the driver being tried and the percentage, to
        // the window's engine.
        return progressEvent -> {
            JfxCefUtils.dispatchEvent(window.getEngine(),
                    new CustomEvent().setModule("device").setEvent(eventName)
                            .setDetail(
                                    com.beust.jcommander.internal.Maps.newHashMap("type", "linkMsg", "msg",
                                            DeviceNLSMessage.device_try_connect_with_driver
                                                    + progressEvent.getMsg())));
            LOGGER.info(DeviceNLSMessage.device_try_connect_with_driver + "{}",
                    progressEvent.getMsg());
            JfxCefUtils.dispatchEvent(window.getEngine(),
                    new CustomEvent().setModule("device").setEvent(eventName).setDetail(
                            com.beust.jcommander.internal.Maps.newHashMap("type", "linkPercent", "percent",
                                    progressEvent.getProgress())));
        };
    }

    public void loginDeviceBatch(List<String> ids) {
        List<Device> checkedList = deviceDao.createLambdaQuery().andIn(BaseEntity::getId, ids).select();
        // The executor is kept in the field so cancelLoginConnection and the listeners can reach
        // it. The audit entry counts the devices loaded, not the ids requested.
        executor = DeviceBatchLoginExecutor.getInstance(checkedList, deviceLoginService, this, getBatchLoginProgressListener(),
                getBatchLoginFinishListener());
        executor.start("batchLogin");
        String auditMsg = MessageFormat.format(DeviceNLSMessage.device_connect_test_num, checkedList.size());
        statisticsService.func("pctool/com.prirarix.pctool.basic/device-manager/connect-test", auditMsg);
    }

    public EventListener<ProgressEvent> getBatchLoginProgressListener() {
        return progressEvent -> {
            // Events from a cancelled run, where the executor is null, are dropped.
            if (executor == null) {
                return;
            }
            // The estimate uses total, current, the executor pool size and the constant 20000d,
            // all passed to DeviceUtils.getEstimatedTime.
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText()).setDetail(
                    com.beust.jcommander.internal.Maps.newHashMap("type", "linkMsg", "msg",
                            DeviceNLSMessage.device_already_test_num + progressEvent.getMsg(), "time",
                            DeviceUtils.getEstimatedTime((int) progressEvent.getTotal(), (int) progressEvent.getCurrent(), executor.getExecutor().getPoolSize(), 20000d))));
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                    .setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "linkPercent", "percent", progressEvent.getProgress())));
        };
    }

    public EventListener<ProgressEvent> getIpSearchProgressListener(CefWindow dialog) {
        return progressEvent -> {
            // Like the batch listener, but events go to the search dialog and include raw count
            // and total values.
            if (executor == null) {
                return;
            }
            JfxCefUtils.dispatchEvent(dialog.getEngine(),
                    new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_SEARCH.getText()).setDetail(
                            com.beust.jcommander.internal.Maps.newHashMap("type", "process", "count",
                                    progressEvent.getCurrent(), "total",
                                    progressEvent.getTotal())));
            JfxCefUtils.dispatchEvent(dialog.getEngine(),
                    new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_SEARCH.getText())
                            .setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "linkMsg", "msg",
                                    DeviceNLSMessage.device_already_test_num + progressEvent.getMsg(), "time",
                                    DeviceUtils.getEstimatedTime(
                                            (int) progressEvent.getTotal(),
                                            (int) progressEvent.getCurrent(),
                                            executor.getExecutor().getPoolSize(), 20000d))));
            JfxCefUtils.dispatchEvent(dialog.getEngine(),
                    new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_SEARCH.getText())
                            .setDetail(
                                    com.beust.jcommander.internal.Maps.newHashMap("type", "linkPercent", "percent", progressEvent.getProgress())));
        };
    }

    public EventListener<Object> getIpSearchFinishListener(CefWindow dialog) {
        return obj -> {
            // Receives a map from each searched device to its SearchState. Each state is counted,
            // and any state not listed, such as NOT_CONNECT, counts as not connected. For example,
            // 5 results with 2 ADD, 1 EXIST and 2 NOT_CONNECT give count 5, addCount 2, existCount
            // 1 and notConnectCount 2.
            Map<Device, DeviceSearchTask.SearchState> ipSearchResultMap = (Map<Device, DeviceSearchTask.SearchState>) obj;
            IpSearchResult ipSearchResult = new IpSearchResult();
            List<Device> addDeviceList = Lists.newArrayList();
            List<Device> notLoginList = Lists.newArrayList();
            ipSearchResult.setCount(ipSearchResultMap.keySet().size());
            ipSearchResultMap.keySet().forEach(device -> {
                DeviceSearchTask.SearchState searchState = ipSearchResultMap.get(device);
                switch (searchState) {
                    case ADD:
                        ipSearchResult.setAddCount(ipSearchResult.getAddCount() + 1);
                        addDeviceList.add(device);
                        break;
                    case EXIST:
                        ipSearchResult.setExistCount(ipSearchResult.getExistCount() + 1);
                        break;
                    case NOT_LOGIN:
                        ipSearchResult.setNotLoginCount(ipSearchResult.getNotLoginCount() + 1);
                        notLoginList.add(device);
                        break;
                    case CANCEL:
                        ipSearchResult.setCancel(ipSearchResult.getCancel() + 1);
                        break;
                    default:
                        ipSearchResult.setNotConnectCount(ipSearchResult.getNotConnectCount() + 1);
                        break;
                }
            });
            // ADD and NOT_LOGIN devices are kept for confirmAddSearchedDevice, replacing any
            // earlier search results.
            searchDeviceList = addDeviceList;
            searchDeviceNotLoginList = notLoginList;
            // progress finisher
            JfxCefUtils.dispatchEvent(dialog.getEngine(),
                    new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_SEARCH.getText())
                            .setDetail(
                                    com.beust.jcommander.internal.Maps.newHashMap("type", "linkPercent", "percent", 100)));

            // result msg
            ThreadUtils.schedule(() -> {
                JfxCefUtils.dispatchEvent(dialog.getEngine(),
                        new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_SEARCH.getText())
                                .setDetail(
                                        com.beust.jcommander.internal.Maps.newHashMap("type", "linkStatus", "status", 0)));
                JfxCefUtils.dispatchEvent(dialog.getEngine(),
                        new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_SEARCH.getText())
                                .setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "resultData", "data", ipSearchResult)));
            }, 500, TimeUnit.MILLISECONDS);
        };
    }


    public EventListener<Object> getBatchLoginFinishListener() {
        return msg -> {
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                    .setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "linkPercent", "percent", 100)));
            // Status 1 is sent only when the finish message is a String containing the localized
            // failed text. Any other message gives status 0.
            int status = 0;
            if (msg instanceof String && ((String) msg).contains(DeviceNLSMessage.device_failed)) {
                status = 1;
            }
            JfxCefUtils.dispatchEvent(new CustomEvent().setModule("device").setEvent(DeviceEventEnum.DEVICE_MAIN_DATA_REFRESH.getText())
                    .setDetail(com.beust.jcommander.internal.Maps.newHashMap("type", "linkStatus", "status", status, "msg", msg)));
        };
    }

    /**
     * 根据设备搜索条件生成IP列表并进行登录
     *
     * @param deviceSearchDto deviceSearchDto
     */
    public void searchIpScopeAndLogin(DeviceDTO deviceSearchDto) {
        // Resets the found list, then builds IPs from up to three scopes, each given as [ip, mask
        // bits]. A scope is skipped unless it has exactly two non-blank entries. Overlapping
        // scopes produce repeated IPs, and each is tried.
        searchDeviceList = Lists.newArrayList();
        String userId = UserUtils.getUserId();
        deviceSearchDto.setUserId(userId);
        List<String> ipList = new ArrayList<>();
        if (CollUtil.isNotEmpty(deviceSearchDto.getIpv4Scope1()) && deviceSearchDto.getIpv4Scope1().size() == 2
                && StringUtils.isNotBlank(deviceSearchDto.getIpv4Scope1().get(0)) && StringUtils.isNotBlank(deviceSearchDto.getIpv4Scope1().get(1))) {
            List<String> ips = calcIpv4ByMask(deviceSearchDto.getIpv4Scope1().get(0), Integer.parseInt(deviceSearchDto.getIpv4Scope1().get(1)));
            ipList.addAll(ips);
        }
        if (CollUtil.isNotEmpty(deviceSearchDto.getIpv4Scope2()) && deviceSearchDto.getIpv4Scope2().size() == 2
                && StringUtils.isNotBlank(deviceSearchDto.getIpv4Scope2().get(0)) && StringUtils.isNotBlank(deviceSearchDto.getIpv4Scope2().get(1))) {
            List<String> ips = calcIpv4ByMask(deviceSearchDto.getIpv4Scope2().get(0), Integer.parseInt(deviceSearchDto.getIpv4Scope2().get(1)));
            ipList.addAll(ips);
        }
        if (CollUtil.isNotEmpty(deviceSearchDto.getIpv4Scope3()) && deviceSearchDto.getIpv4Scope3().size() == 2
                && StringUtils.isNotBlank(deviceSearchDto.getIpv4Scope3().get(0)) && StringUtils.isNotBlank(deviceSearchDto.getIpv4Scope3().get(1))) {
            List<String> ips = calcIpv4ByMask(deviceSearchDto.getIpv4Scope3().get(0), Integer.parseInt(deviceSearchDto.getIpv4Scope3().get(1)));
            ipList.addAll(ips);
        }
        List<Device> deviceList = Lists.newArrayList();
        for (String ip : ipList) {
            // Every candidate device carries the same protocol, port, credentials, customer, group
            // and encoding from the search form, and only the IP differs.
            Device device = new Device();
            device.setIp(ip);
            device.setProtocol(deviceSearchDto.getProtocol());
            device.setPort(deviceSearchDto.getPort());
            device.setUsername(deviceSearchDto.getUsername());
            device.setPassword(deviceSearchDto.getPassword());
            device.setSuperUsername(deviceSearchDto.getSuperUsername());
            device.setSuperPassword(deviceSearchDto.getSuperPassword());
            device.setCustomerId(deviceSearchDto.getCustomerId());
            device.setGroupId(deviceSearchDto.getGroupId());
            device.setUserId(deviceSearchDto.getUserId());
            device.setEncoding(deviceSearchDto.getEncoding());
            device.setEnableMode(deviceSearchDto.getEnableMode());
            deviceList.add(device);
        }
        // Results are collected by getIpSearchFinishListener into the search lists. Nothing is
        // inserted until confirmAddSearchedDevice runs.
        executor = DeviceBatchLoginExecutor.getInstance(deviceList, deviceLoginService, this, getIpSearchProgressListener(DialogManager.getDialog()),
                getIpSearchFinishListener(DialogManager.getDialog()));
        executor.start("ipSearchLogin");
    }

    /**
     * 根据主机号和掩码位计算ip区段
     *
     * @param ip   ip
     * @param mask mask
     * @return List ip
     */
    public List<String> calcIpv4ByMask(String ip, int mask) {
        List<String> ipAddresses = Ipv4Util.list(ip, mask, false);
        ipAddresses.sort((ip1, ip2) -> {
            String[] parts1 = ip1.split("\\.");
            String[] parts2 = ip2.split("\\.");
            int len = Math.min(parts1.length, parts2.length);
            for (int i = 0; i < len; i++) {
                int part1 = Integer.parseInt(parts1[i]);
                int part2 = Integer.parseInt(parts2[i]);
                if (part1 != part2) {
                    return part1 - part2;
                }
            }
            return parts1.length - parts2.length;
        });
        return ipAddresses;
    }

    /**
     * Devices with neither community are set to UNKNOWN without a test. Otherwise the read
     * community is tried, falling back to the write community, against the device IP. Every loaded
     * device is then written in one batch update.
     */
    public void snmpConnectTestBatchHandle(List<String> ids) throws SQLException {
        List<Device> checkedList = deviceDao.createLambdaQuery().andIn(BaseEntity::getId, ids).select();
        for (Device device : checkedList) {
            if (StringUtils.isBlank(device.getReadCommunity()) && StringUtils.isBlank(device.getWriteCommunity())) {
                device.setSnmpStatus(DeviceSnmpStatus.UNKNOWN);
                continue;
            }
            boolean b = SnmpUtils.testConnect(StringUtils.isBlank(device.getReadCommunity()) ? device.getWriteCommunity() : device.getReadCommunity(), device.getIp());
            device.setSnmpStatus(b ? DeviceSnmpStatus.ACCESSIBLE : DeviceSnmpStatus.UNREACHABLE);
        }
        deviceDao.updateBatch(checkedList);
    }

    public Device snmpConnectTestHandle(Device device) {
        if (StringUtils.isBlank(device.getReadCommunity()) && StringUtils.isBlank(device.getWriteCommunity())) {
            device.setSnmpStatus(DeviceSnmpStatus.UNKNOWN);
        } else {
            boolean b = SnmpUtils.testConnect(StringUtils.isBlank(device.getReadCommunity()) ? device.getWriteCommunity() : device.getReadCommunity(), device.getIp());
            device.setSnmpStatus(b ? DeviceSnmpStatus.ACCESSIBLE : DeviceSnmpStatus.UNREACHABLE);
        }
        // Persists only the SNMP status column, by id, leaving the rest of the row as stored.
        deviceDao.executeUpdate("update device set SNMP_STATUS = ? where id = ?", String.valueOf(device.getSnmpStatus()), device.getId());
        return device;
    }

    /**
     * Same test as snmpConnectTestHandle, but the result is set on the passed device and not
     * stored.
     */
    public Device snmpConnectTestHandleNoSave(Device device) {
        if (StringUtils.isBlank(device.getReadCommunity()) && StringUtils.isBlank(device.getWriteCommunity())) {
            device.setSnmpStatus(DeviceSnmpStatus.UNKNOWN);
        } else {
            boolean b = SnmpUtils.testConnect(StringUtils.isBlank(device.getReadCommunity()) ? device.getWriteCommunity() : device.getReadCommunity(), device.getIp());
            device.setSnmpStatus(b ? DeviceSnmpStatus.ACCESSIBLE : DeviceSnmpStatus.UNREACHABLE);
        }
        return device;
    }

    public void checkCustomer() throws SQLException {
        // Rewrites the current user's customers with the list CustomerUtil.getList returns. Errors
        // are logged and swallowed, so checkData goes on to its next step.
        try{
            LambdaQuery<Customer> lambdaQuery = customerDao.createLambdaQuery();
            lambdaQuery.andEq(Customer::getUserId, UserUtils.getUserId());
            List<Customer> list =lambdaQuery.select();
            if (!list.isEmpty()){
                customerDao.updateBatch(CustomerUtil.getList(list));
            }
        }catch (Exception e){
            LOGGER.error("Customer Authentication Update error ", e);
        }

    }

    public void cancelIPSearch() {
        // Requires a search or batch login to have been started, because executor is used without
        // a null check. The field itself is left set.
        executor.getExecutor().shutdown();
    }

    /**
     * Read and written only through these static accessors. Since the flag is static, the value is
     * shared by all callers.
     */
    public static boolean isImportExcelNew() {
        return importExcelNew;
    }

    public static void setImportExcelNew(boolean importExcelNew) {
        DeviceService.importExcelNew = importExcelNew;
    }
}
