/*
 * Drives the log-collection page, which has a history table of task packages and a detail table of
 * per-task results for the selected package. init builds both tables, fills the history from
 * persisted LOG_COLLECT records, and starts a 500 ms poller that copies in-memory TaskDispatcher
 * progress into matching rows. It also registers an event-bus subscriber whose handlers finalize,
 * persist and post-process packages as they end. New packages come from a device-choice dialog
 * followed by a command-input dialog, then logCollectService.addToTaskPackage, then
 * appendToHistoryTableView. Background work reaches the UI through Platform.runLater. preDestroy
 * unregisters the subscriber under the same key used to register it.
 */
package com.prirarix.pctool.logcollect.ui.controller;

import com.google.common.eventbus.Subscribe;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXProgressBar;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.TaskPackageHistoryService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.ui.controller.CommandEchoController;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogParam;
import com.prirarix.pctool.common.ui.component.dialog.DialogType;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.logcollect.domain.LogCollectTask;
import com.prirarix.pctool.logcollect.domain.TaskPackage;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.logcollect.event.TaskEndEvent;
import com.prirarix.pctool.logcollect.event.TaskPackageBeginEvent;
import com.prirarix.pctool.logcollect.event.TaskPackageEndEvent;
import com.prirarix.pctool.logcollect.misc.TaskDispatcher;
import com.prirarix.pctool.logcollect.misc.TaskResult;
import com.prirarix.pctool.logcollect.service.LogCollectService;
import com.prirarix.pctool.logcollect.util.EntityUtils;
import com.prirarix.pctool.logcollect.vo.TaskPackageHistoryVo;
import com.prirarix.pctool.logcollect.vo.TaskResultVo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.converter.NumberStringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves the page. Its state is shared by FX-thread handlers, the scheduled poller
 * and event-bus callbacks: the current selection, the history list property and the detail list
 * property.
 */
@Singleton
public class LogCollectMainController extends BaseFxController {

    private final static Logger LOGGER = LoggerFactory.getLogger(LogCollectMainController.class);

    // 输入的命令列表
    private String commandList;
    // 选择的设备列表
    private List<DeviceVo> deviceVoList;

    /**
     * Parent pane for every dialog opened through getBaseDialogParam, so those dialogs are
     * window-modal over this page.
     */
    @FXML
    private StackPane logCollectPane;
    /**
     * Kept in step with the row checkboxes by row clicks, per-cell checkbox actions, Ctrl+A and
     * deletions. It is ticked only when every row is checked.
     */
    @FXML
    private CheckBox checkBoxWithSelectAll;
    /**
     * Its items property is bound to historyListProperty in initHistoryTable, so getItems() here
     * returns that same observable list.
     */
    @FXML
    private volatile TableView<TaskPackageHistoryVo> historyTableView;
    @FXML
    private VBox newTaskPackageVBox;
    @FXML
    private VBox delTaskPackageVBox;
    @FXML
    private VBox refreshVBox;

    /**
     * Shared by the progress, device-choice, command-echo and view-command dialogs.
     * loader.getController() returns the controller of whichever FXML it loaded last, so it must
     * be read right after the matching dialog opens.
     */
    @Inject
    @LocalInstance
    private FXMLLoader loader;
    /**
     * Separate loader for the command-input dialog, which opens while the device-choice dialog
     * loaded by loader is still showing.
     */
    @Inject
    @LocalInstance
    private FXMLLoader commandLoader;
    @Inject
    private Stage primaryStage;
    @Inject
    private StatService statService;
    @Inject
    private StackPane contentPane;
    @Inject
    private UserService userService;
    @Inject
    private CustomerService customerService;
    @Inject
    private LogCollectService logCollectService;
    @Inject
    private TaskPackageHistoryService taskPackageHistoryService;


    /**
     * Created in initHistoryTable, so that method must run before initHistoryTableData clears and
     * fills it. Rows are added, removed and updated through this list.
     */
    private ListProperty<TaskPackageHistoryVo> historyListProperty;


    @FXML
    private TableView<TaskResultVo> taskDetailTableView;
    /**
     * The last clicked history row, or the first newly appended running package. It stays null
     * until then; taskPackageCurrentSelectItem substitutes an empty value so callers need no null
     * check.
     */
    private TaskPackageHistoryVo currentSelectTaskPackageHistoryVo;
    /**
     * Anonymous subscriber built in taskEventHandle. It is kept so preDestroy can unregister the
     * exact object that was registered.
     */
    private Object taskEventHandler = null;

    /**
     * Replaced on every initDetailTableData load and bound bidirectionally to the detail table's
     * items. The task-end handler searches it for the finished task.
     */
    private ListProperty<TaskResultVo> taskResultVoListProperty;


    /**
     * Customer chosen in the device-choice dialog. It is used in the package name and audit
     * messages of the following command step.
     */
    private String customerName;

    /**
     * Path segment inserted into every statistics id sent from this page.
     */
    private static final String STAT_PAGE = "log-collect/";


    /**
     * Order matters. initHistoryTable creates historyListProperty before initHistoryTableData
     * fills it, and both tables have their columns configured before the poller and event handlers
     * start updating them.
     */
    @Override
    public void init(URL location, ResourceBundle resources) {
        initHistoryTable();
        initHistoryTableData();
        initHistoryTableListener();

        initTaskDetailTable();
        initListener();
        refreshTaskTablePeriodically();
        // 任务包相关事件处理
        taskEventHandle();
    }

    /**
     * Converts every in-memory package to a row and drops those whose id is already in the table.
     * The remainder is inserted at the top. Example: the dispatcher holds A and B and the table
     * already has A, so only B is inserted at index 0 and becomes the current selection.
     */
    private void appendToHistoryTableView() {
        List<TaskPackageHistoryVo> runningList = toTaskPackageVo(TaskDispatcher.getInstance().getTaskPackages());
        // 过滤掉历史记录中已存在的
        Iterator<TaskPackageHistoryVo> iterator = runningList.iterator();
        while (iterator.hasNext()) {
            TaskPackageHistoryVo runningItem = iterator.next();
            // Linear scan of the table rows for each running package, matching by id.
            boolean exist = historyTableView.getItems().stream().filter(p -> p.getId().equals(runningItem.getId())).count() > 0;
            if (exist) {
                iterator.remove();
            }
        }
        // Inserting at index 0 keeps newly started packages above older history.
        historyListProperty.addAll(0, runningList);
        // With no new packages, the selection and the detail table are left unchanged.
        if (runningList.size() > 0) {
            //把设备详情表格赋值
            currentSelectTaskPackageHistoryVo = runningList.get(0);
            // Returns the value just assigned. Its state is PROGRESS, so initDetailTableData
            // builds the detail rows from in-memory task items without a background load.
            final TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
            initDetailTableData(taskPackageHistoryVo);
        }
    }

    /**
     * Installs a row factory whose primary click selects a package, loads its detail and toggles
     * its checkbox. quickAction then adds table-level mouse and key handlers.
     */
    private void initHistoryTableListener() {
        checkBoxWithSelectAll.setOnAction(event -> checkAllAction());
        historyTableView.setRowFactory(tv -> {
            TableRow<TaskPackageHistoryVo> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Clicks on empty filler rows below the data are ignored.
                if (!row.isEmpty()) {
                    if (event.getButton() == MouseButton.PRIMARY) {
                        final TaskPackageHistoryVo taskPackageHistoryVo = row.getItem();
                        //历史表格的单击事件,任务详情表格的响应事件
                        initDetailTableData(taskPackageHistoryVo);
                        //保存最后一个选中的对象
                        currentSelectTaskPackageHistoryVo = taskPackageHistoryVo;

                        // 同步点击的 Checkbox
                        taskPackageHistoryVo.setCheckBox(!taskPackageHistoryVo.isCheckBox());
                        // 处理全选 Checkbox 的逻辑
                        long count = historyTableView.getItems().stream().filter(p -> p.isCheckBox()).count();
                        if (count == historyTableView.getItems().size()) {
                            checkBoxWithSelectAll.setSelected(true);
                        } else {
                            checkBoxWithSelectAll.setSelected(false);
                        }
                    }
                }
            });
            return row;
        });
        quickAction();
    }

    private void refreshTaskTablePeriodically() {
        // First run after 200 ms, then every 500 ms on the ThreadUtils scheduler. The returned
        // future is not kept.
        ThreadUtils.scheduleAtFixedRate(() -> updateTableData(), 200, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * The whole body runs on the FX thread because it reads and changes table items. For each
     * in-memory package that already has a row, it refreshes that row and, if the package is the
     * selected one, pushes each task's state text and progress into the matching detail row.
     */
    private void updateTableData() {
        Platform.runLater(() -> {
            final List<TaskPackage> taskPackageList = TaskDispatcher.getInstance().getTaskPackages();
            final List<TaskPackageHistoryVo> runningList = toTaskPackageVo(taskPackageList);
            // Packages with no row yet are skipped; they appear only through
            // appendToHistoryTableView.
            for (int i = 0; i < runningList.size(); i++) {
                TaskPackageHistoryVo runnintitem = runningList.get(i);
                Optional<TaskPackageHistoryVo> optianl = historyTableView.getItems().stream().filter(p -> p.getId().equals(runnintitem.getId())).findFirst();
                if (optianl.isPresent()) {
                    final TaskPackageHistoryVo historyVo = optianl.get();
                    // 保留表格中记录的勾选状态和状态
                    runnintitem.setCheckBox(historyVo.isCheckBox());
                    runnintitem.setState(historyVo.getState());
                    BeanUtilsExt.copyProperties(historyVo, runnintitem);

                    // Only the selected package's tasks are mirrored into the detail table, since
                    // that table shows one package at a time.
                    if (currentSelectTaskPackageHistoryVo != null &&currentSelectTaskPackageHistoryVo.getId().equals(historyVo.getId())) {
                        final List<LogCollectTask> taskList = historyVo.getTaskItems();
                        for (int j = 0; j < taskList.size(); j++) {
                            final LogCollectTask task = taskList.get(j);
                            // Detail rows are matched to tasks by taskId. Tasks without a detail
                            // row are skipped.
                            Optional<TaskResultVo> taskOptional = taskDetailTableView.getItems().stream().filter(p -> p.getTaskId().equals(task.getTaskId())).findFirst();
                            if (taskOptional.isPresent()) {
                                final TaskResultVo taskResultVo = taskOptional.get();
                                taskResultVo.setTaskEndState(task.getState().getText());
                                taskResultVo.setProgress(task.getProgress());
                                taskDetailTableView.refresh();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps each in-memory package to a new row value. The state is always PROGRESS, whatever the
     * package reports, because these come from the dispatcher's running list.
     */
    private List<TaskPackageHistoryVo> toTaskPackageVo(List<TaskPackage> taskPackageList) {
        List<TaskPackageHistoryVo> taskPackageHistoryVoList = new ArrayList<>();
        taskPackageList.forEach(taskPackage -> {
            TaskPackageHistoryVo taskPackageHistoryVo = new TaskPackageHistoryVo();
            taskPackageHistoryVo.setId(taskPackage.getTaskPackageId());
            taskPackageHistoryVo.setTaskName(taskPackage.getTaskPackageName());
            taskPackageHistoryVo.setTaskCount(taskPackage.getTaskCount());
            taskPackageHistoryVo.setAbortedTaskCount(taskPackage.getAbortedTaskCount());
            taskPackageHistoryVo.setBeginTime(taskPackage.getBeginTime());
            taskPackageHistoryVo.setEndTime(taskPackage.getEndTime());
            taskPackageHistoryVo.setElapsedSeconds(taskPackage.getElapsedSeconds());
            // Converts a 0–100 percentage into the 0–1 fraction that progress bars use. Double
            // division turns 45 into 0.45 rather than integer 0.
            taskPackageHistoryVo.setProgress(Double.valueOf(taskPackage.getProgress()) / 100);
            taskPackageHistoryVo.setState(TaskPackageState.PROGRESS);
            taskPackageHistoryVo.setTaskItems(taskPackage.getTaskItems());
            taskPackageHistoryVoList.add(taskPackageHistoryVo);
        });
        return taskPackageHistoryVoList;
    }

    private void taskEventHandle() {
        taskEventHandler = new Object() {
            @Subscribe
            public void handleTaskPackageBeginEvent(TaskPackageBeginEvent event) {
                // Begin events only redraw both tables and log; new rows are added by
                // appendToHistoryTableView.
                LogCollectMainController.this.historyTableView.refresh();
                LogCollectMainController.this.taskDetailTableView.refresh();
                LOGGER.info("{}任务包开始事件", event.getTaskPackageId());
            }

            @Subscribe
            public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {
                // Runs on the posting thread before any UI work. It fixes the final state, starts
                // log processing for finished packages and persists the record. Only the table and
                // dialog changes below are deferred to the FX thread.
                final TaskPackage taskPackage = handleTaskPackageEnd(event.getTaskPackage());
                Platform.runLater(() -> {
                    // 更改任务包状态
                    Optional<TaskPackageHistoryVo> optional = historyListProperty.stream()
                            .filter(p -> p.getId().equals(taskPackage.getTaskPackageId()))
                            .findFirst();
                    if (optional.isPresent()) {
                        final TaskPackageHistoryVo historyVo = optional.get();
                        // Moving the row out of PROGRESS makes the state cell draw text and the
                        // checkbox cell enable. The state cell's change tracking then redraws the
                        // operate column too.
                        historyVo.setState(taskPackage.getState());
                    }
                    // 刷新
                    historyTableView.refresh();

                    // Reloads the detail for whatever package is selected, which may differ from
                    // the one that ended. If the selection is now finished, its results are loaded
                    // through logCollectService.showTaskDetail.
                    final TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
                    initDetailTableData(taskPackageHistoryVo);
                    PluginLoaderUtils.cleanup();
                    LOGGER.info("{}任务包结束事件", taskPackage.getTaskPackageId());
                    // 提示框提示
                    DialogUtils.open(getBaseDialogParam()
                            .setTextContent(new StringBuilder("日志采集任务包【")
                                    .append(taskPackage.getTaskPackageName())
                                    .append("】已完成！").toString()));
                });
            }

            @Subscribe
            public void handleTaskEndEvent(TaskEndEvent event) {
                // Never null, because taskPackageCurrentSelectItem substitutes an empty value when
                // nothing is selected.
                final TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
                // Only tasks of the currently selected package touch the detail table; other
                // task-end events are just logged.
                if (event.getTaskPackageId().equals(taskPackageHistoryVo.getId())) {
                    Platform.runLater(() -> {
                        Optional<TaskResultVo> optional = taskResultVoListProperty.stream()
                                .filter(p -> p.getTaskId().equals(event.getTaskId()))
                                .findFirst();
                        if (optional.isPresent()) {
                            final TaskResultVo taskResultVo = optional.get();
                            // Marks the finished task at 100% with its end state and abort reason.
                            // initDetailTableData then rebuilds the detail list from the package's
                            // task items.
                            taskResultVo.setTaskEndState(event.getTaskEndState().getText());
                            taskResultVo.setTaskAbortReason(event.getAbortReason());
                            taskResultVo.setProgress(100);
                        }
                        initDetailTableData(taskPackageHistoryVo);
                    });
                }
                LOGGER.info("{}->{}任务结束事件", event.getTaskPackageId(), event.getTaskId());
            }
        };
        EventBusUtils.register("com.prirarix.pctool.logcollect.taskEndEvent.handler", taskEventHandler);
    }

    //初始化详情表格信息
    private void initDetailTableData(TaskPackageHistoryVo taskPackageHistoryVo) {
        // StringUtils.isBlank is true for null, empty and whitespace ids, so a value without an id
        // loads nothing and keeps the current detail rows.
        if (StringUtils.isBlank(taskPackageHistoryVo.getId())) {
            return;
        }
        // 进行中的任务包，使用内存中的数据
        if (taskPackageHistoryVo.getState().equals(TaskPackageState.PROGRESS)) {
            final List<LogCollectTask> taskList = taskPackageHistoryVo.getTaskItems();
            final List<TaskResultVo> taskResultVoList = logCollectService.taskToTaskResultVo(taskList);
            // A new list property is created each time and bound bidirectionally to the table
            // items, so the table shows the newly built list.
            taskResultVoListProperty = new SimpleListProperty(FXCollections.observableArrayList(taskResultVoList));
            taskDetailTableView.itemsProperty().bindBidirectional(taskResultVoListProperty);
            TableUtils.autoResizeColumns(taskDetailTableView);
        } else {
            ThreadUtils.runWithCallBack(() -> {
                        // 加载历史任务包的任务结果
                        return logCollectService.showTaskDetail(taskPackageHistoryVo);
                    }
                    , result -> {
                        final List<TaskResultVo> taskResultVoList = (List<TaskResultVo>) result;
                        // A null result leaves the previous detail rows in place.
                        if (Objects.nonNull(taskResultVoList)) {
                            taskResultVoListProperty = new SimpleListProperty(FXCollections.observableArrayList(taskResultVoList));
                            taskDetailTableView.itemsProperty().bindBidirectional(taskResultVoListProperty);
                            TableUtils.autoResizeColumns(taskDetailTableView);
                        }
                    });
        }
    }

    /**
     * Decides the final state. CANCEL stays CANCEL and skips log processing. Otherwise it is
     * COMPLETED_WITH_DIRTY when any task aborted and COMPLETED when none did; for example, 5 tasks
     * with 1 aborted gives COMPLETED_WITH_DIRTY. The record is then saved or updated so the
     * history keeps that state, and the same object is returned to the caller.
     */
    private TaskPackage handleTaskPackageEnd(TaskPackage taskPackage) {
        if (taskPackage.getState().equals(TaskPackageState.CANCEL)) {
            taskPackage.setState(TaskPackageState.CANCEL);
        } else {
            if (taskPackage.getAbortedTaskCount() > 0) {
                taskPackage.setState(TaskPackageState.COMPLETED_WITH_DIRTY);
            } else {
                taskPackage.setState(TaskPackageState.COMPLETED);
            }
            // logsHandle defers its dialog to the FX thread itself, so it can be called from the
            // event-bus thread. No completion callback is needed here.
            logsHandle(taskPackage.getTaskPackageId(), null);
        }
        // 保存任务包结果数据
        final TaskPackageHistory history = EntityUtils.toEntiry(taskPackage);
        taskPackageHistoryService.saveOrUpdate(history);
        return taskPackage;
    }

    /**
     * Builds a JavaFX Task that creates packageDir/logs and passes each entry of packageDir/tasks
     * to logCollectService.logHandle, reporting title, message and progress. The task is started
     * only from the progress dialog's show callback, so its bound progress is visible from the
     * first step. On finish the dialog closes and the optional callback receives null.
     */
    public void logsHandle(String taskPackageId, ThreadUtils.CallbackWhenTaskFinished<Object> callbackWhenTaskFinished) {
        final File packageDir = logCollectService.getTaskPackageDir(taskPackageId);
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                File tasksDir = new File(packageDir + "/tasks");
                File logsFile = new File(packageDir + "/logs");
                logsFile.mkdirs();
                // The total is the number of entries under tasks, used as the denominator in both
                // message and progress.
                int total = tasksDir.list().length;
                int currentCount = 0;
                updateTitle("日志处理");
                for (File taskDir : tasksDir.listFiles()) {
                    // Cancellation is checked before each task directory; a directory already
                    // being handled runs to completion.
                    if (isCancelled()) {
                        updateMessage("取消中...");
                        break;
                    }
                    logCollectService.logHandle(taskDir);
                    // The count shown is taken before incrementing. With 3 directories, the
                    // messages read 0/3, 1/3 and 2/3, the last progress is 2/3, and succeeded then
                    // replaces the message with the completion text.
                    updateMessage(new StringBuilder("已处理日志数        ")
                            .append(currentCount)
                            .append("/")
                            .append(total)
                            .toString());
                    updateProgress(currentCount++, total);
                }
                return null;
            }

            @Override
            protected void succeeded() {
                // Calling super first keeps the Task's own state handling before the message is
                // overwritten.
                super.succeeded();
                updateMessage("日志处理完成");
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                updateMessage("取消中...");
            }
        };

        Platform.runLater(() -> {
            DialogUtils.CallbackWhenShowed<JFXAlert<Void>> callbackWhenShowed = new DialogUtils.CallbackWhenShowed<JFXAlert<Void>>() {
                @Override
                public void showed(JFXAlert<Void> dialog) {
                    // The task starts only once the dialog is on screen. The dialog is closed in
                    // the completion callback whatever the outcome passed to it.
                    ThreadUtils.runWithCallBack(task, result -> {
                        // 任务结束时关闭对话框
                        dialog.close();
                        // 执行用户的回调函数
                        if (callbackWhenTaskFinished != null) {
                            // The callback gets null, so callers cannot read a result from it.
                            callbackWhenTaskFinished.taskFinished(null);
                        }
                    });
                }
            };
            // 日志处理进度窗口
            DialogUtils.open(this.getBaseDialogParam().setLoader(this.loader)
                    .setTitle("采集日志生成中")
                    .setTask(task)
                    .setShowCallback(callbackWhenShowed)
                    .setType(DialogType.PROGRESS));
        });
    }

    /**
     * Configures detail columns by fx:id. taskEndState gets a custom state cell, taskId gets a
     * numeric comparator, and every other column is bound by TableUtils.bindingProperty. It also
     * installs the Alt+D shortcut.
     */
    private void initTaskDetailTable() {
        //去掉表格中间线
        taskDetailTableView.getStyleClass().add("table-view-noSplitLine");
        ObservableList<TableColumn<TaskResultVo, ?>> observableList = taskDetailTableView.getColumns();
        for (TableColumn<TaskResultVo, ?> columnItem : observableList) {
            if ("taskEndState".equals(columnItem.getId())) {
                taskDetailTableStateColumnBinding(columnItem);
            } else {
                if ("taskId".equals(columnItem.getId())) {
                    // 对任务ID进行强制转换以后排序
                    columnItem = taskIdComparator(columnItem);
                }
                TableUtils.bindingProperty(columnItem);
            }
        }
        taskDetailTableView.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                //Alt + D 快捷键功能条件扩展,打开命令的回显框
                if (keyEvent.isAltDown() && keyEvent.getCode() == KeyCode.D) {
                    keyEvent.consume();
                    final TaskResultVo taskResultVo = taskDetailTableView.getSelectionModel().getSelectedItem();
                    final LogCollectTask task = TaskDispatcher.getInstance().getTask(taskResultVo.getTaskPackageId(), taskResultVo.getTaskId());
                    // openCommandEchoDialog returns at once unless the debug preference is on.
                    openCommandEchoDialog(task);

                }
            }
        });
    }

    /**
     * Casts the column to String values and orders by integer value. Example: "2" vs "10" compares
     * 2 to 10 and returns a negative number. Integer.parseInt throws NumberFormatException for ids
     * that are not plain integers.
     */
    private TableColumn<TaskResultVo, String> taskIdComparator(TableColumn<TaskResultVo, ?> columnItem) {
        TableColumn<TaskResultVo, String> col = (TableColumn<TaskResultVo, String>) columnItem;
        col.setComparator(new Comparator<String>() {
            @Override
            public int compare(String t1, String t2) {
                Integer id1 = Integer.parseInt(t1);
                Integer id2 = Integer.parseInt(t2);
                return id1.compareTo(id2);
            }
        });
        return col;
    }

    /**
     * 打开采集命令回显的 Dialog
     */
    private void openCommandEchoDialog(LogCollectTask task) {
        // The echo dialog is available only when the debug preference is set.
        final boolean isDebug = SystemPreferenceUtils.getPctoolDebug();
        if (!isDebug) {
            return;
        }
        StringProperty echoProperty = new SimpleStringProperty();
        // 回显输出刷新
        ScheduledFuture<?> future = ThreadUtils.scheduleAtFixedRate(() ->
                        Platform.runLater(() -> echoProperty.set(
                                task.getDebugOutput().toString()))
                , 0, 500, TimeUnit.MILLISECONDS);
        // 设置 Dialog 按钮
        JFXButton okBtn = DialogUtils.createYesButton("关闭");
        List<JFXButton> btnList = new ArrayList();
        btnList.add(okBtn);
        // The dialog loads command-echo.fxml through the shared loader, so loader.getController()
        // must be read right after this call to get the CommandEchoController.
        JFXAlert<Void> dialog = DialogUtils.openWithFxmlAndBtns(loader, "回显命令",
                "platform:/plugin/com.prirarix.pctool.basic/fxml/command-echo.fxml", btnList);
        // 设置 FXML Controller 进行绑定
        final CommandEchoController echoController = loader.getController();
        echoController.bindEcho(echoProperty);
        // The close button both hides the dialog and cancels the periodic refresh.
        okBtn.setOnAction(event -> {
            dialog.close();
            future.cancel(true);
        });
        // Sets the current output once so the text is present before the first scheduled update
        // lands.
        echoProperty.set(task.getDebugOutput().toString());
    }

    /**
     * Installs a state cell that chooses its look by comparing the displayed text with each
     * TaskState's text. ACTIVE shows a progress bar with a cancel button; CANCELLING is orange;
     * ABORTED is red with an icon whose tooltip gives the reason; COMPLETED is blue; CANCELED is
     * gray; any other text uses the default fill.
     */
    private void taskDetailTableStateColumnBinding(TableColumn<TaskResultVo, ?> columnItem) {
        TableColumn<TaskResultVo, String> col = (TableColumn<TaskResultVo, String>) columnItem;
        col.setCellFactory(new Callback<TableColumn<TaskResultVo, String>, TableCell<TaskResultVo, String>>() {
            @Override
            public TableCell<TaskResultVo, String> call(TableColumn<TaskResultVo, String> column) {
                return new TableCell<TaskResultVo, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused as the table scrolls, so empty cells must drop the
                        // text, style and graphic of the row they showed before.
                        if (item == null || empty) {
                            setText(null);
                            setStyle("");
                            setGraphic(null);
                        } else {
                            final TaskResultVo taskResultVo = getTableRow().getItem();
                            // If the row has no item yet, the cell is left as it is.
                            if (taskResultVo == null) {
                                return;
                            }
                            Text text = new Text(item);
                            text.getStyleClass().add("de-sai-hei-bold");
                            // Comparisons are by display text because this column holds the text
                            // from getText(), not the enum.
                            if (TaskState.ACTIVE.getText().equals(item)) {
                                HBox hBox = createTaskDetailTableProgressCell(taskResultVo);
                                setGraphic(hBox);
                            } else if (TaskState.CANCELLING.getText().equals(item)) {
                                text.setFill(Color.ORANGE);
                                setGraphic(text);
                                //异常
                            } else if (TaskState.ABORTED.getText().equals(item)) {
                                //感叹号
                                HBox hBox = new HBox();
                                Label exclamationLbl = new Label("\uf06a");
                                //感叹号鼠标悬停触发 提示用户错误
                                if (StringUtils.isBlank(taskResultVo.getTaskAbortReason())) {
                                    exclamationLbl.setTooltip(new Tooltip("未知原因"));
                                } else {
                                    exclamationLbl.setTooltip(new Tooltip(taskResultVo.getTaskAbortReason()));
                                }
                                exclamationLbl.getStyleClass().add("font-awesome");
                                exclamationLbl.setTextFill(Color.rgb(242, 87, 86));
                                text.setFill(Color.rgb(242, 87, 86));
                                hBox.getChildren().addAll(text, exclamationLbl);
                                hBox.setSpacing(5);
                                hBox.setAlignment(Pos.CENTER);
                                setGraphic(hBox);
                            } else {
                                if (TaskState.COMPLETED.getText().equals(item)) {
                                    text.setFill(Color.rgb(85, 153, 244));
                                } else if (TaskState.CANCELED.getText().equals(item)) {
                                    text.setFill(Color.GRAY);
                                }
                                setGraphic(text);
                            }
                            setAlignment(Pos.CENTER);
                        }
                    }
                };
            }
        });
        //taskEndState对应TaskResultVo的taskEndState属性
        col.setCellValueFactory(new PropertyValueFactory<TaskResultVo, String>(columnItem.getId()));
    }

    /**
     * Returns null for a null value, which leaves the cell without a graphic. The label and bar
     * are bound to the value's properties, so progress set by updateTableData shows without
     * rebuilding the cell.
     */
    private HBox createTaskDetailTableProgressCell(TaskResultVo taskResultVo) {
        if (Objects.isNull(taskResultVo)) {
            return null;
        }
        HBox hBox = new HBox();
        //进度百分比
        Label progressLbl = new Label("0%");
        progressLbl.setStyle("-fx-text-fill:#5599f4");
        progressLbl.textProperty().bind(taskResultVo.progressTextProperty());
        //进度条
        JFXProgressBar jfxBar = new JFXProgressBar();
        jfxBar.setPrefWidth(80);
        jfxBar.progressProperty().bind(taskResultVo.progressProperty());
        //单个取消按钮
        JFXButton cancleBtn = new JFXButton("\uf00d");
        cancleBtn.getStyleClass().addAll("font-awesome");
        cancleBtn.setStyle("-fx-text-fill:#f25555");
        cancleBtn.setOnAction(event -> {
            // Uses the selected package's id because the detail table only ever shows that
            // package's tasks.
            final TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
            TaskDispatcher.getInstance().cancelTask(taskPackageHistoryVo.getId(), taskResultVo.getTaskId());
            // Marks the row CANCELLING at once, without waiting for the dispatcher; the state cell
            // then draws orange text instead of the progress bar.
            taskResultVo.setTaskEndState(TaskState.CANCELLING.getText());
            taskDetailTableView.refresh();

            String id = "pctool/com.prirarix.pctool.logcollect/" + STAT_PAGE + "detail-list/cancel-task";
            statService.func(id, "用户在任务详情表格中取消了采集日志巡检任务");
        });
        hBox.getChildren().addAll(progressLbl, jfxBar, cancleBtn);
        hBox.setSpacing(5);
        hBox.setAlignment(Pos.CENTER);
        return hBox;
    }


    /**
     * Never returns null. When nothing is selected yet, a new empty value is returned so callers
     * can read its id or state without checks.
     */
    private TaskPackageHistoryVo taskPackageCurrentSelectItem() {
        if (currentSelectTaskPackageHistoryVo == null) {
            return new TaskPackageHistoryVo();
        } else {
            return currentSelectTaskPackageHistoryVo;
        }
    }

    /**
     * Loads persisted LOG_COLLECT records of the logged-in user and drops any whose id is also an
     * in-memory package, since those are shown as running rows instead. Example: stored A, B and C
     * with B still in the dispatcher gives rows A and C; appendToHistoryTableView then adds B as
     * running.
     */
    private void initHistoryTableData() {
        List<TaskPackageHistoryVo> taskPackageHistoryVoList = new ArrayList<>();
        final TaskPackageType[] types = {TaskPackageType.LOG_COLLECT};
        List<TaskPackageHistory> historyList = taskPackageHistoryService.selectAllWithLoginUser(types);
        taskPackageHistoryVoList = EntityUtils.toVo(historyList);

        // 剔除内存中已存在的任务包
        final List<TaskPackage> taskPackageList = TaskDispatcher.getInstance().getTaskPackages();
        final List<String> idList = taskPackageHistoryVoList.stream().map(p -> p.getId()).collect(Collectors.toList());
        for (TaskPackage taskPackage : taskPackageList) {
            if (idList.contains(taskPackage.getTaskPackageId())) {
                // The id is known to be in the list because idList was built from it, so the
                // search finds a match.
                final TaskPackageHistoryVo taskPackageHistoryVo = taskPackageHistoryVoList.stream()
                        .filter(p -> p.getId().equals(taskPackage.getTaskPackageId()))
                        .findFirst().get();
                taskPackageHistoryVoList.remove(taskPackageHistoryVo);
            }
        }

        ObservableList<TaskPackageHistoryVo> historyObservableList = FXCollections.observableArrayList(taskPackageHistoryVoList);
        // Clearing and refilling the existing list keeps the table binding intact and replaces all
        // rows, including any running rows added earlier.
        historyListProperty.clear();
        historyListProperty.addAll(historyObservableList);
        TableUtils.autoResizeColumns(historyTableView);
    }

    /**
     * Wires the three toolbar actions. New package checks login and that at least one customer
     * exists before opening the device-choice dialog. Delete removes the checked finished rows
     * after confirmation. Refresh rebuilds the table from stored and in-memory packages.
     */
    private void initListener() {
        //新增采集日志任务包
        newTaskPackageVBox.setOnMouseClicked(event -> {
            // 统计接入
            String id = "pctool/com.prirarix.pctool.logcollect/" + STAT_PAGE + "add-log-collect";
            statService.pv(id, "用户点击了新建采集任务按钮");
            // 未登录
            if (!userService.isLogin()) {
                LoginDialogUtils.showLoginDialog(primaryStage);
                return;
            }
            // 未添加客户
            final List<String> customerNameList = customerService.selectAllWithLoginUser().stream()
                    .map(p -> p.getName()).collect(Collectors.toList());
            // Without any customer there is nothing to choose devices from, so the flow stops with
            // a hint.
            if (customerNameList.size() == 0) {
                DialogUtils.open(getBaseDialogParam()
                        .setTextContent("还未添加客户，请先添加客户！"));
                return;
            }
            RuntimeUtils.cpuAndMemoryHint(512, 15);
            // 打开客户或分组选择页面
            openInspectWin();
        });

        //删除
        delTaskPackageVBox.setOnMouseClicked(event -> {
            // Only checked rows are deleted. Running or cancelling rows are skipped even when
            // flagged.
            final List<TaskPackageHistoryVo> historyVoList = historyListProperty.get().stream().filter(p -> p.isCheckBox()
                    && !TaskPackageState.PROGRESS.equals(p.getState())
                    && !TaskPackageState.CANCELING.equals(p.getState())).collect(Collectors.toList());
            // An empty selection, counting only rows that are not running or cancelling, shows a
            // warning instead of the confirmation.
            if (historyVoList.size() > 0) {
                DialogUtils.open(getBaseDialogParam()
                        .setTextContent("确定删除选中的记录？").setType(DialogType.CONFIRM)
                        .setYesCallback(dialog -> {
                            try {
                                // Rows are removed from the table only if clearTaskPackage returns
                                // without IOException. The confirm dialog is closed in finally in
                                // both cases.
                                logCollectService.clearTaskPackage(historyVoList);
                                historyTableView.getItems().removeAll(historyVoList);
                                taskDetailTableView.getItems().clear();

                                // After deleting every row, select-all is unticked so it does not
                                // claim a selection over an empty table.
                                if (historyTableView.getItems().size() == 0 && checkBoxWithSelectAll.isSelected()) {
                                    checkBoxWithSelectAll.setSelected(false);
                                }
                                String auditMsg = MessageFormat.format("用户勾选删除了{0}条采集记录",
                                        historyVoList.size());
                                String id = "pctool/com.prirarix.pctool.logcollect/" + STAT_PAGE + "delete-task";
                                statService.func(id, auditMsg);
                            } catch (IOException e) {
                                DialogUtils.open(getBaseDialogParam()
                                        .setType(DialogType.ERROR)
                                        .setTextContent(new StringBuilder("任务包删除失败")
                                                .append(e.getMessage()).toString()));
                            } finally {
                                dialog.close();
                            }
                        }));
            } else {
                DialogUtils.open(getBaseDialogParam()
                        .setType(DialogType.WARN)
                        .setTextContent("请勾选要删除的设备！"));
            }
        });

        //刷新
        refreshVBox.setOnMouseClicked(event -> {
            // Stored rows are reloaded first and running ones appended after; the reverse order
            // would let the reload clear the running rows. Select-all is unticked because the
            // reloaded rows are new objects.
            initHistoryTableData();
            appendToHistoryTableView();
            checkBoxWithSelectAll.setSelected(false);
            String id = "pctool/com.prirarix.pctool.logcollect/" + STAT_PAGE + "refresh";
            statService.func(id, "用户点击日志采集页面的刷新按钮");
        });

    }

    /**
     * Opens the device-choice dialog. Its confirm callback reads the AddLogCollectController from
     * loader, stores the chosen devices and customer in fields, and hands them to logCollectTask.
     * A PctoolException from validation is shown as a nested dialog over the choice dialog, which
     * stays open.
     */
    private void openInspectWin() {
        DialogUtils.open(this.getBaseDialogParam()
                .setType(DialogType.CONFIRM).setTitle("日志采集")
                .setYesBtnText("下一步")
                .setFxmlPath("platform:/plugin/com.prirarix.pctool.logcollect/fxml/add-log-collect.fxml")
                .setLoader(this.loader)
                .setYesCallback(logdialog -> {
                    // 客户或分组选择页面FXML控制器
                    AddLogCollectController addLogCollectController = loader.getController();
                    // 选择的设备DTO列表
                    deviceVoList = addLogCollectController.getResult();
                    customerName = addLogCollectController.getCustomerName();
                    try {
                        logCollectTask(logdialog, deviceVoList);
                        String auditMsg = MessageFormat.format("用户勾选了客户：{0}的{1}台设备加入采集任务",
                                customerName, deviceVoList.size());
                        String id = "pctool/com.prirarix.pctool.logcollect/" + STAT_PAGE + "add-log-collect/get-chose-deviceList";

                        statService.func(id, auditMsg);
                    } catch (PctoolException e) {
                        //还获取新的parentPane来为新的dialog设置父组件
                        StackPane parentPane = (StackPane) logdialog.getDialogPane().lookup("StackPane");
                        DialogUtils.open(new DialogParam()
                                .setParentPane(parentPane)
                                .setModality(Modality.WINDOW_MODAL)
                                .setTextContent(e.getMessage()));
                    }
                }).setShowCallback(dialog -> {
                    // The second button is found by its style class and relabelled.
                    JFXButton cancelBtn = (JFXButton) dialog.getDialogPane().lookup(".secondBtn");
                    cancelBtn.setText("取消");
                }));
        String id = "pctool/com.prirarix.pctool.logcollect/" + STAT_PAGE + "add-log-collect/choose-device";
        statService.pv(id, "用户进入日志采集选择客户或分组下的设备页面");
    }

    /**
     * Rejects an empty device list or any device not ONLINE by throwing PctoolException, then
     * opens the command-input dialog. Its confirm callback builds the command list, names the
     * package, adds it to the dispatcher, records statistics, appends the new row, and closes both
     * dialogs.
     */
    private void logCollectTask(JFXAlert<Void> logdialog, List<DeviceVo> deviceVoList) throws PctoolException {
        if (deviceVoList == null || deviceVoList.size() == 0) {
            throw new PctoolException("请勾选需要日志采集的设备！");
        }
        // 检查设备是否在线
        if (!checkIsOnline(deviceVoList)) {
            throw new PctoolException("日志采集的设备必须全部在线，未在线的设备请先进行连通性测试！");
        }
        // 输入命令页面
        DialogUtils.open(getBaseDialogParam().setType(DialogType.CONFIRM)
                .setTitle("输入采集命令")
                .setYesBtnText("完成")
                .setFxmlPath("platform:/plugin/com.prirarix.pctool.logcollect/fxml/command.fxml")
                .setLoader(commandLoader)
                .setYesCallback(inputdialog -> {
                    // 命令文本框页面FXML控制器
                    CommandController commandController = commandLoader.getController();
                    String id = "pctool/com.prirarix.pctool.logcollect/" + STAT_PAGE + "add-log-collect/input-command";
                    statService.pv(id, "用户进入输入采集命令页面");
                    // 获取本次日志采集的命令
                    commandList = commandController.getCommand();
                    // Only an exactly empty string is rejected. Both dialogs stay open so the user
                    // can type commands.
                    if ("".equals(commandList)) {
                        //还获取新的parentPane来为新的dialog设置父组件
                        StackPane parentPane = (StackPane) logdialog.getDialogPane().lookup("StackPane");
                        DialogUtils.open(new DialogParam()
                                .setParentPane(parentPane)
                                .setModality(Modality.WINDOW_MODAL)
                                .setTextContent("请输入采集命令！"));
                        return;
                    }
                    // User lines are wrapped by fixed terminal commands. Example: "show
                    // version\nshow log" becomes terminal length 0, terminal width 256, show
                    // version, show log, terminal no length, which is five commands.
                    final List<String> taskCommandList = new ArrayList<>();
                    taskCommandList.add("terminal length 0");
                    taskCommandList.add("terminal width 256");
                    taskCommandList.addAll(Arrays.asList(commandList.split("\n")));
                    taskCommandList.add("terminal no length");

                    Date now = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    // The name is the customer name, " - ", and fourteen digits giving year
                    // through second.
                    String taskPackageName = MessageFormat.format("{0} - {1}", customerName, sdf.format(now));

                    // One command list is shared by every chosen device in this package.
                    logCollectService.addToTaskPackage(taskPackageName, taskCommandList, deviceVoList);
                    String auditMsg = MessageFormat.format("用户输入采集命令:{0}", taskCommandList);
                    String idString = "pctool/com.prirarix.pctool.logcollect/" + STAT_PAGE + "add-log-collect/get-command";
                    statService.func(idString, auditMsg);
                    // 在Table中显示设备任务
                    appendToHistoryTableView();
                    //关闭窗口
                    inputdialog.close();
                    logdialog.close();
                }).setShowCallback(dialog -> {
                    JFXButton cancelBtn = (JFXButton) dialog.getDialogPane().lookup(".secondBtn");
                    cancelBtn.setText("上一步");
                }));
    }

    /**
     * A new DialogParam on each call, so setters applied by one caller do not carry into the next
     * dialog.
     */
    private DialogParam getBaseDialogParam() {
        return new DialogParam()
                .setParentPane(logCollectPane)
                .setModality(Modality.WINDOW_MODAL);
    }

    /**
     * True only when every device's last state is ONLINE. Example: three devices with one not
     * ONLINE returns false at that device. An empty list returns true, but logCollectTask rejects
     * it before calling this.
     */
    private boolean checkIsOnline(List<DeviceVo> deviceVoList) {
        for (DeviceVo deviceVo : deviceVoList) {
            if (deviceVo.getLastState() != DeviceState.ONLINE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Configures history columns by fx:id: operate buttons, checkbox, state, editable task name,
     * and plain binding for the rest. It then creates historyListProperty and binds the table
     * items to it. The table is editable so the taskName column can commit edits.
     */
    private void initHistoryTable() {
        historyTableView.setEditable(true);
        final ObservableList<TableColumn<TaskPackageHistoryVo, ?>> observableList = historyTableView.getColumns();

        for (TableColumn<TaskPackageHistoryVo, ?> columnItem : observableList) {
            if ("operate".equals(columnItem.getId())) {
                historyTableOperateColumnBinding(columnItem);
            } else if ("checkBox".equals(columnItem.getId())) {
                bindingPropertyWithCheckBox(columnItem);
            } else if ("state".equals(columnItem.getId())) {
                historyTableStateColumnBinding(columnItem);
            } else if ("taskName".equals(columnItem.getId())) {
                // A committed name edit is written by primary key and the table redrawn; the row
                // value already holds the new name.
                TableUtils.bindingPropertyWithEdit(columnItem, value -> {
                    taskPackageHistoryService.updateNameByPrimaryKey(value.getId(), value.getTaskName());
                    historyTableView.refresh();
                    return null;
                });
            } else {
                TableUtils.bindingProperty(columnItem);
            }
        }

        final ObservableList<TaskPackageHistoryVo> historyObservableList = FXCollections.observableArrayList(new ArrayList<>());
        historyListProperty = new SimpleListProperty<>(historyObservableList);
        // A one-way bind; rows are changed by mutating the bound list, not by setting the table's
        // items.
        historyTableView.itemsProperty().bind(historyListProperty);
    }

    /**
     * Enables multi-row selection, makes Shift+primary-click tick every selected row, and maps
     * Ctrl+A to toggling select-all.
     */
    private void quickAction() {
        // 选择模式
        historyTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        //Shift + 鼠标左键 添加复选框勾选数据
        historyTableView.setOnMouseClicked(event -> {
            // Shift-click only ever ticks rows; it never unticks them.
            if (event.isShiftDown() && event.getButton().equals(MouseButton.PRIMARY)) {
                ObservableList<TaskPackageHistoryVo> taskPackageHistoryVos = historyTableView.getSelectionModel().getSelectedItems();
                for (int i = 0; i < taskPackageHistoryVos.size(); i++) {
                    taskPackageHistoryVos.get(i).setCheckBox(true);
                }
            } else {
                final TaskPackageHistoryVo historyVo = historyTableView.getSelectionModel().getSelectedItem();
                if (Objects.isNull(historyVo)) {
                    return;
                }
            }
        });

        //设置 全选复选框 使用快捷键 CNTRL+A 全选
        checkBoxWithSelectAll.setTooltip(new Tooltip("使用快捷键可 CTRL+A 可全选"));
        final KeyCombination cntrlA = new KeyCodeCombination(KeyCode.A,
                KeyCombination.CONTROL_DOWN);
        historyTableView.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (cntrlA.match(event)) {
                    // setSelected does not fire the checkbox's action, so checkAllAction is called
                    // explicitly to apply the new value to the rows.
                    checkBoxWithSelectAll.setSelected(checkBoxWithSelectAll.isSelected() ? false : true);
                    checkAllAction();
                }
            }
        });
    }

    // 采集记录全选
    private void checkAllAction() {
        if (checkBoxWithSelectAll.isSelected()) {
            historyTableView.getItems().forEach(item -> item.setCheckBox(true));
        } else {
            historyTableView.getItems().forEach(item -> item.setCheckBox(false));
        }
    }

    /**
     * Installs a state cell that reads the row's state rather than the cell item. PROGRESS rows
     * get a live progress bar with a cancel button; other states get colored text. Each cell
     * instance remembers the row and state it last drew.
     */
    private void historyTableStateColumnBinding(TableColumn<TaskPackageHistoryVo, ?> columnItem) {
        TableColumn<TaskPackageHistoryVo, Object> col = (TableColumn<TaskPackageHistoryVo, Object>) columnItem;
        col.setCellFactory(new Callback<TableColumn<TaskPackageHistoryVo, Object>, TableCell<TaskPackageHistoryVo, Object>>() {
            @Override
            public TableCell<TaskPackageHistoryVo, Object> call(TableColumn<TaskPackageHistoryVo, Object> column) {
                return new TableCell<TaskPackageHistoryVo, Object>() {
                    private TaskPackageHistoryVo shownRow;
                    private TaskPackageState shownState;

                    @Override
                    protected void updateItem(Object item, boolean empty) {
                        super.updateItem(item, empty);
                        final TaskPackageHistoryVo taskPackageHistoryVo = getTableRow().getItem();
                        // A missing row item is treated like an empty cell so a reused cell drops
                        // stale content.
                        if (item == null || empty || taskPackageHistoryVo == null) {
                            setText(null);
                            setStyle("");
                            setGraphic(null);
                        } else {
                            if (TaskPackageState.PROGRESS.equals(taskPackageHistoryVo.getState())) {
                                setStyle("");
                                HBox hBox = createHistoryTableProgressCell(taskPackageHistoryVo);
                                setGraphic(hBox);
                            } else {
                                final String stateText = taskPackageHistoryVo.getState().getText();
                                Text text = new Text(stateText);
                                text.getStyleClass().add("de-sai-hei-bold");
                                if (TaskPackageState.COMPLETED.equals(taskPackageHistoryVo.getState())) {
                                    text.setFill(Color.rgb(85, 153, 244));
                                } else if (TaskPackageState.COMPLETED_WITH_DIRTY.equals(taskPackageHistoryVo.getState())) {
                                    text.setFill(Color.ORANGE);
                                } else if (TaskPackageState.CANCEL.equals(taskPackageHistoryVo.getState())) {
                                    text.setFill(Color.GRAY);
                                }
                                setGraphic(text);
                            }
                            setAlignment(Pos.CENTER);
                            // a state change of the row this cell drew is redrawn in every column, including the
                            // operate buttons; the table is not refreshed on every cell update
                            if (taskPackageHistoryVo == shownRow && taskPackageHistoryVo.getState() != shownState) {
                                getTableView().refresh();
                            }
                            // Remembered per cell; a cell reused for a different row never
                            // triggers the refresh, because the identity test above fails.
                            shownRow = taskPackageHistoryVo;
                            shownState = taskPackageHistoryVo.getState();
                        }
                    }
                };
            }
        });
        //id对应TaskPackageHistoryVo的state属性
        col.setCellValueFactory(new PropertyValueFactory<TaskPackageHistoryVo, Object>(columnItem.getId()));
    }

    /**
     * 生成采集日志操作列单元格 进度 百分比 进度条 取消
     */
    private HBox createHistoryTableProgressCell(TaskPackageHistoryVo taskPackageHistoryVo) {
        if (Objects.isNull(taskPackageHistoryVo)) {
            return null;
        }
        HBox hBox = new HBox();
        //进度百分比
        Label progressLbl = new Label("0%");//如果设置progress，百分比显示0.39等
        NumberStringConverter numberStringConverter = new NumberStringConverter();
        progressLbl.textProperty().bind(taskPackageHistoryVo.progressTextProperty());
        progressLbl.setStyle("-fx-text-fill:#5599f4");
        //进度条
        JFXProgressBar jfxBar = new JFXProgressBar();
        jfxBar.setPrefWidth(80);
        jfxBar.setPrefHeight(5.0);
        jfxBar.progressProperty().bind(taskPackageHistoryVo.progressProperty());
        //单个取消按钮
        JFXButton cancleBtn = new JFXButton("\uf00d");
        cancleBtn.getStyleClass().addAll("font-awesome");
        cancleBtn.setStyle("-fx-text-fill:#f25555");
        cancleBtn.setOnAction(event -> {
            ThreadUtils.run(() -> {
                        // 更新任务界面状态
                        TaskDispatcher.getInstance().cancelTaskPackage(taskPackageHistoryVo.getId());
                    }
            );
            // Leaving PROGRESS makes the state cell draw text. Its change tracking redraws the
            // row, disabling the checkbox and operate buttons while cancelling.
            taskPackageHistoryVo.setState(TaskPackageState.CANCELING);
            taskDetailTableView.refresh();
            String id = "pctool/com.prirarix.pctool.logcollect/" + STAT_PAGE + "task-list/cancel-task";
            statService.func(id, "用户在任务历史表格中取消了采集日志巡检任务");
        });
        hBox.getChildren().addAll(progressLbl, jfxBar, cancleBtn);
        hBox.setAlignment(Pos.CENTER);
        hBox.setSpacing(5);
        hBox.setAlignment(Pos.CENTER);
        return hBox;
    }

    /**
     * Builds a new JFXCheckBox on every update. Running and cancelling rows get a disabled,
     * unbound box. Other rows bind it bidirectionally to the row's checkBoxProperty, so clicks,
     * row clicks and select-all stay in step with it.
     */
    private void bindingPropertyWithCheckBox(TableColumn<TaskPackageHistoryVo, ?> columnItem) {
        TableColumn<TaskPackageHistoryVo, Object> col = (TableColumn<TaskPackageHistoryVo, Object>) columnItem;
        //id对应TaskPackageHistoryVo的属性名
        col.setCellValueFactory(new PropertyValueFactory(columnItem.getId()));
        //设置列的单元格工厂
        col.setCellFactory(new Callback<TableColumn<TaskPackageHistoryVo, Object>, TableCell<TaskPackageHistoryVo, Object>>() {
            @Override
            public TableCell<TaskPackageHistoryVo, Object> call(TableColumn<TaskPackageHistoryVo, Object> column) {
                return new TableCell<TaskPackageHistoryVo, Object>() {
                    @Override
                    protected void updateItem(Object item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item == null || empty) {
                            setText(null);
                            setStyle("");
                            setGraphic(null);
                        } else {
                            final TaskPackageHistoryVo historyVo = getTableRow().getItem();
                            // If the row has no item yet, the cell is left as it is.
                            if (historyVo == null) return;
                            TableColumn<TaskPackageHistoryVo, Boolean> checkBoxCol = (TableColumn<TaskPackageHistoryVo, Boolean>) columnItem;
                            JFXCheckBox checkBox = new JFXCheckBox();
                            checkBoxCol.setEditable(true);
                            if (TaskPackageState.PROGRESS.equals(historyVo.getState()) || TaskPackageState.CANCELING.equals(historyVo.getState())) {
                                checkBox.setDisable(true);
                            } else {
                                checkBox.selectedProperty().bindBidirectional(historyVo.checkBoxProperty());
                            }
                            checkBox.setOnAction(event -> {
                                // The select-all box is looked up by fx:id inside the table's own
                                // node tree.
                                CheckBox selectAllBox = (CheckBox) historyTableView.lookup("#checkBoxWithSelectAll");
                                long count = historyTableView.getItems().stream().filter(p -> p.isCheckBox()).count();
                                // Same rule as the row click: ticked only when every row is
                                // checked.
                                if (count == historyTableView.getItems().size()) {
                                    selectAllBox.setSelected(true);
                                } else {
                                    selectAllBox.setSelected(false);
                                }
                            });
                            setGraphic(checkBox);
                            setAlignment(Pos.CENTER);
                        }

                    }
                };
            }
        });
    }

    /**
     * No cell value factory is set for this column, so the cell reads the row's item rather than
     * its own item.
     */
    private void historyTableOperateColumnBinding(TableColumn<TaskPackageHistoryVo, ?> columnItem) {
        TableColumn<TaskPackageHistoryVo, Object> col = (TableColumn<TaskPackageHistoryVo, Object>) columnItem;
        col.setCellFactory(new Callback<TableColumn<TaskPackageHistoryVo, Object>, TableCell<TaskPackageHistoryVo, Object>>() {
            @Override
            public TableCell<TaskPackageHistoryVo, Object> call(TableColumn<TaskPackageHistoryVo, Object> column) {
                return new TableCell<TaskPackageHistoryVo, Object>() {
                    @Override
                    protected void updateItem(Object item, boolean empty) {
                        super.updateItem(item, empty);
                        final TaskPackageHistoryVo historyVo = getTableRow().getItem();
                        // Rows without an item are cleared so a reused cell does not keep another
                        // row's buttons. Cells for filled rows rebuild the buttons on each update.
                        if (historyVo == null) {
                            setGraphic(null);
                            return;
                        }
                        HBox hBox = createHistoryTableOperateCell(historyVo);
                        setGraphic(hBox);
                        setAlignment(Pos.CENTER);
                    }

                };
            }
        });
    }

    /**
     * 采集日志 操作列单元格
     */
    protected HBox createHistoryTableOperateCell(TaskPackageHistoryVo historyVo) {
        HBox hBox = new HBox();

        JFXButton reportBtn = new JFXButton("\uf120");
        reportBtn.setTooltip(new Tooltip("查看采集命令"));
        reportBtn.getStyleClass().addAll("font-awesome", "icon");
        reportBtn.setCursor(Cursor.HAND);
        reportBtn.setOnAction(event -> {
            try {
                final File packageDir = logCollectService.getTaskPackageDir(historyVo.getId());
                // A package is created from one command list shared by all its devices, so the
                // result file of the task directory named 1 is read.
                File taskResultXml = new File(packageDir + "/tasks/1/task-result.xml");
                final TaskResult taskResult = TaskResult.fromXmlFile(taskResultXml);
                // Joined with CRLF so each command appears on its own line in the text area.
                final String commandStr = String.join("\r\n", taskResult.getCommandList());
                DialogUtils.open(getBaseDialogParam()
                        .setTitle("查看命令")
                        .setFxmlPath("platform:/plugin/com.prirarix.pctool.logcollect/fxml/command.fxml")
                        .setLoader(loader)
                        .setShowCallback(dialog -> {
                            // The command.fxml text area is reused read-only, found by its fx:id.
                            TextArea textArea = (TextArea) dialog.getDialogPane().lookup("#commandInput");
                            textArea.setText(commandStr);
                            textArea.setEditable(false);
                            textArea.getStyleClass().add("command-text-area");
                        }));

                String auditMsg = MessageFormat.format("用户点击查看任务名称为：{0}的任务包的采集命令", historyVo.getTaskName());
                String id = "pctool/com.prirarix.pctool.logcollect/" + STAT_PAGE + "task-list/check-command";

                statService.func(id, auditMsg);
            } catch (JAXBException e) {
                // Raised when the result file cannot be read as XML by TaskResult.fromXmlFile.
                DialogUtils.open(getBaseDialogParam()
                        .setTextContent("查看采集命令错误，请检查文件是否被删除或修改！")
                        .setType(DialogType.ERROR));
            }
        });
        JFXButton logBtn = new JFXButton("\uf0f6");
        logBtn.setTooltip(new Tooltip("查看日志"));
        logBtn.getStyleClass().addAll("font-awesome", "icon");
        logBtn.setCursor(Cursor.HAND);
        logBtn.setOnAction(event -> {
            //模拟日志目录扫描，加载等待动画
            LoadingUtils.show(contentPane, 2000);
            final File logsDir = logCollectService.getLogsDir(historyVo.getId());
            // Log processing starts here only when the logs folder is missing or empty, for
            // example for a cancelled package, since handleTaskPackageEnd skips logsHandle for
            // CANCEL.
            if (!logsDir.exists() || logsDir.listFiles().length == 0) {
                logsHandle(historyVo.getId(), null);
            }
            RuntimeUtils.openDir(logsDir);

            String auditMsg = MessageFormat.format("用户点击查看任务名称为：{0}的任务包的日志文件", historyVo.getTaskName());
            String id = "pctool/com.prirarix.pctool.logcollect/" + STAT_PAGE + "task-list/check-log";
            statService.func(id, auditMsg);
        });
        JFXButton delBtn = new JFXButton("\uf1f8");
        delBtn.setTooltip(new Tooltip("删除"));
        delBtn.setCursor(Cursor.HAND);
        delBtn.getStyleClass().addAll("font-awesome", "icon");
        delBtn.setOnAction(event -> {
            DialogUtils.open(getBaseDialogParam()
                    .setTitle("删除确认")
                    .setTextContent("确定删除此记录？")
                    .setType(DialogType.CONFIRM)
                    .setYesCallback(dialog -> {
                        // The row value is captured when the cell was built, so this check only
                        // guards a null value passed in.
                        if (Objects.isNull(historyVo)) {
                            return;
                        }
                        // The row and detail rows are removed before the files are cleared. An
                        // IOException is reported in an error dialog and the audit record is still
                        // sent afterwards.
                        historyTableView.getItems().remove(historyVo);
                        taskDetailTableView.getItems().clear();
                        try {
                            logCollectService.clearTaskPackage(historyVo);
                        } catch (IOException e) {
                            DialogUtils.open(getBaseDialogParam()
                                    .setTextContent(new StringBuilder("任务包删除失败")
                                            .append(e.getMessage()).toString())
                                    .setType(DialogType.ERROR));
                        } finally {
                            dialog.close();
                        }
                        String auditMsg = MessageFormat.format("用户删除了任务名称为：{0}的采集任务包", historyVo.getTaskName());
                        String id = "pctool/com.prirarix.pctool.logcollect/" + STAT_PAGE + "task-list/delete";
                        statService.func(id, auditMsg);
                        // Unticks select-all once the last row is gone.
                        if (historyTableView.getItems().size() == 0 && checkBoxWithSelectAll.isSelected()) {
                            checkBoxWithSelectAll.setSelected(false);
                        }
                    }));
        });

        hBox.getChildren().addAll(reportBtn, logBtn, delBtn);
        hBox.setAlignment(Pos.CENTER);
        hBox.setSpacing(15);
        if (TaskPackageState.PROGRESS.equals(historyVo.getState()) || TaskPackageState.CANCELING.equals(historyVo.getState())) {
            reportBtn.setDisable(true);
            logBtn.setDisable(true);
            delBtn.setDisable(true);
        }
        return hBox;
    }

    /**
     * Unregisters with the same key and object as taskEventHandle so no events reach this
     * controller after it is destroyed.
     */
    @PreDestroy
    public void preDestroy() {
        EventBusUtils.unregister("com.prirarix.pctool.logcollect.taskEndEvent.handler", taskEventHandler);
    }
}
