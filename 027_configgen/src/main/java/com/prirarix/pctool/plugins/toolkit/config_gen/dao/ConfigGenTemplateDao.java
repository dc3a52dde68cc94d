/*
 * Data access for configuration templates. It filters them by source and optionally by owner,
 * soft-deletes a template by id, and hard-deletes all server-synchronized templates with their
 * commands.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.dao;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTemplate;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.DataEntity;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.ConfigTemplateSourceEnum;

import java.util.List;

import javax.inject.Singleton;

import org.beetl.sql.core.SQLReady;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ConfigGenTemplateDao extends BaseDao<ConfigGenTemplate> {

    /**
     * Source and not-deleted are always required. The userId and userType filters are added only
     * when they are given, so a blank userId with a null userType returns every live template of
     * that source.
     */
    public List<ConfigGenTemplate> queryByUser(String userId, Integer userType, ConfigTemplateSourceEnum sourceEnum) {
        LambdaQuery<ConfigGenTemplate> lambdaQuery = createLambdaQuery()
                .andEq(ConfigGenTemplate::getSource, sourceEnum.name())
                .andEq(DataEntity::getIsDelete, false);
        if (StrUtil.isNotBlank(userId)) {
            lambdaQuery.andEq(ConfigGenTemplate::getUserId, userId);
        }
        if (userType != null) {
            lambdaQuery.andEq(ConfigGenTemplate::getUserType, userType);
        }
        return lambdaQuery.select();
    }

    /**
     * 输入id 置当前记录的is_delete内容为true
     *
     * @param templateId
     */
    public void deleteById(String templateId) {
        // Soft delete: only is_delete changes, and the template's command rows are left untouched.
        String sql = "update PUBLIC.CONFIG_GEN_TEMPLATE set is_delete=true where ID = ?";
        this.getSQLManager().executeUpdate(new SQLReady(sql, templateId));
    }

    /**
     * 删除服务器端下载同步下来的模板及其命令
     */
    public void deleteWithServer() {
        // Unlike deleteById, these are hard deletes. Only rows whose source is SERVER are removed
        // from both tables, and LOCAL templates and commands remain.
        String sql1 = CharSequenceUtil.format("delete from PUBLIC.CONFIG_GEN_TEMPLATE where source='SERVER'");
        String sql2 = CharSequenceUtil.format("delete from PUBLIC.CONFIG_GEN_TEMPLATE_COMMAND where source='SERVER'");
        // Template rows are removed first, then command rows; the two statements run separately.
        this.executeUpdate(sql1);
        this.executeUpdate(sql2);
    }
}
