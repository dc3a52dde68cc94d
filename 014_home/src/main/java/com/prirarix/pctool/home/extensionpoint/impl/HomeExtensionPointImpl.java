/*
 * Registers the home page as a navigation entry and uses that moment to prepare the application:
 * it applies the configuration, initializes the database and schedules a one-off upload of locally
 * recorded statistics. The upload reads rows with isUpload 0 from the PV and Func tables, posts
 * them in batches of up to 1000 as one JSON form field, and on HTTP 200 marks each batch's rows
 * isUpload 1 so they are not sent again. A batch whose post fails keeps isUpload 0 and would be
 * picked up by a later run. An exception ends the remaining batches for that table.
 */
package com.prirarix.pctool.home.extensionpoint.impl;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.dao.StatLocalFuncDao;
import com.prirarix.pctool.common.dao.StatLocalPvDao;
import com.prirarix.pctool.common.dto.StatFuncDto;
import com.prirarix.pctool.common.dto.StatMonDto;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.entity.StatLocalFunc;
import com.prirarix.pctool.common.entity.StatLocalPv;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.dbsqls.service.InitDBService;
import com.prirarix.pctool.extensionpoint.definition.items.navigation.AbstractNavigationExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.NavigateUrlWrapper;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.home.i18n.HomeNLSMessage;
import com.prirarix.pctool.home.misc.ApplicationConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HomeExtensionPointImpl
 *     拓展点首页实现
 */
public class HomeExtensionPointImpl extends AbstractNavigationExtensionPoint<HomeExtensionPointImpl> {

    private static final Logger LOGGER = LoggerFactory.getLogger(HomeExtensionPointImpl.class);

    /**
     * 本地PV埋点操作DAO
     */
    @Inject
    private StatLocalPvDao statLocalPvDao;

    /**
     * 本地Func埋点操作DAO
     */
    @Inject
    private StatLocalFuncDao statLocalFuncDao;


    @Override
    public NavigateUrlWrapper createNavigate() {
        LOGGER.info("home Extension load");
        // 配置应用程序环境并初始化数据库
        ApplicationConfig.config();
        InitDBService.INIT_DB_SERVICE.initDb();
        NavigateUrlWrapper home = new NavigateUrlWrapper(getClass(), HomeNLSMessage.home_module_text,
                "/web/home/component/home.vue");
        home.setKey(getBundleSymbolicName(getClass()));
        home.setSort(1);
        // 延迟5秒后上传PV和Func表本地打点数据到云端计数
        ThreadUtils.schedule(() -> {
            // User, token and modelType are read when the task fires, not when it is scheduled, so
            // a login within the 5 seconds still counts.
            UserDto userDto = UserUtils.get();
            // A missing preference defaults to 1, so the upload runs unless the preference holds
            // some other value.
            int modelType = SystemPreferenceUtils.getAsInt("pctool.modelType", 1);
            // 仅在已登录的非访客用户且 modelType 为 1 时才进行上传
            if (userDto != null && !UserType.GUEST.equals(userDto.getUserType())
                    && StringUtils.isNotBlank(UserUtils.getUserToken()) && 1 == modelType) {
                // PV rows go before Func rows, and each method catches its own exceptions, so a PV
                // failure does not stop the Func upload.
                batchPvToServer();
                batchFuncToServer();
            }
        }, 5L, TimeUnit.SECONDS);
        return home;
    }

    @Override
    public Class<?> getBundleSymbolicNameClass() {
        return this.getClass();
    }

    /**
     * 批量上传PV类型本地数据到云端
     */
    public void batchPvToServer() {
        // The URL is BURIED_BASE_URL plus BASE_API_PREFIX plus this path; fieldValue is reassigned
        // before each post, so its empty start value is never sent.
        try {
            String urlSuffix = Constants.BASE_API_PREFIX + "/monStat/uploadPvDataBatch";
            String fieldName = "pvStatDataBatch";
            String fieldValue = "";
            // 查询本地PV表未上传的打点数据
            List<StatLocalPv> statLocalPvs = statLocalPvDao.createLambdaQuery().andEq(StatLocalPv::getIsUpload, 0).select(StatLocalPv.class);
            // 调用hutool工具类以1000条为一批批量处理上传数据
            List<List<StatLocalPv>> partition = ListUtil.partition(statLocalPvs, 1000);
            for (List<StatLocalPv> localPvs : partition) {
                List<StatMonDto> dtoList = new ArrayList<>();
                for (StatLocalPv localPv : localPvs) {
                    // 封装上传数据dto
                    StatMonDto statMonDto = getStatMonDto(localPv);
                    dtoList.add(statMonDto);
                }
                // 上传
                fieldValue = JSONUtil.toJsonStr(dtoList);
                // Posts one form field whose value is the batch's DTOs as a JSON array.
                HttpUtils.Response<String> responseFront = PctoolCloudHttpUtils.postFormFast(Constants.BURIED_BASE_URL + urlSuffix,
                        Collections.singletonMap(fieldName, fieldValue), true);
                // Any status other than 200 leaves these rows at isUpload 0 and moves on to the
                // next batch.
                if (responseFront.getStatusCode() == 200) {
                    // 将已发送的数据打上逻辑删除标志
                    logicDeletePv(localPvs);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to upload local PV table points to the cloud:", e);
        }
    }

    /**
     * 获取封装上传数据dto
     *
     * @param pv 本地表pv封装元数据
     * @return 上传数据dto
     */
    private static StatMonDto getStatMonDto(StatLocalPv pv) {
        // Copies the user, group, machine and stat fields; the row's id and upload flag are not
        // sent.
        StatMonDto statMonDto = new StatMonDto();
        statMonDto.setUserId(pv.getUserId());
        statMonDto.setUserName(pv.getUserName());
        statMonDto.setUserType(pv.getUserType());
        statMonDto.setGroupId(pv.getGroupId());
        statMonDto.setMachineUuid(pv.getMachineUuid());
        statMonDto.setStatId(pv.getStatId());
        statMonDto.setStatName(pv.getStatName());
        return statMonDto;
    }

    /**
     * 逻辑删除Pv本地打点数据
     *
     * @param statLocalPvList Pv本地打点数据
     */
    private void logicDeletePv(List<StatLocalPv> statLocalPvList) {
        // Only isUpload is set on the template, so updateSelective writes just that column to each
        // row whose id is in the batch.
        StatLocalPv statLocalPv = new StatLocalPv();
        statLocalPv.setIsUpload(1);
        List<String> ids = statLocalPvList.stream().map(StatLocalPv::getId).collect(Collectors.toList());
        try {
            // A failed update is only logged, so those rows stay at 0 and would be sent again on a
            // later run.
            statLocalPvDao.createLambdaQuery().andIn(BaseEntity::getId, ids).updateSelective(statLocalPv);
        } catch (Exception e) {
            LOGGER.error("Pv table local buried point logical deletion failed:", e);
        }
    }

    /**
     * 批量上传Func类型本地数据到云端
     */
    public void batchFuncToServer() {
        try {
            // modelType is checked again here, so a direct call also skips the upload when
            // modelType is not 1.
            int modelType = SystemPreferenceUtils.getAsInt("pctool.modelType", 1);
            if (1 == modelType) {
                String urlSuffix = "/anno/api/pctool/monStat/uploadFuncDataBatch";
                String fieldName = "funcStatDataBatch";
                String fieldValue = "";
                // 查询本地Func表未上传的打点数据
                List<StatLocalFunc> statLocalFuncS = statLocalFuncDao.createLambdaQuery().andEq(StatLocalFunc::getIsUpload, 0).select(StatLocalFunc.class);
                // 调用hutool工具类以1000条为一批批量处理上传数据
                List<List<StatLocalFunc>> partition = ListUtil.partition(statLocalFuncS, 1000);
                for (List<StatLocalFunc> statLocalFuncs : partition) {
                    List<StatFuncDto> statFuncDtos = new ArrayList<>();
                    for (StatLocalFunc statLocalFunc : statLocalFuncs) {
                        // 封装上传数据dto
                        StatFuncDto statFuncDto = getStatFuncDto(statLocalFunc);
                        statFuncDtos.add(statFuncDto);
                    }
                    // 上传
                    fieldValue = JSONUtil.toJsonStr(statFuncDtos);
                    // Unlike the PV upload, this path is joined to BURIED_BASE_URL without
                    // BASE_API_PREFIX.
                    HttpUtils.Response<String> responseFront = PctoolCloudHttpUtils.postFormFast(Constants.BURIED_BASE_URL + "/anno/api/pctool/monStat/uploadFuncDataBatch",
                            Collections.singletonMap(fieldName, fieldValue), true);
                    // A non-200 reply leaves this batch unmarked and continues with the next one.
                    if (responseFront.getStatusCode() == 200) {
                        // 将已发送的数据打上逻辑删除标志
                        logicDeleteFunc(statLocalFuncs);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to upload local tracking points of Func table to the cloud:", e);
        }
    }

    /**
     * 获取封装上传数据dto
     *
     * @param statLocalFunc 本地表func封装元数据
     * @return 上传数据dto
     */
    private static StatFuncDto getStatFuncDto(StatLocalFunc statLocalFunc) {
        // Besides the row's fields, each Func DTO carries the running application's version from
        // SoftwareContext, which the PV DTO lacks.
        StatFuncDto statFuncDto = new StatFuncDto();
        statFuncDto.setUserId(statLocalFunc.getUserId());
        statFuncDto.setUserName(statLocalFunc.getUserName());
        statFuncDto.setUserType(statLocalFunc.getUserType());
        statFuncDto.setGroupId(statLocalFunc.getGroupId());
        statFuncDto.setMachineUuid(statLocalFunc.getMachineUuid());
        statFuncDto.setStatId(statLocalFunc.getStatId());
        statFuncDto.setContent(statLocalFunc.getContent());
        statFuncDto.setStatName(statLocalFunc.getStatName());
        statFuncDto.setAppId(statLocalFunc.getAppId());
        statFuncDto.setAppVersion(SoftwareContext.VERSION);
        return statFuncDto;
    }

    /**
     * 逻辑删除Func本地打点数据
     *
     * @param funcList Func本地打点数据
     */
    private void logicDeleteFunc(List<StatLocalFunc> funcList) {
        // Works like logicDeletePv: the template sets only isUpload to 1 and the batch's ids
        // select the rows.
        StatLocalFunc statLocalFunc = new StatLocalFunc();
        statLocalFunc.setIsUpload(1);
        List<String> ids = funcList.stream().map(StatLocalFunc::getId).collect(Collectors.toList());
        try {
            statLocalFuncDao.createLambdaQuery().andIn(BaseEntity::getId, ids).updateSelective(statLocalFunc);
        } catch (Exception e) {
            // Logged and swallowed, so batchFuncToServer goes on with the next batch.
            LOGGER.error("Failed to delete the local buried point logically in Func table:", e);
        }
    }

}
