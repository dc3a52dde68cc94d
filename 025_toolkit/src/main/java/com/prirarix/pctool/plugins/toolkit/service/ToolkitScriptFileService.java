/*
 * Keeps local toolkit script file records in step with a remote service and fetches the matching
 * script files as one archive. The sync method posts the toolkit type, matches the returned
 * records to local rows of that toolkit by id, and in one database transaction inserts unknown
 * records and updates those with a newer version. It returns exactly those inserted and updated
 * records, which is the list the download method takes. The download method turns each record into
 * a request entry, posts them together, and writes the response bytes to a new file under the
 * given directory.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitScriptFileDao;
import com.prirarix.pctool.plugins.toolkit.dto.input.ToolkitScriptFileDataInput;
import com.prirarix.pctool.plugins.toolkit.dto.input.ToolkitScriptFileDownloadInput;
import com.prirarix.pctool.plugins.toolkit.entity.ToolkitScriptFile;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ScriptToolkitEnum;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.beetl.sql.core.DSTransactionManager;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 工具箱脚本文件Service
 * </p>
 *
 */
@Creatable
@Singleton
public class ToolkitScriptFileService {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ToolkitScriptFileService.class);

    /**
     * 工具箱脚本文件dao
     */
    @Inject
    private ToolkitScriptFileDao toolkitScriptFileDao;

    /**
     * 工具箱脚本文件数据API URL
     */
    private static final String GET_TOOLKIT_SCRIPT_FILE_DATA_URL = "/anno/api/toolkit/common/scriptFile/getToolkitScriptFileData";

    /**
     * 下载工具箱脚本Zip包API URL
     */
    private static final String GET_TOOLKIT_SCRIPT_FILE_DOWNLOAD_URL = "/anno/api/toolkit/common/scriptFile/downloadToolkitScriptZipFile";

    /**
     * 同步工具箱脚本文件数据
     *
     * @param scriptToolkitEnum 工具箱类型Enum
     * @return 同步后结果
     * @throws IOException  异常
     * @throws SQLException 异常
     */
    public List<ToolkitScriptFile> syncToolkitScriptFileData(ScriptToolkitEnum scriptToolkitEnum) throws IOException, SQLException {
        // A null toolkit type returns an empty list before any network or database access.
        if (scriptToolkitEnum == null) {
            return Collections.emptyList();
        }
        ToolkitScriptFileDataInput toolkitScriptFileDataInput = new ToolkitScriptFileDataInput();
        toolkitScriptFileDataInput.setToolkit(scriptToolkitEnum);

        HttpUtils.Response<String> response = PctoolCloudHttpUtils.postJson(Constants.BASE_URL + GET_TOOLKIT_SCRIPT_FILE_DATA_URL, JSONUtil.toJsonStr(toolkitScriptFileDataInput));
        // Any status other than 200 raises BusinessException, so local rows are untouched when the
        // remote call fails.
        if (response.statusCode() != HttpURLConnection.HTTP_OK) {
            throw new BusinessException("Toolbox, Sync Tool" + scriptToolkitEnum + "script exception：" + response.statusCode());
        }
        List<ToolkitScriptFile> cloudDataList = JSONUtil.toList(response.getBody(), ToolkitScriptFile.class);

        // Only rows of the same toolkit, matched by enum name, are compared, so records of other
        // toolkits are never updated here.
        List<ToolkitScriptFile> localDataList = this.toolkitScriptFileDao.createLambdaQuery().andEq(ToolkitScriptFile::getToolkit, scriptToolkitEnum.name()).select();
        Map<String, ToolkitScriptFile> localDataMap = null;
        if (CollUtil.isNotEmpty(localDataList)) {
            // Rows are keyed by id so each cloud record finds its local counterpart directly;
            // Collectors.toMap throws if two local rows share an id.
            localDataMap = localDataList.stream().collect(Collectors.toMap(BaseEntity::getId, v -> v));
        }
        // With an empty local table the map stays empty and every cloud record becomes an insert.
        localDataMap = localDataMap != null ? localDataMap : new HashMap<>();

        List<ToolkitScriptFile> insertList = new ArrayList<>();
        List<ToolkitScriptFile> updateList = new ArrayList<>();

        if (CollUtil.isNotEmpty(cloudDataList)) {
            Map<String, ToolkitScriptFile> finalLocalDataMap = localDataMap;
            cloudDataList.forEach(cloudData -> {
                // A cloud id with no local row is treated as new.
                ToolkitScriptFile localData = finalLocalDataMap.getOrDefault(cloudData.getId(), null);
                if (localData == null) {
                    insertList.add(cloudData);
                } else {
                    // Only a strictly greater version queues an update; for example cloud version
                    // 3 against local 2 updates, while 2 against 2 or 1 is skipped.
                    if (cloudData.getVersion().compareTo(localData.getVersion()) > 0) {
                        updateList.add(cloudData);
                    }
                }
            });
        }

        // A transaction is started only when none is active, but the commit and rollback below run
        // either way.
        if (!DSTransactionManager.inTrans()) {
            DSTransactionManager.start();
        }
        try {
            if (CollUtil.isNotEmpty(insertList)) {
                this.toolkitScriptFileDao.insertBatch(insertList);
            }
            if (CollUtil.isNotEmpty(updateList)) {
                this.toolkitScriptFileDao.updateBatch(updateList);
            }
            // Inserts and updates are committed together, so a failure in either leaves neither
            // applied.
            DSTransactionManager.commit();

            // The result lists inserted records first, then updated ones.
            List<ToolkitScriptFile> downloadList = new ArrayList<>(insertList);
            downloadList.addAll(updateList);

            return downloadList;
        } catch (Exception e) {
            LOGGER.error("Synchronize toolbox script exception", e);
            DSTransactionManager.rollback();
            return Collections.emptyList();
        }
    }

    /**
     * 下载工具箱脚本Zip包
     *
     * @param inputList             需要下载列表
     * @param downloadTargetDirPath 下载目标目录
     * @return 下载后的文件，无内容时为null
     * @throws IOException 异常
     */
    public File downloadToolkitScriptZipFile(List<ToolkitScriptFile> inputList, final Path downloadTargetDirPath) throws IOException {
        // A null or empty list returns null without sending any request.
        if (CollUtil.isEmpty(inputList)) {
            return null;
        }

        List<ToolkitScriptFileDownloadInput> downloadInputList = new ArrayList<>();
        inputList.forEach(input -> {
            ToolkitScriptFileDownloadInput downloadInput = new ToolkitScriptFileDownloadInput();
            downloadInput.setScriptFilename(input.getScriptFilename());
            downloadInput.setToolkit(input.getScriptToolkitEnum());
            downloadInput.setFileType(input.getFileTypeEnum());
            downloadInputList.add(downloadInput);
        });
        // All requested files go in a single POST whose body is the JSON array of download
        // entries.
        HttpResponse response = HttpRequest.post(Constants.BASE_URL + GET_TOOLKIT_SCRIPT_FILE_DOWNLOAD_URL)
                .addHeaders(PctoolCloudHttpUtils.getPctoolCloudHeader(false)).body(JSONUtil.toJsonStr(downloadInputList)).execute();
        if (response.getStatus() != HttpURLConnection.HTTP_OK) {
            throw new BusinessException("Toolbox synchronization version upgrade tool script exception：" + response.getStatus());
        }
        // A missing body returns null, matching the documented no-content case.
        if (response.bodyBytes() != null) {
            //目录
            Path scriptTemp = Paths.get(downloadTargetDirPath.toString(), "script_temp", "script_" + IdUtil.getSnowflakeNextId());
            //写文件
            FileUtils.writeByteArrayToFile(scriptTemp.toFile(), response.bodyBytes());
            // The returned file holds the raw response bytes; Commons IO creates any missing
            // parent directories when writing it.
            return scriptTemp.toFile();
        } else {
            return null;
        }
    }
}
