/*
 * Pushes locally stored config-generation task records that are not yet flagged as uploaded to the
 * cloud service in JSON batches. Each record is flagged once its batch is accepted. The DAO
 * supplies pages of unuploaded records, PctoolCloudHttpUtils posts each page, and the DAO's
 * updateIsUpload records success per record.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.plugins.toolkit.config_gen.dao.ConfigGenTaskRecordDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTaskRecordUploadDto;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.beetl.sql.core.engine.PageQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Creatable
public class ConfigGenTaskRecordService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigGenTaskRecordService.class);
    
    @Inject
    private ConfigGenTaskRecordDao configGenTaskRecordDao;
    private static final String UPLOAD_TASK_RECORD_URL = "/anno/api/toolkit/config_gen/record/uploadRecord";
    public void uploadRecordToServer() {
        boolean hasNext = true;
        long pageNo = 1L;
        // Each request carries at most 50 records, the page size passed to the DAO.
        long pageSize = 50L;
        PageQuery<ConfigGenTaskRecordUploadDto> pageQuery = null;
        while (hasNext) {
            pageQuery = configGenTaskRecordDao.queryByIsUpload(Boolean.FALSE, pageNo, pageSize);
            // A null or empty page ends the whole upload through this return, which is how the
            // loop terminates.
            if (pageQuery == null || CollUtil.isEmpty(pageQuery.getList())) {
                return;
            }
            try {
                List<ConfigGenTaskRecordUploadDto> pageQueryList = pageQuery.getList();
    
                HttpUtils.Response<String> response = PctoolCloudHttpUtils.postJson(
                        Constants.BASE_URL + UPLOAD_TASK_RECORD_URL,
                        JSONUtil.toJsonStr(pageQueryList));
    
                // Any status other than 200 only logs a warning. The batch stays unflagged and the
                // loop moves on to the next page.
                if (response.statusCode() != 200) {
                    LOGGER.warn(ConfigGenNLSMessage.config_gen_exception_uploading_config_task, response.statusCode());
                }else {
                    // Records are flagged one by one, and only after the whole batch has been
                    // accepted with status 200.
                    pageQueryList.forEach((p) -> {
                        configGenTaskRecordDao.updateIsUpload(p.getRecordId());
                    });
                }
                
            } catch (IOException e) {
                // A transport failure is logged and not rethrown, so later pages are still tried.
                LOGGER.error(ConfigGenNLSMessage.config_gen_exception_uploading_to_cloud, e);
            }
            // pageNo advances after every batch, whether its upload succeeded or not.
            pageNo++;
            hasNext = CollUtil.isNotEmpty(pageQuery.getList());
            
        }
        
        
    }
    
}
