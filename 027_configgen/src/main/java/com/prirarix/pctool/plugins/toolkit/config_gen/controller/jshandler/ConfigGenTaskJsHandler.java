/*
 * Connects the config-generation web pages to Java: methods marked @CefMethod are called from
 * those pages, check their input, show native file dialogs and in-page messages, and pass the real
 * work to ConfigGenTaskService. exec opens the main dialog with this singleton as its binder, and
 * child dialogs for creating, copying, importing, editing and viewing tasks open over it with
 * their own empty binders. The static taskUidRef holds the most recent task uid, and the close
 * handlers of the create, copy and import dialogs read it to delete that task's temporary files.
 * Several methods check that the task's variable directory and its <taskUid>.bson file exist
 * before they read or use the data.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.controller.jshandler;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.annotation.CreatableSingleton;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTask;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.TaskTypeEnum;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.VariableExcelTypeEnum;
import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;
import com.prirarix.pctool.plugins.toolkit.config_gen.misc.ConfigGenConstants;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.PageWrapper;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.bo.VariableDataBo;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigDataTmpDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTaskCreateDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTaskRecordDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.OnlineEditDataDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTaskEchoVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTaskRecordVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTaskVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.VariableDataVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.service.ConfigGenTaskRecordService;
import com.prirarix.pctool.plugins.toolkit.config_gen.service.ConfigGenTaskService;
import com.prirarix.pctool.plugins.toolkit.config_gen.service.ConfigGenTemplateService;
import com.prirarix.pctool.plugins.toolkit.config_gen.utils.ConfigGenPathUtil;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.ToolkitService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.beetl.sql.core.engine.PageQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigGen任务相关业务
 *
 */
@SuppressWarnings("unused")
@CreatableSingleton
public class ConfigGenTaskJsHandler extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle, CefJavaController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigGenTaskJsHandler.class);

    // 配置生成主页面
    private static final String PAGE = "https://platform/plugin/com.prirarix.pctool.plugins.toolkit.config_gen/web/config_gen/index.vue";

    //  新建任务页面
    private static final String ADD_TASK_PAGE = "https://platform/plugin/com.prirarix.pctool.plugins.toolkit.config_gen/web/config_gen/component/add_task.vue";

    // 在线编辑页面
    private static final String ONLINE_EDIT_VARIABLE_PAGE = "https://platform/plugin/com.prirarix.pctool.plugins.toolkit.config_gen/web/config_gen/component/online_edit_variable.vue";

    // 查看配置模板页面
    private static final String VIEW_CONFIG_PAGE = "https://platform/plugin/com.prirarix.pctool.plugins.toolkit.config_gen/web/config_gen/component/view_config.vue";

    // 变量数据支持的文件格式
    private static final String[] EXCEL_TYPE = {"*.xls", "*.csv", "*.xlsx"};

    private static final String TASK_UID = "taskUid";

    /**
     * Shown as a warning whenever a task's variable directory or its .bson file is missing.
     */
    private static final String NONE_UPLOAD_VARIABLE_FILE_ERROR = ConfigGenNLSMessage.config_gen_no_variable_data_uploaded;

    /**
     * Message for the BusinessException thrown when task parameters are blank or fail validation.
     */
    private static final String GENERAL_TASK_ERROR = ConfigGenNLSMessage.config_gen_invalid_task_parameters;

    // bson 文件名的后缀
    private static final String SUFFIX_BSON = ".bson";

    // 记录新建任务时生成的任务uid,窗口关闭时用于清理任务生成的文件数据
    private static final AtomicReference<String> taskUidRef = new AtomicReference<>();

    @Inject
    private ToolkitService toolkitService;

    @Inject
    private ConfigGenTaskService configGenTaskService;

    @Inject
    private ConfigGenTemplateService configGenTemplateService;

    @Inject
    private ConfigGenTaskRecordService configGenTaskRecordService;

    /**
     * Runs once after injection, so toolkitService and configGenTaskRecordService are already set
     * when it registers and schedules work.
     */
    @PostConstruct
    public void register() {
        // 1. 注册工具插件
        this.toolkitService.register(this);

        // 2. 有网络时,延迟一分钟上传本地任务记录到服务端
        if (NetUtils.getNetStatus()) {
            // Network status is checked only here, at startup; the upload runs once on a scheduler
            // thread one minute later, and if the network was down at that point nothing is
            // scheduled.
            ThreadUtils.schedule(() -> this.configGenTaskRecordService.uploadRecordToServer(), 1, TimeUnit.MINUTES);
        }
    }


    /**
     * Lets the toolkit framework send tool launches to this handler; the match ignores case, so
     * "CONFIG_GEN_TOOL" is accepted too.
     */
    @Override
    public boolean useful(String toolId) {
        return toolId.equalsIgnoreCase("config_gen_tool");
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        // Users who are not logged in or are guests only get a warning alert, and no window opens.
        if (UserUtils.get() == null || UserUtils.isGuest()) {
            CefDialogUtils.showInnerAlert(ConfigGenNLSMessage.config_gen_prompt, ConfigGenNLSMessage.config_gen_not_logged_in, "warning");
            return;
        }

        // The main dialog is the window bound to this handler, so a second launch brings the
        // existing dialog to the front instead of opening a copy.
        var dialog = (CefDialog) this.getCurrentWindow();
        if (dialog != null && !dialog.isClosed()) {
            dialog.activeWindow();
        } else {
            // Opens with no parent window and with this handler as binder; from then on
            // getCurrentWindow() returns this dialog, and later methods use it as the parent and
            // as the target of refresh events.
            CefDialogUtils.openDialog(null,
                    false,
                    Rect.of(1232, 700),
                    ConfigGenNLSMessage.config_gen_config_file_batch_generator,
                    PAGE,
                    this,
                    CefDialogUtils.PARAM_DEF_WIN_BTN);

            // 打开窗口后,在另开一个线程拉取云端的模板数据到本地
            ThreadUtils.run(() -> {
                // The template sync runs on a separate thread so opening the dialog does not wait
                // for it; a failure is only logged and the user is not told.
                try {
                    this.configGenTemplateService.syncServerTemplateToLocal();
                } catch (Exception e) {
                    LOGGER.error(ConfigGenNLSMessage.config_gen_exception_syncing_cloud_template_data, e);
                }
            });
        }
    }

    /**
     * 打开新建任务窗口
     */
    @CefMethod
    public void openCreateDialog() {
        // Each child dialog gets a new binder, so this handler stays bound to the main window.
        var binder = new CreateTaskDialogBinder();
        var openedDialog = CefDialogUtils.openDialog(this.getCurrentWindow(),
                true,
                Rect.of(1232, 700),
                ConfigGenNLSMessage.config_gen_new_config_batch_task,
                ADD_TASK_PAGE,
                binder,
                CefDialogUtils.PARAM_DEF_WIN_BTN);

        // The handler reads taskUidRef when the window closes, not when it opens, so it cleans
        // whichever uid was stored last; for a new task that is the uid set later by
        // uploadVariableFile.
        openedDialog.addWindowCloseEventHandler(e -> {
            if (CharSequenceUtil.isNotBlank(taskUidRef.get())) {
                // 清理任务生成的文件数据
                configGenTaskService.cleanTempDirOrFile(taskUidRef.get());
            }
        });
    }

    /**
     * 复制任务
     * @param sourceTaskId 被复制的任务id
     */
    @CefMethod
    public void copyTask(@CefParam("taskId") String sourceTaskId) {
        // 创建新任务时生成job uid
        String taskUid = DateUtil.format(DateUtil.date(), DatePattern.PURE_DATETIME_FORMAT);
        // The uid is stored before the copy is made, so the close handler can clean up under this
        // uid even if the dialog closes without saving; the uid is the current time as 14 digits
        // (yyyyMMddHHmmss).
        taskUidRef.set(taskUid);

        // 复制任务信息
        ConfigGenTaskEchoVo configGenTaskEchoVo = configGenTaskService.copyTaskById(sourceTaskId, taskUid);

        // The dialog gets the copied task as a JSON string because extParam only holds strings;
        // the page fills the form from it and uses the given uid.
        var binder = new CreateTaskDialogBinder();
        Map<String, String> extParam = new HashMap<>();
        extParam.put("configGenTaskEchoVo", JSONUtil.toJsonStr(configGenTaskEchoVo));
        extParam.put("taskUid", taskUid);
        // PARAM_DEF_WIN_BTN is added last, so any key it shares with the entries above overrides
        // them.
        extParam.putAll(CefDialogUtils.PARAM_DEF_WIN_BTN);
        var openedDialog = CefDialogUtils.openDialog(this.getCurrentWindow(),
                true,
                Rect.of(1232, 700),
                ConfigGenNLSMessage.config_gen_copy_config_batch_task,
                ADD_TASK_PAGE,
                binder,
                extParam);

        // This close handler also reads the shared reference at close time, so it acts on the
        // latest stored uid, which may belong to a later dialog.
        openedDialog.addWindowCloseEventHandler(e -> {
            if (CharSequenceUtil.isNotBlank(taskUidRef.get())) {
                // 窗口关闭时,清理任务生成的文件数据
                configGenTaskService.cleanTempDirOrFile(taskUidRef.get());
            }
        });
    }

    /**
     * 导出变量数据模板
     *
     * @param type 导出的模板类型(分行/并列)
     * @param command 任务配置模板命令
     */
    @CefMethod
    public void downloadVariableTemplate(@CefParam.BrowserId long browserId, @CefParam("type") String type, @CefParam("command") String command) {
        // The window is looked up from the calling browser so that messages appear in the page
        // that asked, which may be a child dialog.
        var window = CefWindow.getByBrowserId(browserId);

        // Only the ROWS and COLS layouts are accepted, compared ignoring case, so "rows" and
        // "Cols" pass while null or any other value shows an error.
        if (type == null || (!type.equalsIgnoreCase(VariableExcelTypeEnum.ROWS.name()) && !type.equalsIgnoreCase(VariableExcelTypeEnum.COLS.name()))) {
            CefDialogUtils.showInnerMessage(window, ConfigGenNLSMessage.config_gen_invalid_downloaded_variable_template_type, "error");
            return;
        }

        // isBlankIfStr is true for null and for a string of only whitespace.
        if (StrUtil.isBlankIfStr(command)) {
            CefDialogUtils.showInnerMessage(window, ConfigGenNLSMessage.config_gen_empty_config_template_command, "error");
            return;
        }

        // The default name has a millisecond suffix, for example
        // variable_template_1700000000000.xlsx, so repeated downloads do not suggest the same
        // name; a null result means the user cancelled.
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(EXCEL_TYPE, "EXCEL");
        File saveFile = FileDialogUtils.openSaveDialog("variable_template_" + System.currentTimeMillis() + ".xlsx", ConfigGenNLSMessage.config_gen_download_template, typeMap, window);
        if (null == saveFile) {
            return;
        }

       // After the service writes the template, the folder opens with the new file selected.
       configGenTaskService.downloadVariableTemplate(type, command, saveFile);
       RuntimeUtils.openDirAndSelect(saveFile);
    }

    /**
     * Passes the command straight to the service and returns its map to the page; no blank check
     * is done here.
     */
    @CefMethod
    public Map<String, Object> previewTemplate(@CefParam("command")String command) {
        return configGenTaskService.previewTemplate(command);
    }

    /**
     * config_gen首页上的任务记录
     * @return 生成配置的任务记录
     */
    @CefMethod
    public List<ConfigGenTaskVo> taskList() {
        // Returns the service's task list as is, for the home page.
        return this.configGenTaskService.taskList();
    }

    /**
     * 根据任务id查询任务对应的输出记录
     * @param taskId 任务id
     * @return 指定任务id下的输出任务记录
     */
    @CefMethod
    public List<ConfigGenTaskRecordVo> taskRecordList(String taskId) {
        // Returns the output records the service finds for the given task id.
        return this.configGenTaskService.taskRecordList(taskId);
    }

    /**
     * 删除任务
     * @param taskId 任务id
     */
    @CefMethod
    public void deleteTask(String taskId) {
        // Deletion is done entirely by the service; no event is sent, so the page refreshes
        // itself.
        this.configGenTaskService.deleteTask(taskId);
    }

    /**
     * 删除对应的输出记录
     * @param recordId 记录id
     */
    @CefMethod
    public void deleteTaskRecord(String recordId) {
        // The service may return the affected task; when it does, the main window gets a
        // refreshTask event carrying it, and null sends nothing.
        ConfigGenTaskVo configGenTaskVo = configGenTaskService.deleteTaskRecord(recordId);
        // 删除记录后若返回了任务信息,通知前端刷新该任务
        if (configGenTaskVo != null) {
            JfxCefUtils.dispatchEvent(this.getCurrentWindow(), new CustomEvent("configGen", "refreshTask", configGenTaskVo));
        }
    }

    /**
     * 用户手动上传excel/csv文件
     * @param browserId cef浏览器id
     */
    @CefMethod
    public void uploadVariableFile(@CefParam.BrowserId long browserId, @CefParam("taskUid") String taskUid) {
        // 记录任务uid,窗口关闭时用于清理任务生成的文件数据
        taskUidRef.set(taskUid);

        // The filter is keyed by "*", with all three spreadsheet patterns (xls, csv, xlsx) as its
        // list.
        Map<String, List<String>> extTypeMap = Maps.newHashMap();
        extTypeMap.put("*", Lists.newArrayList(EXCEL_TYPE));
        // The uid was stored before this dialog, so it stays recorded even if the user cancels
        // here.
        var file = FileDialogUtils.openFileDialog("", ConfigGenNLSMessage.config_gen_upload_variable_data, extTypeMap, this.getCurrentWindow());
        if (file == null) {
            return;
        }

        // On success the page gets a message and an uploadSuccess event with the bare file name;
        // on IOException or BusinessException the reason is added to the error text, and other
        // exceptions are passed on to the caller.
        try {
            configGenTaskService.uploadVariableFile(taskUid, file);
            CefDialogUtils.showInnerMessage(CefWindow.getByBrowserId(browserId), ConfigGenNLSMessage.config_gen_upload_success, "success");
            JfxCefUtils.dispatchEvent(browserId, new CustomEvent("configGen", "uploadSuccess", FileUtil.getName(file)));
        } catch (IOException | BusinessException e) {
            LOGGER.error(ConfigGenNLSMessage.config_gen_exception_uploading_variable_file, e);
            CefDialogUtils.showInnerMessage(CefWindow.getByBrowserId(browserId), ConfigGenNLSMessage.config_gen_exception_uploading_variable_file_reason + e.getMessage(), "error");
        }
    }

    /**
     * 打开在线编辑弹窗
     *
     * @param taskUid 任务uid
     */
    @CefMethod
    public void openOnlineEditDialog(@CefParam.BrowserId long browserId, @CefParam(TASK_UID) String taskUid, @CefParam("taskName") String taskName, @CefParam("customerName") String customerName) {
        // The dialog opens only when both the variable directory and <taskUid>.bson exist;
        // otherwise a warning is shown in the calling page.
        var window = CefWindow.getByBrowserId(browserId);
        Path variableDirPath = ConfigGenPathUtil.getVariableDirPath(taskUid, false);
        File existVariableDir = variableDirPath.toFile();
        if (!existVariableDir.exists()) {
            CefDialogUtils.showInnerMessage(window, NONE_UPLOAD_VARIABLE_FILE_ERROR, "warning");
            return;
        }

        // 判断变量数据文件是否存在
        File file = new File(existVariableDir, taskUid + SUFFIX_BSON);
        if (!file.exists()) {
            CefDialogUtils.showInnerMessage(window, NONE_UPLOAD_VARIABLE_FILE_ERROR, "warning");
            return;
        }

        // The subtitle joins the task name and uid with "-" between the localized labels; for name
        // "A" and uid "123" the middle reads "A-123".
        var binder = new OnlineEditDialogBinder();
        Map<String, String> extParam = new HashMap<>();
        extParam.put(TASK_UID, taskUid);
        extParam.put("subTitle", ConfigGenNLSMessage.config_gen_task_name + taskName + "-" + taskUid + ConfigGenNLSMessage.config_gen_customer_name + customerName);
        extParam.putAll(CefDialogUtils.PARAM_DEF_WIN_BTN);
        CefDialogUtils.openDialog(this.getCurrentWindow(),
                true,
                Rect.of(1232, 700),
                ConfigGenNLSMessage.config_gen_edit_variable_template,
                ONLINE_EDIT_VARIABLE_PAGE,
                binder,
                extParam);

    }

    /**
     * Returns null in three cases: the directory is missing, the .bson file is missing, or reading
     * it throws IOException (which is only logged); otherwise the stored object is copied property
     * by property into the returned VO.
     */
    @CefMethod
    public VariableDataVo getVariableData(@CefParam.BrowserId long browserId, @CefParam(TASK_UID) String taskUid) {
        var window = CefWindow.getByBrowserId(browserId);
        Path variableDirPath = ConfigGenPathUtil.getVariableDirPath(taskUid, false);
        File existVariableDir = variableDirPath.toFile();
        if (!existVariableDir.exists()) {
            CefDialogUtils.showInnerMessage(window, NONE_UPLOAD_VARIABLE_FILE_ERROR, "warning");
            return null;
        }

        // 判断变量数据文件是否存在
        File file = new File(existVariableDir, taskUid + SUFFIX_BSON);
        if (!file.exists()) {
            CefDialogUtils.showInnerMessage(window, NONE_UPLOAD_VARIABLE_FILE_ERROR, "warning");
            return null;
        }

        try {
            VariableDataBo variableDataBo = BsonUtils.readFormBsonFile(file, VariableDataBo.class);
            return BeanUtil.copyProperties(variableDataBo, VariableDataVo.class);
        } catch (IOException e) {
            LOGGER.error(ConfigGenNLSMessage.config_gen_exception_getting_variable_data, e);
        }

        return null;
    }

    /**
     * 分页获取变量数据
     * @param taskUid 任务 Uid
     * @param pageNo 页码 （必填）
     * @param pageSize 页大小 （必填）
     * @return 分页后的变量数据，无数据时返回 null
     */
    @CefMethod()
    public VariableDataVo getVariableDataPage(
            @CefParam.BrowserId long browserId,
            @CefParam(TASK_UID) String taskUid,
            @CefParam("pageSize") int pageSize,
            @CefParam("pageNo") int pageNo) {
        // Does the same existence checks as getVariableData, then returns just one page of cell
        // rows plus the sheet layout type.
        CefWindow window = CefWindow.getByBrowserId(browserId);
        Path variableDirPath = ConfigGenPathUtil.getVariableDirPath(taskUid, false);
        File existVariableDir = variableDirPath.toFile();

        // 判断变量数据目录是否存在
        if (!existVariableDir.exists()) {
            CefDialogUtils.showInnerMessage(window, NONE_UPLOAD_VARIABLE_FILE_ERROR, "warning");
            return null;
        }

        // 判断变量数据文件是否存在
        File file = new File(existVariableDir, taskUid + SUFFIX_BSON);
        if (!file.exists()) {
            CefDialogUtils.showInnerMessage(window, NONE_UPLOAD_VARIABLE_FILE_ERROR, "warning");
            return null;
        }

        // A missing object or an empty cell list returns null with no message, so the page cannot
        // tell this apart from a read error.
        try {
            VariableDataBo variableDataBo = BsonUtils.readFormBsonFile(file, VariableDataBo.class);
            if (variableDataBo == null || CollUtil.isEmpty(variableDataBo.getCellDataList())) {
                return null;
            }

            // 前端页码从1开始,分页时转换为从0开始
            List<VariableDataBo.CellData> cellDataList = variableDataBo.getCellDataList();
            // Example: pageNo 2, pageSize 10 and 25 cells give page index 1, so cells 10 to 19 are
            // returned.
            List<VariableDataBo.CellData> recordList = ListUtil.page(pageNo - 1, pageSize, cellDataList);

            // 构建 PageWrapper
            PageWrapper<VariableDataBo.CellData> pageWrapper = new PageWrapper<>(pageNo - 1, pageSize, cellDataList.size());
            pageWrapper.setRecords(recordList);

            // 返回构建后的 VariableDataVo
            return VariableDataVo.builder()
                    .variableExcelType(variableDataBo.getVariableExcelType())
                    .cellDataPage(pageWrapper)
                    .build();
        } catch (IOException e) {
            LOGGER.error(ConfigGenNLSMessage.config_gen_exception_getting_variable_data, e);
        }
        return null;
    }


    /**
     * 生成配置结果预览
     *
     * @param taskUid     任务Uid
     * @param commandTmpl 配置模板命令
     * @param pageNo      分页 页码
     * @param pageSize 分页 页大小
     */
    @CefMethod
    public PageQuery<ConfigDataTmpDto> createVariableConfigPreview(
            @CefParam.BrowserId long browserId,
            @CefParam("taskUid") String taskUid,
            @CefParam("command") String commandTmpl,
            @CefParam("pageNo") long pageNo,
            @CefParam("pageSize") long pageSize,
            @CefParam("regenerate") Boolean regenerate) {

        // Blank uid or command is rejected by throwing, not by a message, so the error goes back
        // through the call.
        if (StrUtil.isBlankIfStr(taskUid) || StrUtil.isBlankIfStr(commandTmpl)) {
            throw new BusinessException(GENERAL_TASK_ERROR);
        }

        // IOException from the service is wrapped in a BusinessException; regenerate is passed on
        // as it is and may be null.
        try {
            return configGenTaskService.createVariableConfigPreview(browserId, taskUid, commandTmpl, pageNo, pageSize, regenerate);
        } catch (IOException e) {
            throw new BusinessException(ConfigGenNLSMessage.config_gen_exception_generating_config_preview, e);
        }
    }

    /**
     * 生成配置文件/点击确定时,将配置任务信息存入到本地数据库中
     *
     * @param configGenTaskCreateDtoStr 任务创建参数的JSON字符串
     */
    @CefMethod
    public void createVariableConfigResult(
            @CefParam.BrowserId long browserId,
            @CefParam("configGenTaskCreateDto") String configGenTaskCreateDtoStr) {
        // Messages go to the calling dialog, while the refresh event below goes to the main window
        // bound to this handler.
        CefWindow cefWindow = CefWindow.getByBrowserId(browserId);

        // Empty input is rejected before JSON parsing.
        if (StrUtil.isBlankIfStr(configGenTaskCreateDtoStr)) {
            throw new BusinessException(GENERAL_TASK_ERROR);
        }

        // 验证变量数据是否已经上传
        ConfigGenTaskCreateDto configGenTaskCreateDto = JSONUtil.toBean(configGenTaskCreateDtoStr, ConfigGenTaskCreateDto.class);

        // The request is rejected when parsing gives null or when validate() returns true.
        if (configGenTaskCreateDto == null || configGenTaskCreateDto.validate()) {
            throw new BusinessException(GENERAL_TASK_ERROR);
        }

        // The uid comes from the parsed DTO; if its variable directory or <taskUid>.bson is
        // missing, only a warning is shown and nothing is saved.
        Path variableDirPath = ConfigGenPathUtil.getVariableDirPath(configGenTaskCreateDto.getTaskUid(), false);
        File existVariableDir = variableDirPath.toFile();
        if (!existVariableDir.exists()) {
            CefDialogUtils.showInnerMessage(cefWindow, NONE_UPLOAD_VARIABLE_FILE_ERROR, "warning");
            return;
        }

        // 判断变量数据文件是否存在
        File file = new File(existVariableDir, configGenTaskCreateDto.getTaskUid() + SUFFIX_BSON);
        if (!file.exists()) {
            CefDialogUtils.showInnerMessage(cefWindow, NONE_UPLOAD_VARIABLE_FILE_ERROR, "warning");
            return;
        }

        // The success message and the refreshTaskData event are sent only after the service
        // returns normally; an IOException becomes a BusinessException and neither is sent.
        try {
            configGenTaskService.createVariableConfigResult(configGenTaskCreateDto);
            CefDialogUtils.showInnerMessage(cefWindow, ConfigGenNLSMessage.config_gen_config_generation_success, "success");

            // 刷新任务/记录列表
            JfxCefUtils.dispatchEvent(this.getCurrentWindow(), new CustomEvent("configGen", "refreshTaskData", null));
        } catch (IOException e) {
            throw new BusinessException(ConfigGenNLSMessage.config_gen_exception_generating_config_file_fail, e);
        }
    }

    /**
     * 获取任务配置模板中的所有参数
     * @param taskId 任务id
     * @return 任务参数
     */
    @CefMethod
    public List<String> getVariableParams(String taskId) {
        // Returns the parameter names the service extracts from the task's template.
        return configGenTaskService.getVariableParams(taskId);
    }

    /**
     * 获取配置模板
     * @param taskId 任务id
     * @return 指定任务id的配置模板
     */
    @CefMethod
    public String getTaskConfigTemplate(String taskId) {
        // Returns the stored template text for the task.
        return configGenTaskService.getTaskConfigTemplate(taskId);
    }

    /**
     * 导出配置模板中的所有参数
     * @param taskId 任务 id
     * @param exportType 导出类型
     * @return 操作结果，成功则返回成功消息，否则返回错误原因
     */
    @CefMethod
    public String exportTaskVariable(@CefParam("taskId") String taskId, @CefParam("exportType")String exportType) {
        // xlsx 文件类型
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.xlsx"}, "XLSX");
        // exportType "data" picks the data label, and any other value, including null, picks the
        // template label; the label and a 14-digit timestamp fill the file-name format.
        String name = "data".equals(exportType) ? ConfigGenNLSMessage.config_gen_data : ConfigGenNLSMessage.config_gen_template;
        String filename = CharSequenceUtil.format(ConfigGenNLSMessage.config_gen_config_batch_variable_format, name,
                DateUtil.format(new Date(), DatePattern.PURE_DATETIME_FORMAT));
        var file = FileDialogUtils.openSaveDialog(filename,
                ConfigGenConstants.EXPORT_TIPS,
                typeMap,
                this.getCurrentWindow());

        // Cancelling the save dialog returns the cancel message instead of a result from the
        // service.
        if (file == null) {
            return ConfigGenNLSMessage.config_gen_cancel_export;
        }

        // 查出 taskName
        ConfigGenTask task = configGenTaskService.getTaskById(taskId);
        // The uid is the part of the task name after its last "-": "report-12345" gives "12345",
        // and a name with no "-" gives the whole name, since lastIndexOf returns -1 and +1 makes
        // 0.
        String taskUid = CharSequenceUtil.subSuf(task.getTaskName(), task.getTaskName().lastIndexOf("-") + 1);
        // 查出 data 数据
        VariableDataVo variableData = getVariableData(-1, taskUid);
        return configGenTaskService.exportTaskVariable(file, exportType, variableData);
    }

    /**
     * 导出配置模板
     * @param taskId 任务 id
     * @return 整型结果, 1:导出成功, 0:取消导出, -1:导出失败
     */
    @CefMethod
    public Integer exportTaskConfigTemplate(String taskId) {
        // txt 文件类型
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.txt"}, "TXT");

        // The default name is the template format filled with a 14-digit timestamp.
        String filename = CharSequenceUtil.format(ConfigGenNLSMessage.config_gen_config_template_format, DateUtil.format(new Date(), DatePattern.PURE_DATETIME_FORMAT));
        var file = FileDialogUtils.openSaveDialog(filename,
                ConfigGenConstants.EXPORT_TIPS,
                typeMap,
                this.getCurrentWindow());

        // Cancel returns 0; otherwise the service's boolean becomes 1 for true and -1 for false.
        if (file == null) {
            return 0;
        }

        return configGenTaskService.exportTaskConfigTemplate(file, taskId) ? 1 : -1;
    }

    /**
     * 导出选中任务的配置
     * @param ids 选中任务 ids
     * @return 提示信息
     */
    @CefMethod
    public String exportTaskConfig(@CefParam("ids") List<String> ids) {
        // zip 文件类型
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.zip"} , "ZIP");

        // The ids are used only after the user picks a target; the service writes all selected
        // tasks into that zip and returns the message shown to the user.
        String filename = CharSequenceUtil.format(ConfigGenNLSMessage.config_gen_config_batch_format, DateUtil.format(new Date(), DatePattern.PURE_DATETIME_FORMAT));
        var file = FileDialogUtils.openSaveDialog(filename,
                ConfigGenConstants.EXPORT_TIPS,
                typeMap,
                this.getCurrentWindow());

        if (file == null) {
            return ConfigGenNLSMessage.config_gen_cancel_export;
        }

        // 以文件方式导出选中的任务数据
        return configGenTaskService.exportTaskConfig(file, ids);

    }

    /**
     * 导出任务
     * @param id 任务id
     * @return 整型结果, 1:导出成功, 0:取消导出, -1:导出失败
     */
    @CefMethod
    public Integer exportTask(String id) {
        // 查询任务信息
        ConfigGenTask genTask = configGenTaskService.getTaskById(id);

        // zip 文件类型
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.zip"} , "ZIP");

        // The suggested zip name is the task's own name.
        String filename = CharSequenceUtil.format("{}.zip", genTask.getTaskName());
        var file = FileDialogUtils.openSaveDialog(filename,
                ConfigGenConstants.EXPORT_TIPS,
                typeMap,
                this.getCurrentWindow());

        if (file == null) {
            return 0;
        }

        // The uid is taken from the task name in the same way as in exportTaskVariable, and its
        // variable data, which may be null, goes into the export.
        String taskUid = CharSequenceUtil.subSuf(genTask.getTaskName(), genTask.getTaskName().lastIndexOf("-") + 1);
        // 查出 data 数据
        VariableDataVo variableData = getVariableData(-1, taskUid);

        // 以文件方式导出任务数据
        if (Boolean.FALSE.equals(configGenTaskService.exportTask(file, genTask, variableData))) {
            return -1;
        }
        return 1;
    }

    /**
     * Imports a task from a zip and opens the create dialog filled with the imported values,
     * marked as an IMPORT task.
     */
    @CefMethod
    public void importTask() {
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.zip"}, ConfigGenNLSMessage.config_gen_file_to_import);

        // Cancelling the file chooser returns at once; no uid is made and taskUidRef is left as it
        // was.
        var file = FileDialogUtils.openFileDialog("", ConfigGenNLSMessage.config_gen_select_import_file, typeMap, this.getCurrentWindow());
        if (file == null) {
            return;
        }

        // 用于生成 job uid
        String taskUid = DateUtil.format(new Date(), DatePattern.PURE_DATETIME_FORMAT);

        var binder = new CreateTaskDialogBinder();
        Map<String, String> extParam = new HashMap<>();
        // 返回回显数据
        ConfigGenTaskEchoVo configGenTaskEchoVo = configGenTaskService.importTask(file, taskUid);
        extParam.put("configGenTaskEchoVo", JSONUtil.toJsonStr(configGenTaskEchoVo));
        extParam.put("taskUid", taskUid);
        extParam.put("taskType", TaskTypeEnum.IMPORT.name());
        extParam.putAll(CefDialogUtils.PARAM_DEF_WIN_BTN);
        var openedDialog = CefDialogUtils.openDialog(this.getCurrentWindow(),
                true,
                Rect.of(1232, 700),
                ConfigGenNLSMessage.config_gen_import_config_batch_task,
                ADD_TASK_PAGE,
                binder,
                extParam);

        // The uid is stored only after the dialog has opened and the import has returned; if
        // importTask throws, taskUidRef is not changed.
        taskUidRef.set(taskUid);

        // Reads the shared reference when the window closes, so it cleans the latest stored uid.
        openedDialog.addWindowCloseEventHandler(e -> {
            if (CharSequenceUtil.isNotBlank(taskUidRef.get())) {
                // 窗口关闭时,清理任务生成的文件数据
                configGenTaskService.cleanTempDirOrFile(taskUidRef.get());
            }
        });
    }

    /**
     * Saves the selected output records to one file whose type and suggested name follow the given
     * fileName; for "out.cfg" the filter is "*.cfg" labeled "CFG".
     */
    @CefMethod
    public String exportRecordConfig(@CefParam("ids") List<String> ids, @CefParam("fileName") String fileName ){
        // 获取配置文件后缀名
        String extName = FileUtil.extName(fileName);
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*." + extName} , extName.toUpperCase());
        var file = FileDialogUtils.openSaveDialog(fileName,
                ConfigGenConstants.EXPORT_TIPS,
                typeMap,
                this.getCurrentWindow());
        // On cancel the cancel message is returned and the service is not called.
        if (file == null) {
            return ConfigGenNLSMessage.config_gen_cancel_export;
        }
        // 以文件方式导出选中的记录数据
        return configGenTaskService.exportRecordConfig(file, ids);
    }

    /**
     * Opens a read-only view of generated data, passing the title and the raw detail string to the
     * page.
     */
    @CefMethod
    public void openViewConfigDialog(@CefParam("title")String title, @CefParam("detailData") String detailData) {
        Map<String, String> map = MapUtil.builder("title", title)
                .put("detailData", detailData)
                .build();
        var binder = new ViewConfigDialogBinder();
        CefDialog cefDialog = CefDialogUtils.openDialog(this.getCurrentWindow(), true, Rect.of(1232, 700), title, VIEW_CONFIG_PAGE, binder, map);
        // The binder is given the opened dialog directly, so its getCurrentWindow() points at this
        // view window.
        binder.setCurrentWindow(cefDialog);
    }

    /**
     * 更新在线编辑变量文件
     * @param updateOnlineData 在线编辑数据的JSON字符串
     */
    @CefMethod
    public void updateOnlineEdit(@CefParam.BrowserId long browserId, @CefParam("updateOnlineData") String updateOnlineData) {
        // The JSON is parsed first; a null result or a blank uid shows an error in the calling
        // page and stops there.
        OnlineEditDataDto editDataDto = JSONUtil.toBean(updateOnlineData, OnlineEditDataDto.class);
        var cefWindow = CefWindow.getByBrowserId(browserId);
        if (Objects.isNull(editDataDto)) {
            CefDialogUtils.showInnerMessage(cefWindow, ConfigGenNLSMessage.config_gen_no_data_modified, "error");
            return;
        }

        if (StrUtil.isBlankIfStr(editDataDto.getTaskUid())) {
            CefDialogUtils.showInnerMessage(cefWindow, ConfigGenNLSMessage.config_gen_invalid_request_parameters, "error");
            return;
        }

        // The service also gets the calling window; an IOException from it becomes a
        // BusinessException.
        try {
            configGenTaskService.updateOnlineEdit(cefWindow, editDataDto);
        } catch (IOException e) {
            throw new BusinessException(ConfigGenNLSMessage.config_gen_online_edit_exception, e);
        }
    }

    /**
     * 查询任务记录对应的生成文件信息
     * @param recordId 记录id
     * @return 配置生成的文件信息对应的Json字符串
     */
    @CefMethod
    public String getTaskRecordConfig(String recordId) {
        // Returns the JSON string the service builds for the record's generated files.
        return this.configGenTaskService.getTaskRecordConfig(recordId);
    }

    /**
     * 更新任务记录
     * @param recordDto 参数
     * @return 错误消息
     */
    @CefMethod
    public String updateRecode(ConfigGenTaskRecordDto recordDto) {
        // A blank result means success: the record list is refreshed and a success message is
        // shown in the main window. Any other text is returned as the error message, with no event
        // sent.
        var res = this.configGenTaskService.updateRecode(recordDto);
        if (CharSequenceUtil.isBlank(res)) {
            // 刷新任务记录列表
            JfxCefUtils.dispatchEvent(this.getCurrentWindow(), new CustomEvent("configGen", "refreshRecordData"));

            CefDialogUtils.showInnerMessage(this.getCurrentWindow(), ConfigGenNLSMessage.config_gen_modify_success, "success");
        }

        return res;
    }

    /**
     * 新建任务窗口参数绑定
     */
    static class CreateTaskDialogBinder extends DefaultCefWindowBinder<CefWindow> {

    }

    /**
     * 在线编辑窗口参数绑定
     */
    static class OnlineEditDialogBinder extends DefaultCefWindowBinder<CefWindow> {

    }

    /**
     * 查看配置参数绑定
     */
    static class ViewConfigDialogBinder extends DefaultCefWindowBinder<CefWindow> {

    }
}
