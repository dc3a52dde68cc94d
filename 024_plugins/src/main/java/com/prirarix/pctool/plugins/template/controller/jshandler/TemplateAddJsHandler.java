/*
 * Serves the template pages shown in embedded browser dialogs: each @CefMethod can be called from
 * page script, and most pass their arguments straight to the injected TemplateService and return
 * its result. Adding, updating and downloading templates also dispatch a template/refresh
 * CustomEvent so that open pages can reload their lists. The open* methods share the static
 * openAddTemplateDialog slot. Each one returns early while a dialog is recorded there, stores the
 * dialog it opens, and registers a destroy handler that empties the slot, so only one of these
 * dialogs is open at a time. requestClose and uploadLocalTemplate read the same slot.
 */
package com.prirarix.pctool.plugins.template.controller.jshandler;

import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.DriverTypeEnum;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.inspect.util.PageBean;
import com.prirarix.pctool.plugins.template.entity.ApiFeature;
import com.prirarix.pctool.plugins.template.entity.Driver;
import com.prirarix.pctool.plugins.template.entity.Product;
import com.prirarix.pctool.plugins.template.entity.Template;
import com.prirarix.pctool.plugins.template.entity.TemplateUpdateRecord;
import com.prirarix.pctool.plugins.template.i18n.TemplateNLSMessage;
import com.prirarix.pctool.plugins.template.pojo.bo.CheckItemSzdnDTO;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateAddDTO;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateDTO;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateProductDTO;
import com.prirarix.pctool.plugins.template.service.TemplateService;

import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: js的交互接口
 */
@Creatable
@Singleton
public class TemplateAddJsHandler implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateAddJsHandler.class);

    /**
     * The event name and detail passed to CustomEvent after a template is added or updated;
     * downloadCloudTemplate uses the same literals directly.
     */
    private static final String TEMPLATE = "template";

    private static final String REFRESH = "refresh";

    @Inject
    private StatisticsService statisticsService;

    @Inject
    private TemplateService templateService;

    /**
     * Loaded by openAddTemplate.
     */
    public static final String SELECTOR_PAGE = "http://platform/plugin/com.prirarix.pctool.plugins.device/web/template/component/add-template.vue";
    /**
     * Loaded by openEditTemplate, which also passes the template id.
     */
    public static final String UPDATE_TEMPLATE = "http://platform/plugin/com.prirarix.pctool.plugins.device/web/template/component/edit-template.vue";
    public static final String PAGE = "http://platform/plugin/com.prirarix.pctool.plugins.device/web/batch-config/component/batch-config.vue";

    /**
     * Holds the dialog currently opened by any of the open* methods, or null. It is static, so
     * every instance shares it. Each dialog's destroy handler resets it to null, and that reset is
     * what lets the next open call go ahead.
     */
    public static final AtomicReference<CefDialog> openAddTemplateDialog = new AtomicReference<>();

    @CefMethod
    public Boolean getUserOa() {
        return templateService.getUserOa();
    }

    @CefMethod
    public Integer getProtocolValue(String text) {
        return templateService.getProtocolValue(text);
    }

    @CefMethod
    public Integer getProtocolType(@CefParam("id") String id) {
        return templateService.getProtocolType(id);
    }

    @CefMethod
    public Boolean updateFile(List<String> ids) {
        return templateService.updateFile(ids);
    }

    @CefMethod
    public List<DriverTypeEnum> getTemplateProtocol() {
        return DriverTypeEnum.getTemplateProtocol();
    }

    @CefMethod
    public Boolean getTemplateProductTree() {
        return templateService.getTemplateProductTree();
    }

    @CefMethod
    public List<Driver> getDriverList() {
        return templateService.getDriverList();
    }

    @CefMethod
    public List<TemplateProductDTO> listTemplateProductDTOs(
        String productModel) {
        return templateService.listTemplateProductDTOs(productModel);
    }

    @CefMethod
    public List<Driver> getDriverById(@CefParam("id") String id) {
        return templateService.getDriverById(id);
    }

    @CefMethod
    public boolean isAlreadyLogin() {
        // Logged in means that UserUtils does not report the current user as a guest.
        return !UserUtils.isGuest();
    }

    @CefMethod
    public Boolean updateByIdTemplate(
        @CefParam("templateAddDTO") TemplateAddDTO templateAddDTO) {
        // The refresh event is dispatched after the service call returns, whatever its result, so
        // listening pages reload even when the update reports false.
        Boolean updateByIdTemplate = templateService.updateTemplate(templateAddDTO);
        JfxCefUtils.dispatchEvent(new CustomEvent(TEMPLATE, REFRESH));
        return updateByIdTemplate;
    }

    @CefMethod
    public Template byIdTemplateList(
        @CefParam("templateId") String templateId) {
        return templateService.byIdTemplateList(templateId);
    }

    @CefMethod
    public Set<String> getSaveTemplateCheckItem(
        @CefParam("templateId") String templateId) {
        return templateService.getSaveTemplateCheckItem(templateId);
    }

    @CefMethod
    public List<ApiFeature> getTreeTemplateCheckItem(
        @CefParam("checkItemSzdnDTO") CheckItemSzdnDTO checkItemSzdnDTO) {
        return templateService.getTreeTemplateCheckItem(checkItemSzdnDTO);
    }

    @CefMethod
    public List<String> getSaveTemplateProduct(
        @CefParam("templateId") String templateId) {
        return templateService.getSaveTemplateProduct(templateId);
    }

    @CefMethod
    public Boolean addTemplate(@CefParam("templateAddDTO") TemplateAddDTO templateAddDTO) {
        // As with updates, the refresh event fires whatever Boolean the service returns.
        Boolean addTemplate = templateService.addTemplate(templateAddDTO);
        JfxCefUtils.dispatchEvent(new CustomEvent(TEMPLATE, REFRESH));
        return addTemplate;
    }

    @CefMethod
    public List<Template> getStandardTemplate() throws NoSuchFileException {
        // Both filters accept everything, so all of the latest standard template entries are
        // taken; an absent result is treated as an empty list rather than as an error.
        Optional<List<TemplateEntry>> templateOptional =
            TemplateFileManager.getInstance().getLatestStandardTemplateEntryList(o -> true, t -> true);
        List<TemplateEntry> crtTemplates = templateOptional.orElseGet(Lists::newArrayList);
        List<Template> templates = null;
        try {
            // Each entry is copied property by property into a Template, and its protocol,
            // platform and type enums are then replaced by their getValue() values. If any mapping
            // step throws, the error is logged and null is returned instead of a partial list.
            templates = crtTemplates.stream().map(template -> {
                Template resultTemplate = new Template();
                BeanUtilsExt.copyProperties(resultTemplate, template);
                resultTemplate.setProtocol(template.getProtocol().getValue());
                resultTemplate.setPlatform(template.getPlatform().getValue());
                resultTemplate.setType(template.getType().getValue());
                return resultTemplate;
            }).collect(Collectors.toList());
        } catch (Exception e) {
            LOGGER.error("getStandardTemplate error", e);
        }

        return templates;
    }

    @CefMethod
    public List<Product> getTemplateProduct() {
        return templateService.getTemplateProduct();
    }

    @CefMethod
    public Boolean deletedTemplate(@CefParam("ids") List<String> ids) {
        return templateService.deletedTemplates(ids);
    }

    @CefMethod
    public PageBean<TemplateDTO> getTemplate(@CefParam("pageNumber") long pageNumber,
                                             @CefParam("pageSize") long pageSize, @CefParam("templateNameLike") String templateNameLike) {
        return templateService.listPackages(pageNumber, pageSize, templateNameLike);
    }

    @CefMethod
    public void openEditTemplate(@CefParam("templateId") String templateId) {
        // Returns without doing anything while another dialog from this class is recorded as open,
        // so repeated calls do not stack dialogs.
        CefDialog dialog = openAddTemplateDialog.get();
        if (dialog != null) {
            return;
        }
        // The edit page gets the main window as its owner and receives the template id as a page
        // parameter.
        dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, Rect.of(1200, 600),
            TemplateNLSMessage.template_detail, UPDATE_TEMPLATE, this,
            Maps.newHashMap("templateId", templateId));
        // The slot is filled before the destroy handler is added; closing the window later clears
        // the slot so that another dialog can open.
        openAddTemplateDialog.set(dialog);
        dialog.addWindowDestroyEventHandler(event -> openAddTemplateDialog.set(null));
    }

    @CefMethod
    public void openAddTemplate() {
        CefDialog dialog = openAddTemplateDialog.get();
        if (dialog != null) {
            return;
        }
        // Unlike the edit dialog, this dialog is given no owner window and no page parameters.
        dialog = CefDialogUtils.openDialog(true, Rect.of(1200, 600),
            TemplateNLSMessage.template_add, SELECTOR_PAGE, this);
        openAddTemplateDialog.set(dialog);
        dialog.addWindowDestroyEventHandler(event -> openAddTemplateDialog.set(null));
        // Loads the product tree on a background thread after the dialog is opened; the Boolean
        // result is discarded.
        ThreadUtils.run(this::getTemplateProductTree);
    }

    @CefMethod
    public void requestClose() {
        // Asks the recorded dialog to close and does nothing when none is open. The slot itself is
        // cleared by the dialog's destroy handler, not here.
        CefWindow dialog = openAddTemplateDialog.get();
        if (dialog != null) {
            dialog.requestClose();
        }
    }

    @Override
    public Object getCefJavaField(String filedName) {
        // Field lookups from page script are passed to JfxCefUtils.getFieldFinder with the
        // requested name.
        return JfxCefUtils.getFieldFinder(filedName);
    }

    @CefMethod
    public void openTemplateSync() {
        CefDialog dialog = openAddTemplateDialog.get();
        if (dialog != null) {
            return;
        }
        // A smaller 600 by 600 dialog for template sync. It uses the same single-dialog slot, so
        // it cannot open while an add, edit or history dialog is open.
        dialog = CefDialogUtils.openDialog(true, Rect.of(600, 600),
            TemplateNLSMessage.template_template_data_roam, "http://platform/plugin/com.prirarix.pctool.plugins.device/web/template/component/sync-template-config.vue", this);
        openAddTemplateDialog.set(dialog);
        dialog.addWindowDestroyEventHandler(event -> openAddTemplateDialog.set(null));
    }

    @CefMethod
    public List<Map<String, Object>> getTemplateList() {
        return templateService.getAllCustomTemplateList();
    }

    @CefMethod
    public List<Map<String, Object>> getCloudTemplateList() {
        return templateService.getCloudTemplateList();
    }

    @CefMethod
    public String downloadCloudTemplate(List<Template> checkList) {
        String msg = templateService.downloadCloudTemplate(checkList);
        // Uses the same event name and detail as the TEMPLATE and REFRESH constants, so listeners
        // treat a cloud download like an add or an update.
        JfxCefUtils.dispatchEvent(new CustomEvent("template", "refresh"));
        return msg;
    }

    @CefMethod
    public List<TemplateUpdateRecord> getTemplateHistory(
            @CefParam("templateId") String templateId) {
            return templateService.getTemplateHistory(templateId);
    }

    @CefMethod
    public String uploadLocalTemplate(List<Template> checkList) {
        // The currently recorded dialog is passed to the service; it is null when no dialog from
        // this class is open.
        return templateService.uploadLocalTemplate(checkList, openAddTemplateDialog.get());
    }

    @CefMethod
    public Map<String, Object> confirmImportExistTemplate() {
        // Any exception from the import is logged and turned into a map with status 0 and the
        // localized failure message, so the page gets a result map instead of an error.
        try {
            return templateService.confirmImportExistTemplate();
        } catch (Exception ev) {
            LOGGER.error(TemplateNLSMessage.template_import_template_failed, ev);
            Map<String, Object> result = com.google.common.collect.Maps.newHashMap();
            result.put("status", 0);
            result.put("msg", TemplateNLSMessage.template_import_template_failed);
            return result;
        }
    }

    @CefMethod
    public void setCurrentImportTemplateNull() {
        templateService.setCurrentImportTemplateNull();
    }

    @CefMethod
    public Map<String, Object> checkTemplate() {
        return templateService.checkTemplate();
    }

    @CefMethod
    public int getNetStatus() {
        // Network state is reported to the page as 1 when NetUtils says the network is available,
        // otherwise as 0.
        return NetUtils.getNetStatus() ? 1 : 0;
    }

    @CefMethod
    public void openHistoryDialog(@CefParam("templateId") String templateId) {
        CefDialog dialog = openAddTemplateDialog.get();
        if (dialog != null) {
            return;
        }
        // The history dialog is 800 by 600, owned by the main window, and given the template id as
        // a page parameter, like the edit dialog.
        dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, Rect.of(800, 600),
            TemplateNLSMessage.template_version_history, 
            "http://platform/plugin/com.prirarix.pctool.plugins.device/web/template/component/template-history.vue", this,
            Maps.newHashMap("templateId", templateId));
        openAddTemplateDialog.set(dialog);
        dialog.addWindowDestroyEventHandler(event -> openAddTemplateDialog.set(null));
    }

}
