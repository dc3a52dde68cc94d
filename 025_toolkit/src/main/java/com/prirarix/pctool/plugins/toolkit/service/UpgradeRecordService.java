/*
 * Keeps upgrade records in the local database and later posts them to the cloud service.
 * saveRecord parses a JSON record, marks it not uploaded, timestamps it and inserts it.
 * uploadOfflineRecord walks every stored record through uploadRecord, which posts the record as a
 * form field and deletes it locally only when the post does not throw, then pauses 100 ms before
 * the next record.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.toolkit.dao.UpgradeRecordDao;
import com.prirarix.pctool.plugins.toolkit.entity.UpgradeRecord;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 升级数据上传Service
 * </p>
 *
 */
@Creatable
@Singleton
public class UpgradeRecordService {
    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeRecordService.class);

    /**
     * upgradeRecord数据库操作dao
     */
    @Inject
    private UpgradeRecordDao upgradeRecordDao;

    /**
     * 升级数据保存到数据库
     *
     * @param fieldValue 升级数据
     */
    public void saveRecord(String fieldValue) {
        // The JSON field names must match UpgradeRecord properties for JSONUtil to fill them.
        UpgradeRecord upgradeRecord = JSONUtil.toBean(fieldValue, UpgradeRecord.class);
        upgradeRecord.setIsUpload(0);
        upgradeRecord.setCreatedDate(new Date());
        upgradeRecordDao.insert(upgradeRecord);
    }

    /**
     * 上传升级数据
     */
    public void uploadOfflineRecord() {
        // all() loads every stored record regardless of its isUpload flag.
        List<UpgradeRecord> records = upgradeRecordDao.all();
        records.forEach(this::uploadRecord);
    }

    /**
     * 上传单条数据
     *
     * @param upgradeRecord obj
     */
    public void uploadRecord(UpgradeRecord upgradeRecord) {
        String urlSuffix = "/anno/api/pctool/pctoolUpgradeRecord/uploadData";
        String fieldName = "statData";
        String fieldValue = "";
        try {
            fieldValue = JsonUtils.toJson(upgradeRecord);
            // If the post throws, the delete below is skipped, so the record stays in the database
            // for the next call; the failure is logged with the record's JSON.
            HttpUtils.postFormFast(Constants.BASE_URL + urlSuffix, Collections.singletonMap(fieldName, fieldValue));
            // 如果没有抛出异常，上传本地数据升级记录成功，就把这条记录删除
            upgradeRecordDao.deleteById(upgradeRecord.getId());
            // 睡眠一百毫秒
            ThreadUtil.sleep(100L);
        } catch (Exception e) {
            LOGGER.error("本地存量设备升级埋点上传失败：" + fieldValue, e);
        }
    }

}
