/*
 * Manages config-generation templates, each stored as a template row plus a command row that holds
 * the command text and its HTML as Clobs. Local templates belong to the current user. Server
 * templates are fetched from the cloud service over HTTP and cached locally by
 * syncServerTemplateToLocal, which replaces every server-source row in one transaction.
 * createConfigGenTemplate and createConfigGenTemplateCommand build the paired rows, linked through
 * the template's generated id, for both save and sync. The remaining methods read or delete local
 * rows or call cloud endpoints directly, turning a non-200 status into a BusinessException.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.util.IdUtil;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.toolkit.config_gen.dao.ConfigGenTemplateCommandDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.dao.ConfigGenTemplateDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTemplate;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTemplateCommand;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.ConfigTemplateSourceEnum;
import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.PageWrapper;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTemplateDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTemplatePageDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTemplateCommandVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTemplateVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.utils.ClobUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.beetl.sql.core.DSTransactionManager;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class ConfigGenTemplateService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigGenTemplateService.class);
    
    
    @Inject
    private ConfigGenTemplateDao configGenTemplateDao;
    
    @Inject
    private ConfigGenTemplateCommandDao configGenTemplateCommandDao;
    
    private static final String GET_SERVER_TEMPLATE_LIST_URL = "/anno/api/toolkit/config_gen/template/queryTemplateList";
    
    /**
     * The two %d placeholders take page number and page size, so page 3 with size 20 becomes
     * .../queryTemplatePageWithCommand/3/20.
     */
    private static final String GET_SERVER_TEMPLATE_WITH_COMMAND_PAGE_URL = "/anno/api/toolkit/config_gen/template/queryTemplatePageWithCommand/%d/%d";
    
    private static final String SAVE_SERVER_TEMPLATE_URL = "/anno/api/toolkit/config_gen/template/saveTemplate";
    
    /**
     * The template id is appended directly after the trailing slash.
     */
    private static final String GET_SERVER_TEMPLATE_COMMAND_URL = "/anno/api/toolkit/config_gen/template/getCommand/";
    
    /**
     * Used as a message prefix, with the HTTP status code appended.
     */
    private static final String REQUEST_SERVER_TEMPLATE_FAILED=ConfigGenNLSMessage.config_gen_failed_to_get_cloud_template;
    
    /**
     * Inserts the template and its command together so neither is stored without the other. The
     * command's templateId is the id generated for the template before either insert runs.
     */
    public void save(String templateName, String command, String commandHtml, ConfigTemplateSourceEnum source) throws SQLException {
        ConfigGenTemplate configGenTemplate = createConfigGenTemplate(templateName, source);
        ConfigGenTemplateCommand configGenTemplateCommand =
                createConfigGenTemplateCommand(configGenTemplate.getId(), command, commandHtml, source);
        
        // A transaction is started only when none is active, but the commit and rollback below are
        // called either way.
        if (!DSTransactionManager.inTrans()) {
            DSTransactionManager.start();
        }
        try {
            configGenTemplateDao.insert(configGenTemplate);
            configGenTemplateCommandDao.insert(configGenTemplateCommand);
            DSTransactionManager.commit();
        }catch (Exception e) {
            LOGGER.error(ConfigGenNLSMessage.config_gen_exception_saving_config_template,e);
            DSTransactionManager.rollback();
            throw e;
        }
    }
    

    /**
     * Owner fields come from the current user. The sync path overwrites them with the server
     * record's owner after this returns.
     */
    private ConfigGenTemplate createConfigGenTemplate(String templateName,
            ConfigTemplateSourceEnum source) {
        ConfigGenTemplate configGenTemplate = ConfigGenTemplate.builder()
                .name(templateName)
                .source(source.name())
                .userId(UserUtils.getUserId())
                .userType(UserUtils.getUserType().getValue())
                .userName(UserUtils.getUserName())
                .build();
        // A new snowflake id string is assigned on every call, so synced server templates get
        // fresh local ids rather than ids taken from the server records.
        configGenTemplate.setId(IdUtil.getSnowflakeNextIdStr());
        configGenTemplate.setIsDelete(Boolean.FALSE);
        configGenTemplate.setCreateDate(DateUtil.date());
        return configGenTemplate;
    }
    
    private ConfigGenTemplateCommand createConfigGenTemplateCommand(
            String templateId, String command, String commandHtml, ConfigTemplateSourceEnum source) {
        // Both strings are stored as Clobs through ClobUtil. No id for the command row is set
        // here; it links to its template only through templateId.
        return ConfigGenTemplateCommand.builder()
                .templateId(templateId)
                .source(source.name())
                .command(ClobUtil.convertStr2Clob(command))
                .commandHtml(ClobUtil.convertStr2Clob(commandHtml))
                .build();
    }
    
    public List<ConfigGenTemplateVo> queryLocalConfigTemplate() {
        // Only LOCAL-source templates matching the current user id and user type are returned.
        List<ConfigGenTemplate> configGenTemplates = configGenTemplateDao.queryByUser(UserUtils.getUserId(),
                UserUtils.getUserType().getValue(),
                ConfigTemplateSourceEnum.LOCAL);
        if (CollUtil.isEmpty(configGenTemplates)){
            return Collections.emptyList();
        }
        return BeanUtil.copyToList(configGenTemplates, ConfigGenTemplateVo.class);
    }
    
    public ConfigGenTemplateCommandVo getLocalTemplateCommand(String templateId)
            throws BusinessException {
        List<ConfigGenTemplateCommand> configCommand =
                configGenTemplateCommandDao.getCommandByTemplateId(
                        templateId);
        // When several command rows share the template id, only the first is used. No rows, or a
        // null first row, raises BusinessException.
        if (CollUtil.isEmpty(configCommand) || configCommand.get(0) == null) {
            throw new BusinessException(ConfigGenNLSMessage.config_gen_no_matching_command_found);
        }
        
        return ConfigGenTemplateCommandVo.builder()
                .command(configCommand.get(0).getCommandText())
                .commandHtml(configCommand.get(0).getCommandHtmlStr())
                .build();
    }
    
    public ConfigGenTemplateCommandVo getServerTemplateCommand(String templateId) throws IOException {
        // Fetched live from the cloud rather than from the locally synced copy.
        HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(
                Constants.BASE_URL + GET_SERVER_TEMPLATE_COMMAND_URL+templateId);
    
        if (response.statusCode() != 200) {
            throw new BusinessException(ConfigGenNLSMessage.config_gen_failed_to_get_cloud_template_command +
                    response.statusCode());
        }
    
        return JSONUtil.toBean(response.getBody(), ConfigGenTemplateCommandVo.class);
    }
    
    public List<ConfigGenTemplateVo> queryServerConfigTemplate() throws IOException {
        // Reads the locally synced server-source rows, not the network. User id and type are
        // passed as null.
        List<ConfigGenTemplate> configGenTemplates = configGenTemplateDao.queryByUser(null, null,
                ConfigTemplateSourceEnum.SERVER);
        if (CollUtil.isEmpty(configGenTemplates)){
            return Collections.emptyList();
        }
        return BeanUtil.copyToList(configGenTemplates, ConfigGenTemplateVo.class);
        
    }
    
    public List<ConfigGenTemplateVo> queryServerConfigTemplateWithCommand() throws IOException {
        // Unlike queryServerConfigTemplate, this reads the template list live from the cloud
        // endpoint.
        HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(
                Constants.BASE_URL + GET_SERVER_TEMPLATE_LIST_URL);
        
        if (response.statusCode()!=200){
            throw new BusinessException(REQUEST_SERVER_TEMPLATE_FAILED + response.statusCode());
        }
        return JSONUtil.toList(response.getBody(),ConfigGenTemplateVo.class);
    }

    public void deleteLocalTemplate(String templateId) {
        // Deletes by id alone, without checking the template's source or owner.
        configGenTemplateDao.deleteById(templateId);
    }
    
    public void uploadConfigTemplate(ConfigGenTemplateDto configGenTemplateDto) throws IOException {
        String json = JsonUtils.toJson(configGenTemplateDto);
    
        HttpUtils.Response<String> response = PctoolCloudHttpUtils.postJson(
                Constants.BASE_URL + SAVE_SERVER_TEMPLATE_URL,
                json);
    
        if (response.statusCode() != 200) {
            throw new BusinessException(REQUEST_SERVER_TEMPLATE_FAILED + response.statusCode());
        }
    }
    
    /**
     * Downloads every server template page by page into memory first, then swaps the local
     * server-source rows in one transaction. An HTTP failure on any page throws BusinessException
     * before the database is touched.
     */
    public void syncServerTemplateToLocal() throws IOException {
    
        // 初始化参数
        int pageNo = 1;
        // Pages of 20 records are requested, and the page number is formatted into the URL.
        int pageSize = 20;
        boolean hasNextPage = true;
    
        List<ConfigGenTemplate> configGenTemplateList = new ArrayList<>();
        List<ConfigGenTemplateCommand> configGenTemplateCommandList = new ArrayList<>();
        while (hasNextPage) {
            LOGGER.info(ConfigGenNLSMessage.config_gen_syncing_cloud_template_data_page, pageNo);
            String formatted = String.format(GET_SERVER_TEMPLATE_WITH_COMMAND_PAGE_URL, pageNo, pageSize);
    
            HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(
                    Constants.BASE_URL + formatted);
            // 检查返回状态
            if (response.statusCode() != 200) {
                throw new BusinessException(REQUEST_SERVER_TEMPLATE_FAILED + response.statusCode());
            }
    
            // 解析返回结果
            PageWrapper<ConfigGenTemplatePageDto> pageWrapper = JSONUtil.toBean(response.getBody(),
                    new TypeReference<PageWrapper<ConfigGenTemplatePageDto>>() {
            
                        @Override
                        public Type getType() {
                            return super.getType();
                        }
                    }, false);
    
            // A null wrapper or a zero total stops fetching, but the delete below still runs. In
            // that case the local server-source rows are emptied and nothing is inserted.
            if (pageWrapper == null || pageWrapper.getTotal() == 0) {
                break;
            }
    
            // 转换并存储数据
            pageWrapper.getRecords().forEach(
                    record -> {
                        // Each record becomes a new template/command pair tagged SERVER. The
                        // server record's owner replaces the current user that
                        // createConfigGenTemplate filled in.
                        ConfigGenTemplate configGenTemplate = createConfigGenTemplate(record.getName(),
                                ConfigTemplateSourceEnum.SERVER);
                        configGenTemplate.setUserId(record.getUserId());
                        configGenTemplate.setUserType(record.getUserType());
                        configGenTemplate.setUserName(record.getUserName());
                        
                        ConfigGenTemplateCommand configGenTemplateCommand =
                                createConfigGenTemplateCommand(configGenTemplate.getId(),
                                record.getCommand(),
                                record.getCommandHtml(),
                                ConfigTemplateSourceEnum.SERVER);
                        
                        configGenTemplateList.add(configGenTemplate);
                        configGenTemplateCommandList.add(configGenTemplateCommand);
            
                    });
    
            // 更新状态和页数
            hasNextPage = !pageWrapper.isCurrentEmpty();
            // Together with the hasNextPage update above, the loop ends only after a page reports
            // itself empty, a null wrapper or zero total is returned, or an HTTP error is thrown.
            pageNo++;
        }
    
        if (!DSTransactionManager.inTrans()) {
            DSTransactionManager.start();
        }
        // 将转换后的配置保存到本地并清理旧数据
        try {
            // Old server-source rows are removed inside the same transaction as the inserts, so a
            // rollback restores the previous rows.
            configGenTemplateDao.deleteWithServer();
    
            // Batch inserts are skipped when nothing was collected.
            if (CollUtil.isNotEmpty(configGenTemplateList)) {
                configGenTemplateDao.insertBatch(configGenTemplateList);
            }
            if (CollUtil.isNotEmpty(configGenTemplateCommandList)){
                configGenTemplateCommandDao.insertBatch(configGenTemplateCommandList);
            }
            DSTransactionManager.commit();
        } catch (SQLException e) {
            try {
                // A failed rollback is ignored, and the original SQLException is only logged, so
                // callers are not told that the sync failed.
                DSTransactionManager.rollback();
            } catch (SQLException ex) {
            
            }
            LOGGER.error(ConfigGenNLSMessage.config_gen_exception_syncing_cloud_data,e);
        }
    }
    
}
