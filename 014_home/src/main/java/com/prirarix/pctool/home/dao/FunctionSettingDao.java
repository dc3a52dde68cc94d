/*
 * Reads and updates the function_setting table through BaseDao's SQL manager, and sets per-module
 * visibility in db_version.
 */
package com.prirarix.pctool.home.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.home.entity.FunctionSetting;

import java.util.List;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class FunctionSettingDao extends BaseDao<FunctionSetting> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionSettingDao.class);

    /**
     * 查询首页快速设置信息
     *
     * @return List<FunctionSetting>
     */
    public List<FunctionSetting> getFunctionSettings() {
        // Selects every row with no filter or ordering, so rows come back in whatever order the
        // database returns.
        return getSQLManager()
                .lambdaQuery(FunctionSetting.class)
                .select();
    }

    /**
     * 按标题编辑首页快速设置状态
     *
     * @param entity FunctionSetting
     */
    public void updateByTitle(FunctionSetting entity) {
        // Matches on title, so every row with that title gets the new status, and a title with no
        // row changes nothing.
        String sql = "UPDATE function_setting SET status = ? WHERE title = ?";
        this.executeUpdate(sql, entity.getStatus(), entity.getTitle());
    }

    /**
     * 编辑模块版本的可见状态
     *
     * @param moduleId  模块id
     * @param isVisible 是否展示
     */
    public void updateVersion(String moduleId, Boolean isVisible) {
        // Only Boolean.TRUE writes true; false and null both write false, while the module id is a
        // bound parameter.
        String sql = String.format("UPDATE db_version SET is_visible = %s WHERE module_id = ?", Boolean.TRUE.equals(isVisible) ? "true" : "false");
        this.executeUpdate(sql, moduleId);
    }

}
