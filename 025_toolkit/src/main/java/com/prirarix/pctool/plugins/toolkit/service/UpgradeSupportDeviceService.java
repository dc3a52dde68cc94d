/*
 * Keeps a local table of device models supported by batch upgrade in step with a cloud list over
 * HTTP, using the syncCloud flag: "0" marks a row not yet pushed, "1" a row that came from or
 * reached the cloud. addSupportDeviceRecord inserts a "0" row and then hands
 * localSupportDeviceToCloud to ThreadUtils.run. The push posts every "0" row and flips them to "1"
 * on HTTP 200. refreshLocalSupportDevice replaces all "1" rows with the cloud's list inside one
 * transaction, so unpushed "0" rows survive a refresh.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.toolkit.dao.UpgradeSupportDeviceDao;
import com.prirarix.pctool.plugins.toolkit.entity.UpgradeSupportDevice;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.DSTransactionManager;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量升级支持的设备列表服务
 *
 */
@Creatable
@Singleton
public class UpgradeSupportDeviceService {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeSupportDeviceService.class);

    /**
     * JSON key read from each cloud entry; entries whose value under it is blank are dropped
     * during refresh.
     */
    private static final String SUPPORT_DEVICE_MODEL = "supportDeviceModel";

    /**
     * The same path serves the POST in the push and the GET in the refresh, both prefixed by
     * Constants.BURIED_BASE_URL.
     */
    private static final String SUPPORT_DEVICE_URL = "/anno/api/pctool/upgradeSupportDevice";

    @Inject
    private UpgradeSupportDeviceDao upgradeSupportDeviceDao;

    /**
     * 模糊查询支持升级的设备型号
     *
     * @param keyword 关键字
     * @return java.util.List<com.prirarix.pctool.plugins.toolkit.entity.UpgradeSupportDevice>
     */
    public List<UpgradeSupportDevice> supportDeviceList(String keyword) {
        // The keyword is wrapped in % on both sides, so "P40" matches any model containing it and
        // an empty keyword matches every model.
        return upgradeSupportDeviceDao.createLambdaQuery()
            .andLike(UpgradeSupportDevice::getSupportDeviceModel, "%" + keyword + "%")
            .orderBy(UpgradeSupportDevice::getSupportDeviceModel)
            .select();
    }

    /**
     * 新增设备记录
     *
     * @param deviceModel 设备型号
     */
    public void addSupportDeviceRecord(String deviceModel) {
        UpgradeSupportDevice supportDevice = new UpgradeSupportDevice();
        supportDevice.setSupportDeviceModel(deviceModel);
        supportDevice.setSupportSoftwarePlatform("11.x、12.x");
        supportDevice.setModifyBy(UserUtils.getUserName());
        supportDevice.setCreateBy(UserUtils.getUserName());
        supportDevice.setSyncCloud("0");
        // The row must be stored before the push runs, because the push selects its data from the
        // table, not from this object.
        upgradeSupportDeviceDao.insert(supportDevice);

        // 将本地新增支持的设备型号上传到云侧大表中
        ThreadUtils.run(this::localSupportDeviceToCloud);
    }

    /**
     * 批量升级支持的设备型号推送
     */
    public void localSupportDeviceToCloud() {
        // Only rows still flagged "0" are sent; a failed push leaves them at "0", so a later push
        // sends them again.
        List<UpgradeSupportDevice> supportDevices = upgradeSupportDeviceDao.createLambdaQuery()
            .andEq(UpgradeSupportDevice::getSyncCloud, "0")
            .select();
        LOGGER.info("Push local support device data {} ", supportDevices.size());
        try {
            HttpUtils.Response<String> res = HttpUtils.postJson(Constants.BURIED_BASE_URL + SUPPORT_DEVICE_URL,
                JSONUtil.toJsonStr(supportDevices));
            LOGGER.info("Push local support list data: {}, {}", res.getStatusCode(), res.getBody());
            // Any other status leaves the flags untouched; on 200 every sent row is flagged "1"
            // and written back in one batch update.
            if (res.getStatusCode() == HttpURLConnection.HTTP_OK) {
                // 数据已被同步更新至云侧大表
                supportDevices.forEach(s -> s.setSyncCloud("1"));
                upgradeSupportDeviceDao.updateBatch(supportDevices);
            }
        } catch (Exception e) {
            // Errors are only logged, so the caller of this method sees no exception.
            LOGGER.error("Local support device list data push failed:  ", e);
        }
    }

    /**
     * 批量升级支持设备型号数据获取
     */
    public void refreshLocalSupportDevice() {
        LOGGER.info("Batch upgrade supports device data acquisition");
        //获取全局事务 数据库进行操作
        DSTransactionManager.start();
        try {
            HttpUtils.Response<String> res = HttpUtils.getJson(Constants.BURIED_BASE_URL + SUPPORT_DEVICE_URL);
            LOGGER.info("Obtain response codes for cloud supported device data: {}", res.getStatusCode());
            // A non-200 reply skips all writes but still reaches commit, which then has nothing to
            // save.
            if (res.getStatusCode() == HttpURLConnection.HTTP_OK) {
                String body = res.getBody();
                List<JSONObject> dataList = JSONUtil.parseArray(body).stream()
                    .map(JSONUtil::parseObj)
                    .filter(data -> StringUtils.isNotBlank(data.getStr(SUPPORT_DEVICE_MODEL)))
                    .collect(Collectors.toList());

                // An empty filtered list leaves the table as it was, so a cloud reply of [] does
                // not wipe the synced rows.
                if (CollUtil.isNotEmpty(dataList)) {
                    LOGGER.info("Obtain the number of cloud supported device data: {}", dataList.size());
                    //先删除本地已同步的数据，再以云侧数据重新写入
                    upgradeSupportDeviceDao.createLambdaQuery().andEq(UpgradeSupportDevice::getSyncCloud, "1").delete();
                    List<UpgradeSupportDevice> insertList =
                        dataList.stream().map(data -> {
                                UpgradeSupportDevice upgradeSupportDevice = new UpgradeSupportDevice();
                                BeanUtil.copyProperties(data, upgradeSupportDevice);
                                // 设为已同步
                                upgradeSupportDevice.setSyncCloud("1");
                                return upgradeSupportDevice;
                            }
                        ).collect(Collectors.toList());

                    upgradeSupportDeviceDao.insertBatch(insertList);
                }
            }
            DSTransactionManager.commit();
        } catch (Exception e) {
            LOGGER.error("Failed to obtain cloud batch upgrade support device data: ", e);
            try {
                // Any failure, including a malformed body, rolls back; only a failing rollback
                // escapes, wrapped in BusinessException.
                DSTransactionManager.rollback();
            } catch (SQLException sqlException) {
                throw new BusinessException(sqlException);
            }
        }
    }

}
