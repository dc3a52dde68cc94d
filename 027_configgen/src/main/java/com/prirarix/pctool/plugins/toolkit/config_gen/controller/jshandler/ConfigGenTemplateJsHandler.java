/*
 * Receives calls from the embedded browser page for configuration templates and passes them to
 * ConfigGenTemplateService. Save and upload take a JSON string from the page and parse it into a
 * ConfigGenTemplateDto. They check the required fields and then call the service. Problems are
 * reported in the calling browser's window, found by its browser id, or are thrown as a
 * BusinessException. The query, fetch-command and delete methods pass their arguments through
 * unchanged and return the service result as it is. Upload first checks the network and fills in
 * the current user's identity before sending.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.controller.jshandler;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.annotation.CreatableSingleton;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.ConfigTemplateSourceEnum;
import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTemplateDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTemplateCommandVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTemplateVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.service.ConfigGenTemplateService;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CreatableSingleton
public class ConfigGenTemplateJsHandler extends DefaultCefWindowBinder<CefDialog> implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigGenTemplateJsHandler.class);

    /**
     * Injected service used by every method here; it does all persistence and server
     * communication.
     */
    @Inject
    private ConfigGenTemplateService configGenTemplateService;

    /**
     * 保存当前成功的配置模板
     *
     * @param saveConfigTemplateDto 保存的配置模板
     */
    @CefMethod
    public void saveConfigTemplate(@CefParam.BrowserId long browserId, @CefParam("saveConfigTemplateDto") String saveConfigTemplateDto) {
        ConfigGenTemplateDto configGenTemplateDto = JSONUtil.toBean(saveConfigTemplateDto, ConfigGenTemplateDto.class);
        // The window is looked up before validation so that the error message can be shown in the
        // page that made the call.
        CefWindow cefWindow = CefWindow.getByBrowserId(browserId);
        // The DTO must exist and its name, command and command HTML must not be blank;
        // isBlankIfStr treats null as blank. If any check fails, an inline error is shown and
        // nothing is saved.
        if (configGenTemplateDto == null
                || StrUtil.isBlankIfStr(configGenTemplateDto.getTemplateName())
                || StrUtil.isBlankIfStr(configGenTemplateDto.getCommand())
                || StrUtil.isBlankIfStr(configGenTemplateDto.getCommandHtml())) {
            CefDialogUtils.showInnerMessage(cefWindow, ConfigGenNLSMessage.config_gen_error_saving_config_template_info, "error");
            return;
        }
        try {
            // Saved with source LOCAL, which keeps it apart from SERVER-sourced templates that
            // ConfigGenTemplateDao.deleteWithServer wipes.
            configGenTemplateService.save(configGenTemplateDto.getTemplateName(), configGenTemplateDto.getCommand(), configGenTemplateDto.getCommandHtml(), ConfigTemplateSourceEnum.LOCAL);
        } catch (Exception e) {
            // Any failure from the service is wrapped with a localized message and thrown back to
            // the caller, so no success message is shown here.
            throw new BusinessException(ConfigGenNLSMessage.config_gen_error_saving_my_config_template_info, e);
        }
    }

    /**
     * 查询本地模板
     *
     * @return 查询模板信息
     */
    @CefMethod
    public List<ConfigGenTemplateVo> queryLocalConfigTemplate() {
        return configGenTemplateService.queryLocalConfigTemplate();
    }

    /**
     * 获取本地模板命令
     *
     * @param templateId 模板id
     */
    @CefMethod
    public ConfigGenTemplateCommandVo getLocalTemplateCommand(@CefParam("templateId") String templateId) throws BusinessException {
        return configGenTemplateService.getLocalTemplateCommand(templateId);
    }

    /**
     * 删除本地记录模板
     *
     * @param templateIds 模板id
     */
    @CefMethod
    public void deleteLocalTemplate(@CefParam("templateId") String templateIds) {
        configGenTemplateService.deleteLocalTemplate(templateIds);
    }

    /**
     * 查询服务器的配置模板列表
     *
     * @return 查询模板信息
     */
    @CefMethod
    public List<ConfigGenTemplateVo> queryServerConfigTemplate() throws IOException {
        return configGenTemplateService.queryServerConfigTemplate();
    }

    /**
     * 获取服务器模板命令
     *
     * @param templateId 模板id
     */
    @CefMethod
    public ConfigGenTemplateCommandVo getServerTemplateCommand(@CefParam("templateId") String templateId) throws IOException {
        return configGenTemplateService.getServerTemplateCommand(templateId);
    }

    /**
     * 上传配置模板
     *
     * @param browserId               浏览器id
     * @param configGenTemplateDtoStr 上传模板信息
     */
    @CefMethod
    public void uploadConfigTemplate(@CefParam.BrowserId long browserId, @CefParam("configGenTemplateDto") String configGenTemplateDtoStr) {
        CefWindow cefWindow = CefWindow.getByBrowserId(browserId);
        // Connectivity is checked before parsing, so an offline client gets an alert and the
        // payload is never read.
        if (!NetUtils.getNetStatus()) {
            CefDialogUtils.showInnerAlert(cefWindow, ConfigGenNLSMessage.config_gen_prompt, ConfigGenNLSMessage.config_gen_client_not_connected, "error");
            return;
        }
        ConfigGenTemplateDto configGenTemplateDto = JSONUtil.toBean(configGenTemplateDtoStr, ConfigGenTemplateDto.class);
        // Upload needs one more field than save: the product line must be non-blank as well.
        if (configGenTemplateDto == null
                || StrUtil.isBlankIfStr(configGenTemplateDto.getTemplateName())
                || StrUtil.isBlankIfStr(configGenTemplateDto.getProductLine())
                || StrUtil.isBlankIfStr(configGenTemplateDto.getCommandHtml())
                || StrUtil.isBlankIfStr(configGenTemplateDto.getCommand())) {
            CefDialogUtils.showInnerMessage(cefWindow, ConfigGenNLSMessage.config_gen_invalid_shared_config_template_info, "error");
            return;
        }
        try {
            // The user fields are always overwritten from the current session, so any user
            // identity sent by the page is ignored.
            configGenTemplateDto.setUserType(UserUtils.getUserType().getValue());
            configGenTemplateDto.setUserName(UserUtils.getUserName());
            configGenTemplateDto.setUserId(UserUtils.getUserId());
            configGenTemplateService.uploadConfigTemplate(configGenTemplateDto);
            // The success message is shown only if the upload returned without an exception.
            CefDialogUtils.showInnerMessage(cefWindow, ConfigGenNLSMessage.config_gen_share_success, "success");
        } catch (IOException e) {
            throw new BusinessException(ConfigGenNLSMessage.config_gen_exception_sharing_config_template, e);
        }
    }
}
