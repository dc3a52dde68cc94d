/*
 * Stores one column-layout JSON string per user: getSetting reads it, and save inserts a row on
 * first use or updates the existing row afterwards. Rows are found by the current user id alone,
 * so the DEVICE type set on insert plays no part in the lookup.
 */
package com.prirarix.pctool.plugins.device.service;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.plugins.device.dao.TableColumnSettingDao;
import com.prirarix.pctool.plugins.device.entity.TableColumnSetting;
import com.prirarix.pctool.plugins.device.enums.ColumnSettingType;

import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class TableColumnSettingService {

    @Inject
    private TableColumnSettingDao tableColumnSettingDao;

    public void insert(TableColumnSetting tableColumnSetting) {
        tableColumnSettingDao.insert(tableColumnSetting);
    }

    public String getSetting() {
        // Fetches only the columns field; a user with no row gets an empty string instead of null.
        TableColumnSetting single = tableColumnSettingDao.createLambdaQuery().andEq(TableColumnSetting::getUserId, UserUtils.getUserId()).single("columns");
        if (null == single) {
            return "";
        }
        return single.getColumns();
    }

    public void save(String columnJson) {
        TableColumnSetting dbData = tableColumnSettingDao.createLambdaQuery().andEq(TableColumnSetting::getUserId, UserUtils.getUserId())
                .single();
        if (null == dbData) {
            TableColumnSetting tableColumnSetting = new TableColumnSetting();
            tableColumnSetting.setColumns(columnJson);
            tableColumnSetting.setCreateTime(new Date());
            tableColumnSetting.setType(ColumnSettingType.DEVICE.getValue());
            tableColumnSetting.setUserId(UserUtils.getUserId());
            tableColumnSettingDao.insert(tableColumnSetting);
        } else {
            dbData.setColumns(columnJson);
            // On update, createTime is reset to now, so it records the latest save rather than the
            // first.
            dbData.setCreateTime(new Date());
            tableColumnSettingDao.updateById(dbData);
        }
    }
}
