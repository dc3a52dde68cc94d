package com.prirarix.pctool.plugins.device.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.device.entity.TableColumnSetting;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 表格列设置信息表
 *
 */
@Creatable
@Singleton
public class TableColumnSettingDao extends BaseDao<TableColumnSetting> {

}
