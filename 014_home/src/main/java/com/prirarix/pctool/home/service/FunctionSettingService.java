/*
 * Reads, seeds and updates the home screen's function settings through the DAO. When no rows are
 * stored, getAllFunctionList inserts the default list and returns it, so later calls read the
 * stored rows.
 */
package com.prirarix.pctool.home.service;

import com.prirarix.pctool.home.constants.HomeSettingConstant;
import com.prirarix.pctool.home.dao.FunctionSettingDao;
import com.prirarix.pctool.home.entity.FunctionSetting;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class FunctionSettingService {

    private final static Logger LOGGER = LoggerFactory.getLogger(FunctionSettingService.class);

    @Inject
    private FunctionSettingDao functionSettingDao;

    public List<FunctionSetting> getAllFunctionList() {
        List<FunctionSetting> list = functionSettingDao.getFunctionSettings();
        // A null result and an empty list both trigger seeding.
        if (CollectionUtils.isEmpty(list)) {
            list = HomeSettingConstant.FunctionEnum.getDefaultList();
            functionSettingDao.insertBatch(list);
        }
        return list;
    }

    public void updateVersion(String moduleId, Boolean isVisible) {
        functionSettingDao.updateVersion(moduleId,isVisible);
    }

    /**
     * Returns false when any update throws, including on a null list; updates made before the
     * failure are not undone here.
     */
    public boolean saveAll(List<FunctionSetting> list) {
        try {
            for (FunctionSetting functionSetting : list) {
                functionSettingDao.updateByTitle(functionSetting);
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
