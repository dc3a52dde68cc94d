/*
 * Finds, for one device, its most recent upgrade task result that records a successful patch
 * upload.
 */
package com.prirarix.pctool.plugins.toolkit.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.entity.UpgradeTaskResult;
import com.prirarix.pctool.plugins.toolkit.entity.enums.UpgradeTaskPackageType;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UpgradeTaskResultDao extends BaseDao<UpgradeTaskResult> {

    /**
     * Keeps only UPLOAD_PATCH results that have the upload-success end state text, belong to this
     * device and are not flagged deleted. They are sorted by create_date, newest first, so the
     * first element is the latest. Returns null when no row matches.
     */
    public UpgradeTaskResult getLastSuccessUploadPatchResultByDeviceId(String deviceId) {
        List<UpgradeTaskResult> uploadList = this.createLambdaQuery()
                .andEq(UpgradeTaskResult::getType, UpgradeTaskPackageType.UPLOAD_PATCH)
                .andEq(UpgradeTaskResult::getTaskEndState,"上传补丁成功")
                .andEq(UpgradeTaskResult::getDeviceId, deviceId)
                .andEq(UpgradeTaskResult::getIsDeleted, 0)
                .desc("create_date")
                .select();
        UpgradeTaskResult uploadResult = null;
        if (!CollectionUtils.isEmpty(uploadList)) {
            return uploadList.get(0);
        }
        return null;
    }
}
