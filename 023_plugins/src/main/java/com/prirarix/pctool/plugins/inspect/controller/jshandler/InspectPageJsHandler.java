/*
 * Connects the inspection web page to the backend, and the page calls the @CefMethod methods here
 * by name. After injection, doPreTask starts a background cleanup, a daily expired-account job and
 * report-upload polling, and preDestroy cancels the daily job. List and count methods read rows
 * from the package and task-result DAOs, then overlay live state from TaskDispatcher's in-memory
 * bundles for packages it still holds. The log, config and compress actions first require the
 * package's tasks directory. Each then opens an existing non-empty folder or runs a generating
 * task or dialog. Shared state guards repeats: currentLogUploadTask allows one package-wide upload
 * at a time, compressFileMap keeps one compress dialog per package, and the static isRun flag
 * allows one compression at a time.
 */
package com.prirarix.pctool.plugins.inspect.controller.jshandler;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.extension.inspect.base.BaseTask;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeatureResult;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.common.util.InspectPathUtilsExt;
import com.prirarix.pctool.plugins.inspect.controller.binder.LogCompressBinder;
import com.prirarix.pctool.plugins.inspect.dao.TaskPackageHistoryDao;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.domain.TaskBundle;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistory;
import com.prirarix.pctool.plugins.inspect.entity.TaskPackageHistoryQueryCondition;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.misc.TaskDispatcher;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskInfoDTO;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskPackageHistoryDTO;
import com.prirarix.pctool.plugins.inspect.pojo.bo.TaskResultDTO;
import com.prirarix.pctool.plugins.inspect.pojo.bo.topo.EtherTaskDto;
import com.prirarix.pctool.plugins.inspect.service.DeviceConfigService;
import com.prirarix.pctool.plugins.inspect.service.InspectService;
import com.prirarix.pctool.plugins.inspect.service.LogService;
import com.prirarix.pctool.plugins.inspect.service.ReportUploadService;
import com.prirarix.pctool.plugins.inspect.service.TaskPackageHistoryService;
import com.prirarix.pctool.plugins.inspect.service.TopoService;
import com.prirarix.pctool.plugins.inspect.task.ConfigBuildTask;
import com.prirarix.pctool.plugins.inspect.task.LogBuildTask;
import com.prirarix.pctool.plugins.inspect.task.LogUploadTask;
import com.prirarix.pctool.plugins.inspect.task.SingleLogUploadTask;
import com.prirarix.pctool.plugins.device.inspect.util.PageBean;
import com.prirarix.pctool.plugins.template.service.CbgUserIdService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.engine.PageQuery;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class InspectPageJsHandler implements CefJavaController {

    private static final Logger LOGGER = LoggerFactory.getLogger(InspectPageJsHandler.class);

    /**
     * Package types shown on the list page. Both listPackages and queryBatchFilterListPackages
     * pass this array to the service, so histories of other types never reach the page.
     */
    private static final TaskPackageType[] SHOWN_PACKAGES = new TaskPackageType[]{TaskPackageType.DEVICE,
            TaskPackageType.FILE, TaskPackageType.SCHEDULED, TaskPackageType.SERIAL};

    /**
     * 日志压缩组件URL
     */
    public static final String COMPRESS_FILE = "http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/inspect/component/compress-file.vue";

    @Inject
    private InspectService inspectService;

    @Inject
    private StatisticsService statisticsService;

    @Inject
    private TaskResultDao taskResultDao;

    @Inject
    private TaskPackageHistoryDao packageHistoryDao;

    @Inject
    private TaskPackageHistoryService packageHistoryService;

    @Inject
    private LogService logService;

    @Inject
    private DeviceConfigService deviceConfigService;

    @Inject
    private ReportUploadService reportUploadService;

    @Inject
    private CbgUserIdService cbgUserIdService;

    @Inject
    private TopoService topoService;

    /**
     * Id that ThreadUtils.schedule returns in doPreTask. preDestroy hands it back to
     * ThreadUtils.unscheduled, and it stays null until doPreTask has run.
     */
    private String expiredDBDeviceAccountTaskId;

    /**
     * 日志上传的当前任务
     */
    private final AtomicReference<LogUploadTask> currentLogUploadTask = new AtomicReference<>();

    private final Map<String, CefDialog> topoDialogMap = new ConcurrentHashMap<>();

    /**
     * Open compress dialogs keyed by package id. compressLogDir adds the entry and the dialog's
     * destroy handler removes it, so a repeat click while the window is open brings that window to
     * the front instead of opening a second one.
     */
    private final Map<String, CefDialog> compressFileMap = new ConcurrentHashMap<>();

    /**
     * 压缩任务开启限制
     */
    public static Boolean isRun;

    /**
     * Runs once after injection. The startup cleanup is handed to ThreadUtils.run as a lambda,
     * while the cron registration and pollingUploadReport are called directly in this method.
     */
    @PostConstruct
    public void doPreTask() {
        //重载数据库存储的定时及周期任务
        ThreadUtils.run(() -> {
            // The three steps share one try block and run in this order. If clearing canceled
            // packages throws, the reload of timed packages and the account cleanup are skipped
            // for this start, and the exception is only logged.
            try {
                packageHistoryService.clearCanceledPackage();
                inspectService.reloadTimingPackage();
                inspectService.clearExpiredDBDeviceAccount();
            } catch (Exception e) {
                LOGGER.error("doPreTask", e);
            }
        });
        // Quartz-style cron with seconds first: it fires at 00:00:00 every day. It repeats the
        // expired-account cleanup that also ran once at startup, and the returned id is kept for
        // preDestroy.
        expiredDBDeviceAccountTaskId = ThreadUtils.schedule("0 0 0 1/1 * ? *",
                () -> inspectService.clearExpiredDBDeviceAccount());
        //开启报告上传轮询任务
        reportUploadService.pollingUploadReport();
    }

    @PreDestroy
    public void preDestroy() {
        // Cancels the daily job registered in doPreTask, using the id stored there.
        ThreadUtils.unscheduled(expiredDBDeviceAccountTaskId);
    }

    /**
     * Returns one package as a DTO, or null when no history row has that id. The row is wrapped in
     * a one-element list so it goes through the same live-state overlay and upload-flag query as
     * the paged lists.
     */
    @CefMethod
    public TaskPackageHistoryDTO getPackage(String id) {
        TaskPackageHistory packageHistory = packageHistoryDao.getById(id);
        if (packageHistory == null) {
            return null;
        }
        // The dispatcher's bundle map supplies live state and progress when the package is still
        // loaded in memory.
        List<TaskPackageHistoryDTO> historyDTOS = Collections.singletonList(this.taskPackageHistoryToDto(packageHistory,
                TaskDispatcher.INSTANCE.getBundlesMap()));
        this.setUploadedForTaskPackageHistoryDTO(historyDTOS);
        return historyDTOS.get(0);
    }

    @CefMethod
    public Boolean updatePackageName(@CefParam("taskPackageId") String taskPackageId,
                                  @CefParam("taskPackageName") String taskPackageName) {
        return packageHistoryService.updateByPackageName(taskPackageId, taskPackageName);
    }

    /**
     * Builds one query condition from the page's paging, sort and search inputs, limited to
     * SHOWN_PACKAGES, and fetches that page from the service. Each row is then converted against
     * the dispatcher map, and all rows get their upload flag from a single extra query.
     */
    @CefMethod
    public synchronized PageBean<TaskPackageHistoryDTO> listPackages(@CefParam("pageNumber") long pageNumber,
                                                                     @CefParam("pageSize") long pageSize,
                                                                     @CefParam("prop") String prop,
                                                                     @CefParam("order") String order,
                                                                     @CefParam("searchKey") String searchKey) {
        final TaskPackageHistoryQueryCondition condition = new TaskPackageHistoryQueryCondition(
                SHOWN_PACKAGES, pageNumber, pageSize, prop, order, searchKey);

        PageQuery<TaskPackageHistory> taskPackageHistoryPage = packageHistoryService.pageAllWithLoginUser(condition);
        List<TaskPackageHistory> histories = taskPackageHistoryPage.getList();
        Map<String, TaskBundle> packagesMap = TaskDispatcher.INSTANCE.getBundlesMap();

        List<TaskPackageHistoryDTO> historyDTOS = histories
                .stream()
                .map(history -> taskPackageHistoryToDto(history, packagesMap))
                .collect(Collectors.toList());
        setUploadedForTaskPackageHistoryDTO(historyDTOS);
        // The total is the service's total row count across all pages, not the size of this page's
        // list.
        return new PageBean<>(pageNumber,
                pageSize,
                taskPackageHistoryPage.getTotalRow(),
                historyDTOS);
    }

    /**
     * Filters in two steps. First the task-result DAO returns ids of packages for filterField and
     * params. Then histories are paged, limited to those ids and SHOWN_PACKAGES. Conversion and
     * upload marking then work as in listPackages.
     */
    @CefMethod
    public synchronized PageBean<TaskPackageHistoryDTO> queryBatchFilterListPackages(@CefParam("pageNumber") long pageNumber,
                                                                                     @CefParam("pageSize") long pageSize,
                                                                                     @CefParam("filterField") String filterField,
                                                                                     @CefParam("params") List<String> params,
                                                                                     @CefParam("searchKey") String searchKey) {
        List<String> taskPackageIds = taskResultDao.listTaskPackageId(filterField, params);
        // When no package id comes back, it returns an empty page with total 0 and never runs the
        // paging query. This also keeps an empty id list out of that query.
        if (CollUtil.isEmpty(taskPackageIds)) {
            return new PageBean<>(pageNumber, pageSize, 0L, Collections.emptyList());
        }
        PageQuery<TaskPackageHistory> taskPackageHistoryPage = packageHistoryService.pageAllWithPackageIds(SHOWN_PACKAGES,
                pageNumber, pageSize, taskPackageIds, searchKey);
        List<TaskPackageHistory> taskPackageHistories = taskPackageHistoryPage.getList();
        Map<String, TaskBundle> packagesMap = TaskDispatcher.INSTANCE.getBundlesMap();

        List<TaskPackageHistoryDTO> historyDTOS = taskPackageHistories
                .stream()
                .map(history -> taskPackageHistoryToDto(history, packagesMap))
                .collect(Collectors.toList());
        setUploadedForTaskPackageHistoryDTO(historyDTOS);
        return new PageBean<>(pageNumber,
                pageSize,
                taskPackageHistoryPage.getTotalRow(),
                historyDTOS);
    }

    /**
     * Opens the viewer for one task's collected log. A missing result, or one whose end state is
     * anything other than COMPLETED, only shows an error message.
     */
    @CefMethod
    public void openLogViewer(String id) {
        TaskResult result = taskResultDao.getById(id);

        if (result == null || BaseTask.State.COMPLETED != result.getTaskEndState()) {

            CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_log_incomplete,
                    "error");
            return;
        }

        UserDto user = UserUtils.get();
        // The workspace path is relative to the process working directory and built from the
        // logged-in user's id. Example: user u1, package p1, task t1 gives
        // workspace/u1/task-package/p1/tasks/t1/collect.bin.
        Path workspace = Paths.get("workspace", user.getUserId(), "task-package", result.getTaskPackageId());
        String taskFolder = Paths.get(workspace.toString(), "tasks", result.getTaskId()).toString();
        final Path xLogFile = Paths.get(taskFolder, "collect.bin");

        // The viewer is only created once the binary log file exists, so a completed task with no
        // collected log gets the not-found message instead of an empty viewer.
        if (!Files.exists(xLogFile)) {
            CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_log_not_found,
                    "error");
            return;
        }

        // A fresh viewer handler is made for each call. Its current window is cast to CefDialog,
        // so the window opened by openLogViewerWithTaskResult has to be a CefDialog or the cast
        // throws ClassCastException.
        InspectLogViewerJsHandler handler = new InspectLogViewerJsHandler();
        handler.openLogViewerWithTaskResult(result);

        CefDialog dialog = (CefDialog) handler.getCurrentWindow();
        //调用开始日志加载
        dialog.getEngine().getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            // The file is loaded only when the page's load worker reaches SUCCEEDED, so the
            // autoLoadLog event goes to a page that has finished loading. Other state changes are
            // ignored. The listener is never removed, so any later successful reload of the same
            // dialog loads the file again.
            if (newState == Worker.State.SUCCEEDED) {
                boolean success = handler.loadLog(xLogFile.toFile());
                if (success) {
                    JfxCefUtils.dispatchEvent(dialog, new CustomEvent("dialog", "autoLoadLog"));
                } else {
                    CefDialogUtils.showInnerMessage(dialog, InspectNLSMessage.inspect_log_open_failed,
                            "error");
                }
            }
        });
    }

    /**
     * Returns six counters in a fixed order: total, completed, aborted, canceled, active and
     * log-collected. A blank package id returns all zeros without touching the dispatcher or the
     * database.
     */
    @CefMethod
    public int[] countTasks(@CefParam("packageId") String packageId) {
        int[] counts = new int[]{0, 0, 0, 0, 0, 0};
        if (StringUtils.isBlank(packageId)) {
            return counts;
        }

        // Rows in the database are the source when the dispatcher has no bundle or the bundle was
        // restarted. Missing keys count as 0, and the collected count copies the completed count.
        // Example: {total=10, COMPLETED=7, ABORTED=2} gives [10,7,2,0,0,7].
        TaskBundle bundle = TaskDispatcher.INSTANCE.getBundle(packageId);
        // 巡检重启后，旧任务计数从数据库查
        if (bundle == null || bundle.isRestart()) {
            Map<String, Integer> map = taskResultDao.countTasks(packageId);
            // 总任务数
            counts[0] = ObjectUtil.defaultIfNull(map.get("total"), 0);
            // 已完成数
            counts[1] = ObjectUtil.defaultIfNull(map.get(BaseTask.State.COMPLETED.toString()), 0);
            // 已失败数
            counts[2] = ObjectUtil.defaultIfNull(map.get(BaseTask.State.ABORTED.toString()), 0);
            // 已取消数
            counts[3] = ObjectUtil.defaultIfNull(map.get(BaseTask.State.CANCELED.toString()), 0);
            // 巡检中数
            counts[4] = ObjectUtil.defaultIfNull(map.get(BaseTask.State.ACTIVE.toString()), 0);
            // 日志已收集数 （收集完成的应该也是已完成的）
            counts[5] = counts[1];
            return counts;
        }


        // On the live path, total is the number of task objects in the bundle, not the sum of the
        // four states read below. So tasks in any other state count only in total. Example: 5
        // tasks with {COMPLETED=3, ACTIVE=1} gives [5,3,0,0,1,collected]. Null task lists or state
        // maps are treated as empty.
        List<BaseTask<?, TaskInfoDTO>> tasks = ObjectUtil.defaultIfNull(bundle.getTasks(), Collections.emptyList());
        Map<BaseTask.State, Integer> collect = ObjectUtil.defaultIfNull(bundle.getTaskStates(), Collections.emptyMap());
        // 总任务数
        counts[0] = tasks.size();
        // 已完成数
        counts[1] = collect.getOrDefault(BaseTask.State.COMPLETED, 0);
        // 已失败数
        counts[2] = collect.getOrDefault(BaseTask.State.ABORTED, 0);
        // 已取消数
        counts[3] = collect.getOrDefault(BaseTask.State.CANCELED, 0);
        // 巡检中数
        counts[4] = collect.getOrDefault(BaseTask.State.ACTIVE, 0);
        // 日志已收集数 （收集完成的应该也是已完成的）
        counts[5] = bundle.getCollectCompletedCount();
        return counts;
    }

    /**
     * Pages task results for a package, ordered by the mapped sort property. A statistics event is
     * recorded on every call, including one with a blank package id, which returns an empty page
     * with total 0.
     */
    @CefMethod
    public PageBean<TaskResult> listTasks(@CefParam("packageId") String packageId,
                                          @CefParam("taskEndState") String taskEndState,
                                          @CefParam("searchContent") String searchContent,
                                          @CefParam("pageNumber") long pageNumber,
                                          @CefParam("pageSize") long pageSize,
                                          @CefParam("prop") String prop,
                                          @CefParam("order") String order) {
        statisticsService.func("pctool/com.prirarix.pctool.inspect/task-list/task-detail",
                InspectNLSMessage.inspect_view_inspection_task_details);

        if (StringUtils.isBlank(packageId)) {
            return new PageBean<>(pageNumber, pageSize, 0L, new ArrayList<>());
        }

        PageQuery<TaskResult> taskResultPage = taskResultDao
                .pageTaskResult(packageId, taskEndState, searchContent, pageNumber, pageSize,
                        convertOrderProp(prop), order);

        // 是否已有活动任务
        boolean anyMatch = taskResultPage.getList().stream().anyMatch(it -> BaseTask.State.ACTIVE == it.getTaskEndState());
        if (!anyMatch) {
            return new PageBean<>(pageNumber, pageSize, taskResultPage.getTotalRow(), taskResultPage.getList());
        }

        // The stored rows are returned unchanged when the dispatcher has no bundle for the package
        // or the bundle holds no tasks.
        TaskBundle pkg = TaskDispatcher.INSTANCE.getBundle(packageId);
        if (pkg == null || CollectionUtils.isEmpty(pkg.getTasks())) {
            return new PageBean<>(pageNumber, pageSize, taskResultPage.getTotalRow(), taskResultPage.getList());
        }
        List<BaseTask<?, TaskInfoDTO>> tasks = pkg.getTasks();

        // Each row scans the whole task list for a matching task id, so the cost is page size
        // times task count. A matched row takes the live task's state and progress. Unmatched rows
        // keep their stored values but are still returned as TaskResultDTO.
        List<TaskResult> dtos = taskResultPage.getList().stream().map(it -> {
            TaskResultDTO dto = new TaskResultDTO();
            BeanUtilsExt.copyProperties(dto, it);
            // 是否巡检中
            Optional<BaseTask<?, TaskInfoDTO>> first =
                    tasks.stream().filter(tk -> Objects.equals(tk.getId(), it.getTaskId())).findFirst();
            if (first.isPresent()) {
                BaseTask<?, TaskInfoDTO> task = first.get();
                dto.setTaskEndState(task.getState());
                dto.setProgress(task.getProgress());
            }
            return dto;
        }).collect(Collectors.toList());

        return new PageBean<>(pageNumber, pageSize, taskResultPage.getTotalRow(), dtos);
    }

    /**
     * Copies the stored history into a DTO. When the map has a bundle under the same id, the
     * bundle's state, progress, end time and aborted count replace the stored ones and
     * elapsedSeconds is set to 0. A restarted bundle also fills the restart begin time and the
     * seconds already elapsed.
     */
    private TaskPackageHistoryDTO taskPackageHistoryToDto(TaskPackageHistory history,
                                                          Map<String, TaskBundle> packagesMap) {
        // A null map is treated as empty, so each row then keeps only its stored values.
        packagesMap = ObjectUtil.defaultIfNull(packagesMap, Collections.emptyMap());
        TaskPackageHistoryDTO dto =
                new TaskPackageHistoryDTO();
        TaskBundle taskBundle = packagesMap.get(history.getId());
        if (taskBundle == null) {
            BeanUtilsExt.copyProperties(dto, history);
            return dto;
        }

        BeanUtilsExt.copyProperties(dto, history);
        dto.setState(taskBundle.getState());
        dto.setProgress(taskBundle.getProgress());
        dto.setElapsedSeconds(0L);
        dto.setEndTime(taskBundle.getEndTime());
        dto.setAbortedTaskCount(taskBundle.getAbortedTaskCount());
        if (taskBundle.isRestart()) {
            dto.setRestartBeginTime(taskBundle.getBeginTime());
            dto.setRestartElapsedSeconds(taskBundle.getAlreadyElapsedSeconds());
        }
        return dto;
    }

    /**
     * Sets every DTO's uploaded flag from one grouped query. Per package, it counts result rows
     * that are not CANCELED or ABORTED and still have upload_state 0. A package with no such rows
     * gets 1, otherwise 0. Example: rows COMPLETED/0, COMPLETED/1 and ABORTED/0 count 1, giving 0;
     * only COMPLETED/1 rows produce no group, giving 1.
     */
    private void setUploadedForTaskPackageHistoryDTO(List<TaskPackageHistoryDTO> historyDTOS) {
        // Returning early on an empty list keeps the IN clause below from being built with no ids.
        if (CollectionUtils.isEmpty(historyDTOS)) {
            return;
        }
        List<String> ids = historyDTOS.stream()
                .map(TaskPackageHistory::getId).collect(Collectors.toList());
        // Package ids enter through the BeetlSQL #join(ids)# placeholder, bound from the "ids" map
        // below. The two state names are enum constants concatenated into the text.
        String sql = "SELECT task_package_id AS id, " +
                "COUNT(1) AS uploaded " +
                "FROM inspect_task_result " +
                "WHERE task_package_id IN (#join(ids)#) " +
                "AND task_end_state NOT IN ('" + BaseTask.State.CANCELED + "', '" + BaseTask.State.ABORTED + "') " +
                "AND upload_state = 0 " +
                "GROUP BY task_package_id";
        // Each result row maps into a TaskPackageHistoryDTO, taking the package id from the "id"
        // alias and the count from "uploaded". The merge function keeps the first value if an id
        // repeats.
        Map<String, Integer> result = taskResultDao
                .getSQLManager()
                .execute(sql,
                        TaskPackageHistoryDTO.class,
                        Collections.singletonMap("ids", ids))
                .stream()
                .collect(Collectors
                        .toMap(TaskPackageHistory::getId, TaskPackageHistoryDTO::getUploaded, (a, b) -> a));
        for (TaskPackageHistoryDTO dto : historyDTOS) {
            Integer uploaded = result.get(dto.getId());
            dto.setUploaded(uploaded == null || uploaded == 0 ? 1 : 0);
        }
    }

    /**
     * Maps a sort column name from the page to a TaskResult getter for LambdaQuery ordering.
     * "logUploadState" is the one page name that differs from its getter and maps to
     * getUploadState. The result, possibly null, goes straight to pageTaskResult.
     */
    private LambdaQuery.Property<TaskResult, ?> convertOrderProp(String prop) {
        LambdaQuery.Property<TaskResult, ?> property = null;
        // Unknown or missing names leave the property null.
        if (prop == null) {
            return property;
        }
        switch (prop) {
            case "deviceName":
                property = TaskResult::getDeviceName;
                break;
            case "taskEndState":
                property = TaskResult::getTaskEndState;
                break;
            case "deviceType":
                property = TaskResult::getDeviceType;
                break;
            case "deviceModel":
                property = TaskResult::getDeviceModel;
                break;
            case "deviceIp":
                property = TaskResult::getDeviceIp;
                break;
            case "deviceRegion":
                property = TaskResult::getDeviceRegion;
                break;
            case "ruleResultScore":
                property = TaskResult::getRuleResultScore;
                break;
            case "serialNumber":
                property = TaskResult::getSerialNumber;
                break;
            case "logUploadState":
                property = TaskResult::getUploadState;
                break;
            default:
                break;
        }
        return property;
    }

    /**
     * Uploads the log of a single task result behind a progress dialog. An unknown id shows an
     * error. Any upload_state other than 0 counts as already uploaded, so nothing starts. This
     * path does not touch currentLogUploadTask, so it is not blocked by a running package upload.
     */
    @CefMethod
    public void singleTaskUploadLog(String taskResultId) {
        TaskResult taskResult = taskResultDao.getById(taskResultId);
        if (Objects.isNull(taskResult)) {
            CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_current_task_id_not_found,
                    "error");
            return;
        }
        if (taskResult.getUploadState() != 0) {
            CefDialogUtils.showInnerMessage(InspectNLSMessage.inspect_task_log_already_uploaded,
                    "info");
            return;
        }
        SingleLogUploadTask task = new SingleLogUploadTask(taskResult.getId());
        CefProgressDialog<Void> dialog = CefProgressDialog
                .of(true, InspectNLSMessage.inspect_log_upload, task, new CefProgressDialog.CefProgressButton[0]);

        // Closing the window cancels the task if it is still running, so the upload does not keep
        // going after its dialog is gone.
        dialog.addWindowCloseEventHandler(event -> {
            if (task.isRunning()) {
                task.cancel();
            }
        });

        dialog.open(-1, null);
    }

    /**
     * 巡检项菜单，收集日志
     *
     * @param packageId
     */
    @CefMethod
    public void uploadLogs(String packageId) {
        // When the tasks directory is missing, runBeforeValidate has already shown a warning, and
        // no upload or statistics event follows.
        if (!this.runBeforeValidate(packageId)) {
            return;
        }
        this.uploadLog(packageId);
    }

    /**
     * Uploads the logs of a whole package. It records a statistics event and then starts only if
     * currentLogUploadTask is empty. The reference holds the running task until the dialog's
     * completion callback clears it.
     */
    public void uploadLog(String packageId) {
        statisticsService.func("pctool/com.prirarix.pctool.inspect/task-list/upload-log",
                InspectNLSMessage.inspect_upload_log_list);

        LogUploadTask uploadTask = currentLogUploadTask.get();
        // A non-null reference means an earlier package upload is still tracked. The call then
        // returns without any message, even when it is for a different package.
        if (uploadTask != null) {
            return;
        }

        LogUploadTask task = new LogUploadTask(packageId, null);
        currentLogUploadTask.set(task);
        CefProgressDialog<Void> dialog = CefProgressDialog
                .of(true, InspectNLSMessage.inspect_log_upload, task, new CefProgressDialog.CefProgressButton[0]);

        dialog.addWindowCloseEventHandler(event -> {
            if (task.isRunning()) {
                task.cancel();
            }
        });

        // Until this callback sets the reference back to null, every later uploadLog call, for any
        // package, returns early.
        dialog.open(-1, tk -> {
            currentLogUploadTask.set(null);
        });
    }

    /**
     * Requires <task packages dir>/<packageId>/tasks to exist, otherwise it shows a warning alert
     * and returns false. Only existence is checked, so an empty tasks directory passes.
     * uploadLogs, openLogDir, compressLogDir and openConfigDir all call this first.
     */
    public boolean runBeforeValidate(String packageId) {
        File packageDir = new File(InspectPathUtilsExt.getTaskPackagesDir(), packageId);
        File tasksDir = new File(packageDir, "tasks");
        if (!tasksDir.exists()) {
            CefDialogUtils.showInnerAlert(
                    InspectNLSMessage.inspect_error,
                    InspectNLSMessage.inspect_task_file_missing,
                    "warning");
            return false;
        }
        return true;
    }

    @CefMethod
    public List<CmdFeatureResult> getRuleResult(@CefParam("packageId") String packageId, @CefParam("taskId") String taskId) {
        // Delegates to the static InspectService.getRuleResult, so the injected inspectService
        // instance is not involved.
        return InspectService.getRuleResult(packageId, taskId);
    }

    /**
     * For each id, any running bundle is canceled first, then the history row is deleted. Only
     * when a row was actually deleted are its task results, its whole directory under the task
     * packages dir and an audit event removed or recorded. An id with no row is canceled and
     * otherwise skipped.
     */
    @CefMethod
    public void deletePackages(List<String> packageIds) {
        for (String id : packageIds) {
            this.cancelPackage(id);
            int res = packageHistoryDao.deleteById(id);
            if (res > 0) {
                taskResultDao.deleteByPackageId(id);
                // 删除报告文件，删除全部对应巡检包名下的文件
                FileUtils.deleteQuietly(new File(InspectPathUtilsExt.getTaskPackagesDir(), id));
                // The count in the audit text is the size of the whole request list, not one per
                // package. Deleting 3 existing packages records three events that each say 3.
                String auditMsg = MessageFormat.format(
                        InspectNLSMessage.inspect_deleted_inspection_records,
                        packageIds.size());
                statisticsService.func("pctool/com.prirarix.pctool.inspect/delete-task", auditMsg);
            }
        }
    }

    /**
     * 取消正在执行的巡检
     *
     * @param packageId
     */
    @CefMethod
    public void cancelPackage(String packageId) {
        // Forwards to the dispatcher; deletePackages also calls this before deleting each row.
        TaskDispatcher.INSTANCE.cancelBundle(packageId);
    }

    /**
     * 查看日志
     *
     * @param packageId
     */
    @CefMethod
    public void openLogDir(String packageId) {
        // After the tasks-directory check, it opens the logs folder if that folder holds at least
        // one entry. Otherwise LogBuildTask runs in a progress dialog and its completion callback
        // opens the folder. The statistics event is recorded in both branches, but not when the
        // check fails.
        if (!this.runBeforeValidate(packageId)) {
            return;
        }
        File packageDir = new File(InspectPathUtilsExt.getTaskPackagesDir(), packageId);
        File logs = new File(packageDir, "logs");
        // 日志目录为空时，先生成日志再打开
        File[] listFiles = logs.listFiles();
        if (logs.exists() && listFiles != null && listFiles.length != 0) {
            RuntimeUtils.openDir(logs);
        } else {
            LogBuildTask logBuildTask = new LogBuildTask(packageId, logService, t -> {
                RuntimeUtils.openDir(logs);
            });

            CefProgressDialog<Void> dialog = CefProgressDialog
                    .of(true, InspectNLSMessage.inspect_log_generation, logBuildTask, new CefProgressDialog.CefProgressButton[0]);

            // Closing the progress window cancels a generation that is still running.
            dialog.addWindowCloseEventHandler(event -> {
                if (logBuildTask.isRunning()) {
                    logBuildTask.cancel();
                }
            });

            dialog.open(3000, null);
        }
        statisticsService.func("pctool/com.prirarix.pctool.inspect/task-list/check-log",
                InspectNLSMessage.inspect_view_log_in_health_inspection_list);
    }

    /**
     * 压缩日志
     *
     * @param packageId
     */
    @CefMethod
    public void compressLogDir(String packageId) {
        // Opens the compress folder when it already holds files. Otherwise it shows the
        // compression dialog, at most one per package, and at most one compression overall through
        // the static isRun flag. The statistics event is recorded on every path except an early
        // return.
        if (!this.runBeforeValidate(packageId)) {
            return;
        }
        File packageDir = new File(InspectPathUtilsExt.getTaskPackagesDir(), packageId);
        File logs = new File(packageDir, "compress");
        // 压缩目录为空时，打开压缩对话框
        File[] listFiles = logs.listFiles();
        if (logs.exists() && listFiles != null && listFiles.length != 0) {
            RuntimeUtils.openDir(logs);
        } else {
            // A dialog still registered for this package is brought to the front, and the method
            // returns before isRun is checked.
            CefDialog dialog = compressFileMap.get(packageId);
            if (dialog != null) {
                dialog.activeWindow();
                return;
            }

            // 开始压缩，关闭该按钮再次点击压缩功能
            if (Boolean.TRUE.equals(this.checkRun())) {
                return;
            }

            // The binder gets the package id, logService and the target compress folder, and
            // DIUtils.inject fills its injected members before it is passed to the dialog. Its
            // result is cast back to LogCompressBinder.
            LogCompressBinder binder = (LogCompressBinder) DIUtils.inject(new LogCompressBinder(packageId, logService, logs));
            dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(),
                    false,
                    Rect.of(932, 300),
                    InspectNLSMessage.inspect_generate_compressed_logs,
                    COMPRESS_FILE,
                    binder,
                    CefDialogUtils.PARAM_DEF_WIN_BTN);
            // The binder only learns its dialog after openDialog returns, because openDialog needs
            // the binder as an argument first.
            binder.setDialog(dialog);
            // Removing the entry on destroy lets the next click for this package open a new dialog
            // rather than reactivate a closed one.
            dialog.addWindowDestroyEventHandler(event -> compressFileMap.remove(packageId));
            compressFileMap.put(packageId, dialog);
        }
        statisticsService.func("pctool/com.prirarix.pctool.inspect/task-list/compress-log",
                InspectNLSMessage.inspect_compress_logs_in_health_inspection_list);
    }

    /**
     * 检查压缩任务是否已在运行，未运行时标记为运行中
     *
     * @return
     */
    public Boolean checkRun() {
        // 开始压缩，关闭该按钮再次点击压缩功能
        if (Boolean.TRUE.equals(isRun)) {
            // isRun starts as null, and Boolean.TRUE.equals treats null like false. So the first
            // call claims the flag without unboxing a null. A TRUE return means another
            // compression is marked running.
            CefDialogUtils.showInnerAlert(
                    InspectNLSMessage.inspect_prompt,
                    InspectNLSMessage.inspect_compression_task_running,
                    "error");
            return Boolean.TRUE;
        }else {
            // A FALSE return has already claimed the flag here, so callers must not set it again
            // before starting the compression.
            isRun = true;
        }
        return Boolean.FALSE;
    }

    @CefMethod
    public void openConfigDir(String packageId) {
        // Follows the same pattern as openLogDir for the configs folder: it opens the folder when
        // it is non-empty, otherwise it runs ConfigBuildTask with deviceConfigService and opens
        // the folder when that task completes. Its statistics event uses the check-config id with
        // the view-log message text.
        if (!this.runBeforeValidate(packageId)) {
            return;
        }
        File packageDir = new File(InspectPathUtilsExt.getTaskPackagesDir(), packageId);
        File logs = new File(packageDir, "configs");
        // 配置为空，打开生成进度
        File[] listFiles = logs.listFiles();
        if (logs.exists() && listFiles != null && listFiles.length != 0) {
            RuntimeUtils.openDir(logs);
        } else {
            ConfigBuildTask logBuildTask = new ConfigBuildTask(packageId, deviceConfigService, t -> {
                RuntimeUtils.openDir(logs);
            });

            CefProgressDialog<Void> dialog = CefProgressDialog
                    .of(true,
                            InspectNLSMessage.inspect_configuration_generation,
                            logBuildTask,
                            new CefProgressDialog.CefProgressButton[0]);

            dialog.addWindowCloseEventHandler(event -> {
                if (logBuildTask.isRunning()) {
                    logBuildTask.cancel();
                }
            });

            dialog.open(3000, null);
        }
        statisticsService.func("pctool/com.prirarix.pctool.inspect/task-list/check-config",
                InspectNLSMessage.inspect_view_log_in_health_inspection_list);
    }

    @CefMethod
    public void cancelTask(@CefParam("packageId") String packageId, @CefParam("taskId") String taskId) {
        // Forwards to the dispatcher with both ids; nothing is changed in the database here.
        TaskDispatcher.INSTANCE.cancelTask(packageId, taskId);
    }

    @CefMethod
    public void clickBuried() {
        String id = "pctool/com.prirarix.pctool.ui.workbench/bottom-menu/inspect-page";
        // Records a page-view statistic with a fixed id and a fixed label; no other state changes.
        statisticsService.pv(id, "健康巡检");
    }

    @CefMethod
    public void openCheckMap(String from) {
        String id = "pctool/com.prirarix.pctool.home/quick-entry/quality-map";
        // The caller's "from" value is formatted into the localized message, so the statistic
        // records where the quality map was opened from.
        statisticsService.pv(id, String.format(InspectNLSMessage.inspect_quality_check_map_opened_by_user, from));
    }

    @CefMethod
    public void backInspect() {
        String id = "pctool/com.prirarix.pctool.inspect/quality-map/go-back";
        statisticsService.pv(id, InspectNLSMessage.inspect_return_button_clicked_in_quality_check_map_page);
    }

    @CefMethod
    public void showResultDetail() {
        // Records only a function statistic; no data is returned.
        statisticsService
                .func("pctool/com.prirarix.pctool.inspect/task-list/task-detail/click-task",
                        InspectNLSMessage.inspect_task_detail_list_clicked);
    }

    @CefMethod
    public void refreshPackageProgress() {
        // Records only a function statistic; nothing here reloads package data or progress.
        statisticsService
                .func("pctool/com.prirarix.pctool.inspect/refresh",
                        InspectNLSMessage.inspect_refresh_button_clicked_in_health_inspection_page);
    }

    @CefMethod
    public void restartTask(@CefParam("taskId") String taskId, @CefParam("packageId") String bundleId) {
        // The page's "packageId" parameter is bound to bundleId and passed after the task id,
        // matching restartTask's argument order.
        inspectService.restartTask(taskId, bundleId);
    }

    @CefMethod
    public boolean checkLLDPReportExits(String packageId) {
        // Looks for the LLDP statistics workbook under <task packages dir>/<packageId>/reports.
        // The file name comes from the localized message, so the expected name follows the message
        // bundle in use.
        File taskPackagesDir = InspectPathUtilsExt.getTaskPackagesDir();
        Path report = Paths.get(taskPackagesDir.getPath(), packageId, "reports", InspectNLSMessage.inspect_switch_LLDP_info_statistics_xlsx);
        return Files.exists(report);
    }

    @CefMethod
    public synchronized void openTopoToolkit(String packageId) {
        statisticsService.func("pctool/com.prirarix.pctool.inspect/open-topo",
                InspectNLSMessage.inspect_view_topology_in_health_inspection_page);
        // Loads LLDP data from the package report and wraps it under "taskDto" as JSON. That JSON
        // is sent by name to the ether toolkit handler's showDetailTask through invokeQuery.
        try {
            EtherTaskDto etherTaskDto = topoService.loadLLDPDataFromReport4TaskDto(packageId);
            Map<String, Object> map = new HashMap<>();
            map.put("taskDto", etherTaskDto);
            JfxCefUtils.invokeQuery("com.prirarix.pctool.plugins.toolkit.ether.controller.jshandler.EtherTaskJsHandler#showDetailTask",
                    JSONUtil.toJsonStr(map));
        } finally {
            // The finally block clears topoService's device model id map even when loading or
            // invoking throws. Because the method is synchronized, two opens through this handler
            // cannot clear that map while the other is still using it.
            topoService.clearDeviceModelIdMap();
        }
    }

    @CefMethod
    public synchronized boolean isNeedFillProjectCode() {
        // Asks CbgUserIdService and logs the answer at info level before returning it. The call is
        // synchronized with the other synchronized methods on this handler.
        boolean needFillProjectCode = cbgUserIdService.isNeedFillProjectCode();
        LOGGER.info("is need fill project code:{}", needFillProjectCode);
        return needFillProjectCode;
    }
}
