/*
 * Lists the batch task rows of one bundle, leaving out rows marked deleted.
 */
package com.prirarix.pctool.plugins.toolkit.batchconfig.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskInfo;

import java.util.Collections;
import java.util.List;

import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class BatchConfigTaskInfoDao
        extends BaseDao<BatchConfigTaskInfo> {

    /**
     * 根据批量下发id获取所有列表
     *
     * @param bundleId 批量下发id
     * @return 批量任务列表
     */
    public List<BatchConfigTaskInfo> listByBundleId(String bundleId) {
        // A null, empty or whitespace-only bundle id returns an immutable empty list without a
        // query, so callers never get null but must not add to the result.
        if (StringUtils.isBlank(bundleId)) {
            return Collections.emptyList();
        }
        return this.createLambdaQuery()
                .andEq(BatchConfigTaskInfo::getBundleId, bundleId)
                .andEq(BatchConfigTaskInfo::getDeleted, false)
                .select();
    }

}
