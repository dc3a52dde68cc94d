/*
 * Drives the screen that lists inspection task packages in a history table and shows the tasks of
 * the selected package in a detail table. History rows come from persisted TaskPackageHistory
 * records merged with packages still running in the TaskDispatcher singleton. A timer copies live
 * progress into matching rows every 500 ms, and an event-bus subscriber finalizes, persists and
 * redraws packages as they begin and end. Row buttons open results, generate and open logs, build
 * reports, upload zipped package data to a server and delete packages. The two tables share
 * currentSelectTaskPackageHistoryVo, historyListProperty and taskResultVoListProperty, and init
 * must build tables before filling them.
 */
package com.prirarix.pctool.toolkit.medical.ui.controller;

import com.google.common.base.Charsets;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXProgressBar;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.TaskPackageHistory;
import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.entity.enums.TaskPackageState;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.TaskPackageHistoryService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.ui.controller.CommandEchoController;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.inspect.dto.upload.LogUploadDataDto;
import com.prirarix.pctool.inspect.dto.upload.LogUploadStateDto;
import com.prirarix.pctool.toolkit.medical.domain.MedicalTask;
import com.prirarix.pctool.toolkit.medical.domain.TaskPackage;
import com.prirarix.pctool.toolkit.medical.event.TaskEndEvent;
import com.prirarix.pctool.toolkit.medical.event.TaskPackageBeginEvent;
import com.prirarix.pctool.toolkit.medical.event.TaskPackageEndEvent;
import com.prirarix.pctool.toolkit.medical.misc.TaskDispatcher;
import com.prirarix.pctool.toolkit.medical.service.LogService;
import com.prirarix.pctool.toolkit.medical.service.MedicalService;
import com.prirarix.pctool.toolkit.medical.service.ReportService;
import com.prirarix.pctool.toolkit.medical.util.EntityUtils;
import com.prirarix.pctool.toolkit.medical.util.MedicalPathUtils;
import com.prirarix.pctool.toolkit.medical.vo.ChooseCustomerVo;
import com.prirarix.pctool.toolkit.medical.vo.TaskPackageHistoryVo;
import com.prirarix.pctool.toolkit.medical.vo.TaskResultVo;
import com.prirarix.pctool.crt.utils.CompressUtil;
import com.prirarix.pctool.crt.utils.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import javafx.stage.Stage;
import javafx.util.converter.NumberStringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 医疗零漫游-主界面
 */
@Creatable
@Singleton
public class MedicalMainController extends BaseFxController {
  private static final Logger LOGGER = LoggerFactory.getLogger(MedicalMainController.class);

  /**
   * Header select-all box. Its checked state is kept equal to "every history row is checked" by
   * the row click handler, the per-row checkbox cells and Ctrl+A; checkAllAction pushes its state
   * down to all rows.
   */
  @FXML
  private CheckBox checkBoxWithSelectAll;
  /**
   * Items are bound one way to historyListProperty in initHistoryTable, so rows are added and
   * removed through that property's list rather than by setting items.
   */
  @FXML
  private volatile TableView<TaskPackageHistoryVo> historyTableView;
  @FXML
  private VBox goBackVBox;
  @FXML
  private VBox newTaskPackageVBox;
  @FXML
  private VBox delTaskPackageVBox;
  @FXML
  private VBox refreshVBox;
  /**
   * One local FXMLLoader is reused for every dialog and sub-view, so getController() only returns
   * the controller of the FXML loaded last; each read must come right after the matching load.
   */
  @Inject
  @LocalInstance
  private FXMLLoader loader;
  @Inject
  private Stage primaryStage;
  /**
   * Host pane whose children are swapped when moving between this screen, the result view and the
   * inspection screen.
   */
  @Inject
  private StackPane contentPane;
  @Inject
  private UserService userService;

  @Inject
  private CustomerService customerService;
  @Inject
  private MedicalService medicalService;
  @Inject
  private StatService statService;
  @Inject
  private TaskPackageHistoryService taskPackageHistoryService;
  /**
   * Created empty in initHistoryTable; initHistoryTableData, appendToHistoryTableView and the
   * event handler then mutate its list, which the history table shows.
   */
  private ListProperty<TaskPackageHistoryVo> historyListProperty;
  /**
   * Detail rows are TaskResultVo objects of the selected package; its items property is rebound to
   * a new list property each time initDetailTableData runs.
   */
  @FXML
  private TableView<TaskResultVo> taskDetailTableView;
  /**
   * 当前选中的任务包
   */
  private TaskPackageHistoryVo currentSelectTaskPackageHistoryVo;

  /**
   * Holds the anonymous subscriber built in taskEventHandle so preDestroy can unregister the very
   * same instance.
   */
  private Object taskEventHandler = null;

  /**
   * Replaced by a new property on every initDetailTableData call; handleTaskEndEvent searches
   * whichever property was created last, which belongs to the package last loaded into the detail
   * table.
   */
  private ListProperty<TaskResultVo> taskResultVoListProperty;

  @Inject
  private IEclipseContext context;

  /**
   * Cached from the loader in openInspectWin, only when the loader's current controller is a
   * ChooseCustomerController; otherwise the value from an earlier dialog is used.
   */
  private ChooseCustomerController chooseCustomerController;

  @Inject
  private ReportService reportService;

  @Inject
  private LogService logService;
  /**
   * Root of this screen inside contentPane; going back removes it after the inspection screen is
   * shown.
   */
  @FXML
  private StackPane mainPane;

  @Override
  public void init(URL location, ResourceBundle resources) {
    // Must run before initHistoryTableData, because it creates historyListProperty that the data
    // step clears and fills.
    initHistoryTable();
    initHistoryTableData();
    initHistoryTableListener();
    initTaskDetailTable();
    initListener();
    // Started after both tables exist, since the first tick already reads their items.
    refreshTaskTablePeriodically();
    // Subscribes last, once every table and list property that the handlers touch has been
    // created.
    taskEventHandle();
  }

  /**
   * Adds running packages that the history table does not show yet. Each running package is turned
   * into a VO, those whose id already has a row are dropped, and the rest go to the top. Example:
   * rows hold ids A and B, dispatcher runs B and C; B is removed from runningList, C is inserted
   * at index 0 and becomes the selection.
   */
  private void appendToHistoryTableView() {
    List<TaskPackageHistoryVo> runningList = toTaskPackageVo(TaskDispatcher.getInstance()
        .getTaskPackages());

    Iterator<TaskPackageHistoryVo> iterator = runningList.iterator();
    while (iterator.hasNext()) {
      TaskPackageHistoryVo runningItem = iterator.next();
      // Matching is by id only; a running package that already has a row is left to
      // updateTableData to refresh.
      boolean exist = historyTableView.getItems().stream()
          .filter(p -> p.getId().equals(runningItem.getId())).count() > 0;
      if (exist) {
        iterator.remove();
      }
    }
    // 合并运行中的任务包和刷新出的历史任务包列表显示
    historyListProperty.addAll(0, runningList);
    // Runs only when at least one package was added; the first added one now sits at row 0 and its
    // tasks are loaded into the detail table.
    if (runningList.size() > 0) {
      currentSelectTaskPackageHistoryVo = runningList.get(0);
      TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
      initDetailTableData(taskPackageHistoryVo);
    }
  }

  /**
   * Installs the row and keyboard handlers of the history table after its columns are bound.
   */
  private void initHistoryTableListener() {
    // 历史表格事件监听
    checkBoxWithSelectAll.setOnAction(event -> checkAllAction());
    // Each created row handles its own clicks, so an empty filler row below the data is ignored by
    // the isEmpty check.
    historyTableView.setRowFactory(tv -> {
      TableRow<TaskPackageHistoryVo> row = new TableRow<>();
      row.setOnMouseClicked(event -> {
        // A primary click loads the clicked package's details, makes it the current selection and
        // flips its check flag, so clicking a row twice unchecks it.
        if (!row.isEmpty() && event.getButton() == MouseButton.PRIMARY) {
          TaskPackageHistoryVo taskPackageHistoryVo = row.getItem();
          initDetailTableData(taskPackageHistoryVo);
          currentSelectTaskPackageHistoryVo = taskPackageHistoryVo;
          taskPackageHistoryVo.setCheckBox(!taskPackageHistoryVo.isCheckBox());
          //判断是否全部勾选,是则全选框勾上
          long count = historyTableView.getItems().stream().filter(p -> p.isCheckBox()).count();
          // The clicked row is non-empty, so the table has at least one item and an all-checked
          // count always equals the item count only when every row is checked.
          if (count == historyTableView.getItems().size()) {
            checkBoxWithSelectAll.setSelected(true);
          } else {
            checkBoxWithSelectAll.setSelected(false);
          }
        }
      });
      return row;
    });

    // 通过shift进行选中
    quickAction();
  }

  /**
   * First tick after 200 ms, then every 500 ms; the returned future is not kept, so nothing here
   * stops the schedule.
   */
  private void refreshTaskTablePeriodically() {
    ThreadUtils.scheduleAtFixedRate(() -> updateTableData(), 200, 500, TimeUnit.MILLISECONDS);
  }

  /**
   * Copies live dispatcher data into the matching history row and, for the selected package, into
   * its detail rows. Everything runs inside Platform.runLater because the timer thread must not
   * touch table items. Running packages without a row are skipped; only appendToHistoryTableView
   * and refresh add them.
   */
  private void updateTableData() {
    Platform.runLater(() -> {
      List<TaskPackage> taskPackageList = TaskDispatcher.getInstance().getTaskPackages();
      List<TaskPackageHistoryVo> runningList = toTaskPackageVo(taskPackageList);
      for (int i = 0; i < runningList.size(); i++) {
        TaskPackageHistoryVo runnintitem = runningList.get(i);
        //获取TaskPackageVo列表
        Optional<TaskPackageHistoryVo> optianl = historyTableView.getItems().stream()
            .filter(p -> p.getId().equals(runnintitem.getId())).findFirst();
        // Each running package matches at most one row, found by id.
        if (optianl.isPresent()) {
          //历史Vo之前数据
          TaskPackageHistoryVo historyVo = optianl.get();
          //运行Vo不覆盖勾选和状态
          runnintitem.setCheckBox(historyVo.isCheckBox());
          runnintitem.setState(historyVo.getState());
          BeanUtilsExt.copyProperties(historyVo, runnintitem);
          //更新运行子任务
          //是否当前任务
          if (currentSelectTaskPackageHistoryVo != null && currentSelectTaskPackageHistoryVo.getId()
              .equals(historyVo.getId())) {
            //获取子任务列表
            List<MedicalTask> taskList = historyVo.getTaskItems();
            // Task items are read from the row after the property copy and matched to detail rows
            // by task id; tasks without a detail row are skipped.
            for (int j = 0; j < taskList.size(); j++) {
              MedicalTask task = taskList.get(j);
              Optional<TaskResultVo> taskOptional = taskDetailTableView.getItems().stream()
                  .filter(p -> p.getTaskId().equals(task.getTaskId())).findFirst();
              if (taskOptional.isPresent()) {
                TaskResultVo taskResultVo = taskOptional.get();
                // Stores the state's display text; the detail state cell renders by comparing this
                // text with the TaskState texts.
                taskResultVo.setTaskEndState(task.getState().getText());
                taskResultVo.setProgress(task.getProgress());
                // Refresh is needed because the state cell builds its graphic in updateItem and
                // would otherwise keep the old one.
                taskDetailTableView.refresh();
              }
            }
          }
        }
      }
    });
  }

  /**
   * 将运行任务包转化成TaskPackageHistoryVo
   *
   * @param taskPackageList 任务包
   * @return 任务包展示列表
   */
  private List<TaskPackageHistoryVo> toTaskPackageVo(List<TaskPackage> taskPackageList) {
    // Builds one display VO per running package in the dispatcher's order; an empty dispatcher
    // list yields an empty list.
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
      // The dispatcher reports percent, the progress bar wants a fraction: 45 becomes 0.45, 100
      // becomes 1.0.
      taskPackageHistoryVo.setProgress(Double.valueOf(taskPackage.getProgress()) / 100);
      // Every running package is shown as PROGRESS, which disables its checkbox and operate
      // buttons and renders the progress cell with a cancel button.
      taskPackageHistoryVo.setState(TaskPackageState.PROGRESS);
      taskPackageHistoryVo.setTaskItems(taskPackage.getTaskItems());
      taskPackageHistoryVoList.add(taskPackageHistoryVo);
    });
    return taskPackageHistoryVoList;

  }

  /**
   * 注册和处理任务相关事件
   */
  private void taskEventHandle() {
    // Guava EventBus subscriber; each @Subscribe method is called for events of its parameter type
    // posted to the bus registered under the key below.
    taskEventHandler = new Object() {
      @Subscribe
      public void handleTaskPackageBeginEvent(TaskPackageBeginEvent event) {
        // The begin handler only redraws both tables and logs; new rows arrive through
        // appendToHistoryTableView.
        historyTableView.refresh();
        taskDetailTableView.refresh();
        LOGGER.info("{}任务包开始事件", event.getTaskPackageId());
      }

      /**
       * 任务包结束事件
       *
       * @param event 任务包结束事件
       */
      @Subscribe
      public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {
        // The final state is derived and persisted on the posting thread before the UI update, so
        // the later runLater block reads the settled state from the returned package.
        TaskPackage taskPackage = handleTaskPackageEnd(event.getTaskPackage());
        Platform.runLater(() -> {
          // 更新对应的历史Vo
          Optional<TaskPackageHistoryVo> optional = historyListProperty.stream()
              .filter(p -> p.getId().equals(taskPackage.getTaskPackageId())).findFirst();
          // A row deleted meanwhile has no match, and only the refresh and dialog below still run.
          if (optional.isPresent()) {
            TaskPackageHistoryVo historyVo = optional.get();
            historyVo.setState(taskPackage.getState());
            historyVo.setEndTime(taskPackage.getEndTime());
          }
          historyTableView.refresh();
          // Reloads the detail table for the current selection, which need not be the package that
          // just ended.
          TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
          initDetailTableData(taskPackageHistoryVo);
          PluginLoaderUtils.cleanup();

          LOGGER.info("{}任务包结束事件", taskPackage.getTaskPackageId());
          // The completion dialog appears for cancelled packages too, since this runs for every
          // end event.
          DialogUtils.info(new StringBuilder("医疗零漫游巡检任务包【").append(taskPackage.getTaskPackageName())
              .append("】已完成！").toString());
        });
      }

      /**
       * 任务结束事件
       *
       * @param event 任务结束事件
       */
      @Subscribe
      public void handleTaskEndEvent(TaskEndEvent event) {
        // Acts only when the finished task belongs to the selected package; tasks of other
        // packages are only logged.
        TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
        if (event.getTaskPackageId().equals(taskPackageHistoryVo.getId())) {
          Platform.runLater(() -> {
            // Marks the matching detail row as finished before the rebuild below replaces the list
            // with fresh VOs.
            Optional<TaskResultVo> optional = taskResultVoListProperty.stream()
                .filter(p -> p.getTaskId().equals(event.getTaskId())).findFirst();

            if (optional.isPresent()) {
              TaskResultVo taskResultVo = optional.get();
              taskResultVo.setTaskEndState(event.getTaskEndState().getText());
              taskResultVo.setTaskAbortReason(event.getAbortReason());
              taskResultVo.setProgress(100.0);
            }
            initDetailTableData(taskPackageHistoryVo);

          });
        }
        LOGGER.info("{}->{}任务结束事件", event.getTaskPackageId(), event.getTaskId());
      }
    };
    // The same key string is passed to unregister in preDestroy.
    EventBusUtils.register("com.prirarix.pctool.toolkit.medical.eventHandler", taskEventHandler);

  }

  /**
   * Loads the detail table for one package by one of two paths. A PROGRESS package converts its
   * live task items synchronously on the calling thread. Any other package reads stored details on
   * a background thread and binds them in the callback, then starts a further background query of
   * each task's upload state. A null stored result leaves the previous rows in place.
   */
  private void initDetailTableData(TaskPackageHistoryVo taskPackageHistoryVo) {
    if (taskPackageHistoryVo.getState().equals(TaskPackageState.PROGRESS)) {
      //显示进度
      List<MedicalTask> taskList = taskPackageHistoryVo.getTaskItems();
      List<TaskResultVo> taskResultVoList = medicalService.taskToTaskResultVo(taskList);
      // A new list property each call; the table's items property is bound bidirectionally to it,
      // so the table shows the newest list.
      taskResultVoListProperty = new SimpleListProperty<>(
          FXCollections.observableArrayList(taskResultVoList));
      taskDetailTableView.itemsProperty().bindBidirectional(taskResultVoListProperty);
      TableUtils.autoResizeColumns(taskDetailTableView);
    } else {
      ThreadUtils.runWithCallBack(() -> medicalService.showTaskDetail(taskPackageHistoryVo),
          result -> {
            List<TaskResultVo> taskResultVoList = (List<TaskResultVo>) result;
            if (Objects.nonNull(taskResultVoList)) {
              taskResultVoListProperty = new SimpleListProperty<>(
                  FXCollections.observableArrayList(taskResultVoList));
              taskDetailTableView.itemsProperty().bindBidirectional(taskResultVoListProperty);
              TableUtils.autoResizeColumns(taskDetailTableView);
              //获取日志是否上传
              ThreadUtils.run(() -> getLogUploadState(taskResultVoListProperty));
            }
          });
    }
  }

  /**
   * 处理完成的任务包
   *
   * @param taskPackage 任务包
   */
  private TaskPackage handleTaskPackageEnd(TaskPackage taskPackage) {
    // A cancelled package keeps CANCEL; any other end is COMPLETED when no task aborted and
    // COMPLETED_WITH_DIRTY otherwise. Example: 10 tasks with 2 aborted gives COMPLETED_WITH_DIRTY,
    // 0 aborted gives COMPLETED.
    if (taskPackage.getState().equals(TaskPackageState.CANCEL)) {
      taskPackage.setState(TaskPackageState.CANCEL);
    } else {
      if (taskPackage.getAbortedTaskCount() > 0) {
        taskPackage.setState(TaskPackageState.COMPLETED_WITH_DIRTY);
      } else {
        taskPackage.setState(TaskPackageState.COMPLETED);
      }
      // Log processing starts only for packages that were not cancelled, and runs asynchronously
      // with no callback.
      logsHandle(taskPackage.getTaskPackageId(), null);
    }
    // 任务包、子任务状态持久化
    TaskPackageHistory history = EntityUtils.toEntiry(taskPackage);
    // Saved right after the state is decided, without waiting for log processing, so the stored
    // record carries the final state.
    taskPackageHistoryService.saveOrUpdate(history);
    return taskPackage;
  }

  /**
   * 日志批处理
   *
   * @param callbackWhenTaskFinished
   */
  public void logsHandle(String taskPackageId,
      ThreadUtils.CallbackWhenTaskFinished<Object> callbackWhenTaskFinished) {
    // The package directory is resolved on the calling thread; the task works on its tasks and
    // logs subdirectories.
    File packageDir = MedicalPathUtils.getTasksPackageDir(taskPackageId);
    // Handles each task subdirectory in turn and reports progress to the dialog through title,
    // message and progress updates.
    Task<Void> task = new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        File tasksDir = new File(packageDir + "/tasks");
        File logsFile = new File(packageDir + "/logs");
        logsFile.mkdirs();
        // list() and listFiles() return null when the directory is missing, so this expects the
        // tasks directory to exist.
        int total = tasksDir.list().length;
        int currentCount = 0;
        updateTitle("日志处理");

        for (File taskDir : tasksDir.listFiles()) {
          // Cancellation is checked only between directories; a directory already being handled is
          // finished first.
          if (isCancelled()) {
            updateMessage("取消中...");
            break;
          }
          medicalService.logHandle(taskDir);
          // The count is printed before it is incremented: with 3 directories the messages read
          // 0/3, 1/3 and 2/3, and succeeded() then replaces the last one.
          updateMessage(
              new StringBuilder("已处理日志数        ").append(currentCount).append("/").append(total)
                  .toString());
          updateProgress(currentCount++, total);
        }
        return null;
      }

      @Override
      protected void succeeded() {
        super.succeeded();
        updateMessage("日志处理完成");
      }

      @Override
      protected void cancelled() {
        super.cancelled();
        updateMessage("取消中...");
      }
    };
    // The dialog is created on the FX thread because this method is called from the event-bus
    // handler's thread.
    Platform.runLater(() -> {
      // 进度条
      JFXAlert<Void> jfxDialog = DialogUtils.progress("巡检处理生成", loader, task);
      // When the task ends the dialog closes first, then the optional callback is invoked with
      // null.
      ThreadUtils.runWithCallBack(task, result -> {
        jfxDialog.close();
        if (callbackWhenTaskFinished != null) {
          callbackWhenTaskFinished.taskFinished(null);
        }
      });
    });
  }

  private void initTaskDetailTable() {
    // Column binding below relies on each column's fx:id equalling a TaskResultVo property name,
    // which PropertyValueFactory resolves.
    taskDetailTableView.getStyleClass().add("table-view-noSplitLine");
    /*
     * 任务详情表格初始化 1.操作列查看采集输出 激活状态显示取消按钮、进度条和进度 2.表格必须有id字段匹配@PropertyValueFactory
     */
    ObservableList<TableColumn<TaskResultVo, ?>> observableList = taskDetailTableView.getColumns();
    // 绑定成员属性
    for (TableColumn<TaskResultVo, ?> columnItem : observableList) {
      // Operate and state columns get custom cells; every other column gets the generic binding,
      // with taskId receiving a numeric comparator first.
      if ("operate".equals(columnItem.getId())) {
        detailTableOperateColumnBinding(columnItem);
      } else if ("taskEndState".equals(columnItem.getId())) {
        taskDetailTableStateColumnBinding(columnItem);
      } else {
        if ("taskId".equals(columnItem.getId())) {
          columnItem = taskIdComparator(columnItem);
        }
        TableUtils.bindingProperty(columnItem);
      }
    }

  }

  /**
   * Sorts task ids as integers so "9" comes before "10", where string order would put "10" first.
   * Every id must parse as an int; null or non-numeric text throws NumberFormatException during
   * sorting.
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
   * 任务采集输出回显
   *
   * @param task
   */
  private void openCommandEchoDialog(MedicalTask task) {
    // The echo text is re-read from the task's debug output every 500 ms, each read posted to the
    // FX thread that owns the bound property.
    StringProperty echoProperty = new SimpleStringProperty();
    //每500ms获取echo
    ScheduledFuture<?> future = ThreadUtils.scheduleAtFixedRate(
        () -> Platform.runLater(() -> echoProperty.set(
            task.getDebugOutput().toString())), 0, 500, TimeUnit.MILLISECONDS);

    // Only this close button cancels the polling timer.
    JFXButton okBtn = DialogUtils.createYesButton("关闭");
    List<JFXButton> btnList = new ArrayList<>();
    btnList.add(okBtn);
    JFXAlert<Void> dialog = DialogUtils.openWithFxmlAndBtns(loader, "回显命令",
        "platform:/plugin/com.prirarix.pctool.basic/fxml/command-echo.fxml", btnList);
    // Read right after the command-echo FXML was loaded by openWithFxmlAndBtns, so the loader
    // holds that view's controller.
    CommandEchoController echoController = loader.getController();
    echoController.bindEcho(echoProperty);
    okBtn.setOnAction(event -> {
      dialog.close();
      //关闭定时器
      future.cancel(true);

    });
    // Fills the text once from this thread without waiting for the first posted timer update.
    echoProperty.set(task.getDebugOutput().toString());
  }

  /**
   * Renders the task state column by the state text: ACTIVE shows a progress bar with a cancel
   * button, CANCELLING orange text, ABORTED red text with an icon whose tooltip gives the abort
   * reason, COMPLETED blue, CANCELED grey, anything else plain text. Empty cells clear text, style
   * and graphic so reused cells show nothing.
   */
  private void taskDetailTableStateColumnBinding(TableColumn<TaskResultVo, ?> columnItem) {
    TableColumn<TaskResultVo, String> col = (TableColumn<TaskResultVo, String>) columnItem;
    col.setCellFactory(column -> new TableCell<TaskResultVo, String>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null && !empty) {
          // A cell can be updated before its row has an item; it then returns without changing its
          // graphic.
          TaskResultVo taskResultVo = (TaskResultVo) getTableRow().getItem();
          if (taskResultVo == null) {
            return;
          }
          Text text = new Text(item);
          text.getStyleClass().add("de-sai-hei-bold");
          if (TaskState.ACTIVE.getText().equals(item)) {
            //如果为进行中则显示进展状态
            HBox hBox = createTaskDetailTableProgressCell(taskResultVo);
            setGraphic(hBox);
          } else if (TaskState.CANCELLING.getText().equals(item)) {
            text.setFill(Color.ORANGE);
            setGraphic(text);
          } else if (TaskState.ABORTED.getText().equals(item)) {
            HBox hBox = new HBox();
            Label exclamationLbl = new Label("\uf06a");
            // A blank or null abort reason falls back to the fixed unknown-reason tooltip.
            if (StringUtils.isBlank(taskResultVo.getTaskAbortReason())) {
              exclamationLbl.setTooltip(new Tooltip("未知原因"));
            } else {
              exclamationLbl.setTooltip(new Tooltip(taskResultVo.getTaskAbortReason()));
            }
            exclamationLbl.getStyleClass().add("font-awesome");
            exclamationLbl.setTextFill(Color.rgb(242, 87, 86));
            text.setFill(Color.rgb(242, 87, 86));
            hBox.getChildren().addAll(text, exclamationLbl);
            // 填充间隔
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
        } else {
          setText(null);
          setStyle("");
          setGraphic(null);
        }
      }
    });
    // Values come from the VO property named by the column's fx:id.
    col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
  }

  /**
   * 创建一个 任务进行时显示的 进度条
   *
   * @param taskResultVo 任务显示Vo
   * @return 进度条
   */
  private HBox createTaskDetailTableProgressCell(TaskResultVo taskResultVo) {
    // Null input gives a null graphic, which leaves the cell empty.
    if (Objects.isNull(taskResultVo)) {
      return null;
    }
    HBox hBox = new HBox();
    // 进度数字
    Label progressLbl = new Label("0%");
    progressLbl.setStyle("-fx-text-fill:#5599f4");
    // Label and bar are bound to the VO's properties, so later progress changes show without
    // rebuilding the cell.
    progressLbl.textProperty().bind(taskResultVo.progressTextProperty());
    // 进度条
    JFXProgressBar jfxBar = new JFXProgressBar();
    jfxBar.setPrefWidth(80);
    jfxBar.progressProperty().bind(taskResultVo.progressProperty());
    // 停止
    JFXButton cancleBtn = new JFXButton("\uf00d");
    cancleBtn.getStyleClass().addAll("font-awesome");
    cancleBtn.setStyle("-fx-text-fill:#f25555");
    // Cancels one task of the selected package in the dispatcher and shows CANCELLING at once; the
    // refresh makes the state cell redraw it as orange text.
    cancleBtn.setOnAction((event) -> {
      TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
      TaskDispatcher.getInstance().cancelTask(taskPackageHistoryVo.getId(), taskResultVo.getTaskId());
      taskResultVo.setTaskEndState(TaskState.CANCELLING.getText());
      taskDetailTableView.refresh();
      statService.func("pctool/com.prirarix.pctool.toolkit.medical/detail-list/cancel-medical-task",
          "用户在任务详情表格中取消了医疗零漫游巡检任务");
    });
    hBox.getChildren().addAll(progressLbl, jfxBar, cancleBtn);
    // 填充间隔
    hBox.setSpacing(5);
    hBox.setAlignment(Pos.CENTER);
    return hBox;
  }

  /**
   * Never returns null: with nothing selected yet it returns a new empty VO, so callers can call
   * its getters without a null check.
   */
  private TaskPackageHistoryVo taskPackageCurrentSelectItem() {
    if (currentSelectTaskPackageHistoryVo == null) {
      return new TaskPackageHistoryVo();
    }
    return currentSelectTaskPackageHistoryVo;
  }

  private void initHistoryTableData() {
    // 初始化表格数据
    List<TaskPackageHistoryVo> taskPackageHistoryVoList = new ArrayList<>();
    // Only packages of this one type, read for the logged-in user, are listed.
    TaskPackageType[] types = {TaskPackageType.MEIDCAL};
    // 历史任务包
    List<TaskPackageHistory> historyList = taskPackageHistoryService.selectAllWithLoginUser(types);
    taskPackageHistoryVoList = EntityUtils.toVo(historyList);
    // 转换模型
    // 正在运行的
    List<TaskPackage> taskPackageList = TaskDispatcher.getInstance().getTaskPackages();
    // 取历史表格数据id列表,判断运行的任务包是否存在与历史表格
    List<String> idList = taskPackageHistoryVoList.stream().map(p -> p.getId())
        .collect(Collectors.toList());
    for (TaskPackage taskPackage : taskPackageList) {
      if (idList.contains(taskPackage.getTaskPackageId())) {
        // get() cannot fail because idList was built from this same list and contains the id.
        TaskPackageHistoryVo taskPackageHistoryVo = taskPackageHistoryVoList.stream()
            .filter(p -> p.getId().equals(taskPackage.getTaskPackageId())).findFirst().get();
        taskPackageHistoryVoList.remove(taskPackageHistoryVo);
      }
    }
    ObservableList<TaskPackageHistoryVo> historyObservableList = FXCollections
        .observableArrayList(taskPackageHistoryVoList);
    // Clearing and refilling keeps the same observable list that the table is bound to.
    historyListProperty.clear();
    historyListProperty.addAll(historyObservableList);
    TableUtils.autoResizeColumns(historyTableView);

  }

  private void initListener() {
    // 事件监听
    // 返回
    goBackVBox.setOnMouseClicked(event -> {
      // Leaving is blocked only by PROGRESS rows; CANCELING rows do not count.
      long runningCount = historyTableView.getItems().stream()
          .filter(p -> p.getState() == TaskPackageState.PROGRESS).count();
      if (runningCount > 0) {
        DialogUtils.warn("有任务包正在运行，请等待任务包完成或取消任务包后退出");
      } else {
        // 切换回View
        StackPane stackPane = null;
        try {
          // The inspection screen is shown first and this screen's pane removed afterwards; a load
          // failure is only logged and the current screen stays.
          stackPane = FxmlLoaderUtils.loadWithCache(loader,
              "platform:/plugin/com.prirarix.pctool.inspect/fxml/inspect-main.fxml");
          FxmlLoaderUtils.show(contentPane, stackPane);
          contentPane.getChildren().remove(mainPane);
        } catch (IOException exp) {
          LOGGER.error("无法连接网络", exp);
        }
      }
    });

    // 新建
    newTaskPackageVBox.setOnMouseClicked(event -> {
      // 未登录手选登录
      if (!userService.isLogin()) {
        // Shows the login dialog and stops; the user has to click again after logging in.
        LoginDialogUtils.showLoginDialog(primaryStage);
        return;
      }
      List<String> customerNameList = customerService.selectAllWithLoginUser().stream()
          .map(p -> p.getName()).collect(Collectors.toList());
      // At least one customer of the logged-in user is needed before a package can be created.
      if (customerNameList.size() == 0) {
        DialogUtils
            .infoWithCallback("提示", "还未添加客户，请先添加客户！", result -> {
              JFXAlert dialog = (JFXAlert) result;
              dialog.close();
            });
        return;

      }
      // 打开巡检对话框,判断cpu和内存，提醒
      RuntimeUtils.cpuAndMemoryHint(512, 15);
      // Opens the customer chooser only after the login and customer checks passed and the
      // resource hint ran.
      openInspectWin();

    });

    // 删除
    delTaskPackageVBox.setOnMouseClicked(event -> {
      // Only checked rows that are neither PROGRESS nor CANCELING are deleted; checked running
      // rows are skipped without notice.
      List<TaskPackageHistoryVo> historyVoList = historyListProperty.get().stream()
          .filter(p -> p.isCheckBox() && !TaskPackageState.PROGRESS.equals(p.getState())
              && !TaskPackageState.CANCELING.equals(p.getState())).collect(Collectors.toList());
      if (historyVoList.size() > 0) {
        DialogUtils.confirmWithCallback("删除确认", "确定删除选中的记录？",
            result -> {
              JFXAlert dialog = (JFXAlert) result;
              // 删除历史数据库和本地文件，并刷新table
              try {
                // Rows leave the table only after the service call returns, so an IOException
                // keeps them listed and shows the error; the dialog closes in every case.
                medicalService.clearTaskPackage(historyVoList);
                historyTableView.getItems().removeAll(historyVoList);
                taskDetailTableView.getItems().clear();
                // Unchecks select-all once the table is empty so the header does not stay checked
                // over nothing.
                if (historyTableView.getItems().size() == 0 && checkBoxWithSelectAll.isSelected()) {
                  checkBoxWithSelectAll.setSelected(false);
                }
                String auditMsg = MessageFormat
                    .format("用户勾选删除了{0}条医疗零漫游巡检记录", historyVoList.size());
                statService
                    .func("pctool/com.prirarix.pctool.toolkit.medical/delete-medical-task", auditMsg);
              } catch (IOException exp) {
                DialogUtils.error(
                    new StringBuilder("任务包删除失败").append(exp.getMessage()).toString());
              } finally {
                dialog.close();
              }
            });
      } else {
        DialogUtils.warn("请勾选要删除的设备！");
      }
    });
    // Reloads stored packages, merges running ones on top and unchecks select-all.
    refreshVBox.setOnMouseClicked(event -> {
      initHistoryTableData();
      appendToHistoryTableView();
      checkBoxWithSelectAll.setSelected(false);
      statService.func("pctool/com.prirarix.pctool.toolkit.medical/refresh",
          "用户在医疗零漫游页面点击刷新按钮");
    });
  }

  /**
   * 新建任务
   */
  private void openInspectWin() {
    // The callback runs when the customer dialog is confirmed; an early return keeps the dialog
    // open so the user can correct the choice.
    DialogUtils.confirmWithFxmlAndCallback(loader, "请选择客户",
        "platform:/plugin/com.prirarix.pctool.toolkit.medical/fxml/choose-customer.fxml",
        result -> {
          JFXAlert dialog = (JFXAlert) result;
          // Guards the cast because the shared loader may hold another view's controller.
          if (loader.getController() instanceof ChooseCustomerController) {
            chooseCustomerController = loader.getController();
          }
          ChooseCustomerVo chooseCustomerVo = chooseCustomerController.getSelectItem();
          if (Objects.isNull(chooseCustomerVo)) {
            DialogUtils.info("请选择客户");
            return;
          }
          // Requires a non-empty device list whose every device is online; the helper shows the
          // message itself.
          boolean validate = chooseCustomerValidate(chooseCustomerVo.getDeviceList());
          if (!validate) {
            return;
          }
          // AC count picks the flow: 0 is rejected, 1 asks for confirmation and uses the first
          // device as the only AC, 2 asks which AC is internal, more than 2 is rejected.
          if (chooseCustomerVo.getAcCount() == 0) {
            DialogUtils.info("AC数量不能为0");
            return;
          }
          if (chooseCustomerVo.getAcCount() == 1) {
            //只有一台AC的情况
            DialogUtils
                .confirmWithCallback("提示", "该客户只添加了一台AC，请确认内外网AP是否为同一台AC管理，是否有遗漏。点击确认开始巡检",
                    confirmResult -> {
                      JFXAlert confirmDialog = (JFXAlert) confirmResult;
                      String taskPackageName = getTaskPackageName(chooseCustomerVo);
                      medicalService
                          .addToTaskPackage(taskPackageName, chooseCustomerVo.getCustomerName(),
                              chooseCustomerVo.getDeviceList().get(0), null);
                      // After queueing, the new running package is merged into the table and
                      // becomes the selection.
                      appendToHistoryTableView();
                      dialog.close();
                      confirmDialog.close();
                    });
          } else if (chooseCustomerVo.getAcCount() == 2) {
            //有两台AC的情况，选择内网AC
            context.set(ChooseCustomerVo.class, chooseCustomerVo);
            // The chosen customer is placed in the context before the choose-ac view loads, making
            // it available there through the context.
            DialogUtils
                .confirmWithFxmlAndCallback(loader, "请选择内网AC",
                    "platform:/plugin/com.prirarix.pctool.toolkit.medical/fxml/choose-ac.fxml",
                    confirmResult -> {
                      JFXAlert confirmDialog = (JFXAlert) confirmResult;
                      // Read inside the callback, when the loader still holds the choose-ac view's
                      // controller.
                      ChooseAcController chooseAcController = loader.getController();
                      String innerAcIp = chooseAcController.getInnerAcIp();
                      if (StringUtils.isBlank(innerAcIp)) {
                        DialogUtils.info("请选择内网AC");
                        return;
                      }
                      // The internal AC is the device with the chosen IP and the external AC the
                      // first device with another IP; both get() calls need such devices in the
                      // list.
                      Device innerAc = chooseCustomerVo.getDeviceList().stream()
                          .filter(p -> p.getIp().equals(innerAcIp)).findFirst().get();
                      Device outerAc = chooseCustomerVo.getDeviceList().stream()
                          .filter(p -> !p.getIp().equals(innerAcIp)).findFirst().get();
                      String taskPackageName = getTaskPackageName(chooseCustomerVo);
                      medicalService
                          .addToTaskPackage(taskPackageName, chooseCustomerVo.getCustomerName(),
                              innerAc, outerAc);
                      appendToHistoryTableView();
                      dialog.close();
                      confirmDialog.close();
                    });

          } else if (chooseCustomerVo.getAcCount() > 2) {
            //有两台以上AC的情况
            DialogUtils.info("一个客户下AC数量只能为1台或2台，请重新选择客户");
            return;

          }
          // Reached for counts 1 and 2 right after the follow-up dialog opens, before the user
          // confirms it.
          statService.pv("pctool/com.prirarix.pctool.toolkit.medical/add-medical-task",
              "新建医疗零漫游任务");
        });
  }

  /**
   * 生成一个任务包名称
   *
   * @param chooseCustomerVo 选择客户VO
   * @return 任务包名称
   */
  private String getTaskPackageName(ChooseCustomerVo chooseCustomerVo) {
    Date now = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    // Produces the customer name, " - ", then 14 digits from year down to second, so two packages
    // of one customer created in the same second get the same name.
    String taskPackageName = MessageFormat
        .format("{0} - {1}", chooseCustomerVo.getCustomerName(), sdf.format(now));
    return taskPackageName;
  }

  /**
   * 确认选中设备是否合法
   *
   * @param deviceList 设备列表
   * @return 是否是合规设备
   */
  private boolean chooseCustomerValidate(List<Device> deviceList) {
    // Null or empty lists are rejected before the online check.
    if (null == deviceList || deviceList.size() == 0) {
      DialogUtils.info("请选择需要巡检的设备！");
      return false;
    }
    //设备必须全部在线
    if (!checkIsOnline(deviceList)) {
      DialogUtils.info("设备必须全部在线，未在线的设备请先进行连通性测试！");
      return false;
    }
    return true;
  }

  /**
   * True only when every device's last state is ONLINE; an empty list yields true, which
   * chooseCustomerValidate has already ruled out.
   */
  private boolean checkIsOnline(List<Device> deviceList) {
    for (Device device : deviceList) {
      if (device.getLastState() != DeviceState.ONLINE) {
        return false;
      }
    }
    return true;
  }

  /**
   * 历史表格初始化
   */
  private void initHistoryTable() {
    // Table editing must be on for the taskName column's edit cells to commit.
    historyTableView.setEditable(true);
    /*
     * 历史表格初始化 表格必须有id字段匹配@PropertyValueFactory
     */
    ObservableList<TableColumn<TaskPackageHistoryVo, ?>> observableList = historyTableView
        .getColumns();

    // 绑定成员属性
    for (TableColumn<TaskPackageHistoryVo, ?> columnItem : observableList) {
      if ("operate".equals(columnItem.getId())) {
        historyTableOperateColumnBinding(columnItem);
      } else if ("checkBox".equals(columnItem.getId())) {
        bindingPropertyWithCheckBox(columnItem);
      } else if ("state".equals(columnItem.getId())) {
        historyTableStateColumnBinding(columnItem);
      } else if ("taskName".equals(columnItem.getId())) {
        // A committed name is written by primary key and the table redrawn; the callback's return
        // value is unused, hence null.
        TableUtils.bindingPropertyWithEdit(columnItem, value -> {
          taskPackageHistoryService.updateNameByPrimaryKey(value.getId(), value.getTaskName());
          historyTableView.refresh();
          return null;
        });
      } else {
        TableUtils.bindingProperty(columnItem);
      }
    }
    // 表格数据
    // 初始化表格数据
    ObservableList<TaskPackageHistoryVo> historyObservableList = FXCollections
        .observableArrayList(new ArrayList<>());
    // The property wraps an empty list; the later data methods fill this list.
    historyListProperty = new SimpleListProperty<>(historyObservableList);
    historyTableView.itemsProperty().bind(historyListProperty);

  }

  private void quickAction() {
    // Multiple selection lets Shift-click select a range, which the handler below turns into
    // checked rows.
    historyTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    historyTableView.setOnMouseClicked(event -> {
      // The row's own click handler has already flipped the clicked row; this then sets every
      // selected row, including that one, to checked. The select-all box is not updated here.
      if (event.isShiftDown() && event.getButton().equals(MouseButton.PRIMARY)) {
        ObservableList<TaskPackageHistoryVo> taskPackageHistoryVos = historyTableView
            .getSelectionModel().getSelectedItems();
        for (int i = 0; i < taskPackageHistoryVos.size(); i++) {
          taskPackageHistoryVos.get(i).setCheckBox(true);
        }
        return;
      }
      TaskPackageHistoryVo historyVo = historyTableView.getSelectionModel().getSelectedItem();
      if (Objects.isNull(historyVo)) {
        return;
      }

    });

    // 设置快捷键和提示
    checkBoxWithSelectAll.setTooltip(new Tooltip("使用快捷键可 CTRL+A 可全选"));
    // CTRL+A 全选快捷键
    KeyCombination cntrlA = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
    // Ctrl+A toggles the header box and then applies its new state to all rows.
    historyTableView.setOnKeyPressed(new EventHandler<KeyEvent>() {
      @Override
      public void handle(KeyEvent event) {
        if (cntrlA.match(event)) {
          checkBoxWithSelectAll.setSelected(!checkBoxWithSelectAll.isSelected());
          checkAllAction();
        }
      }
    });

  }

  /**
   * Applies the header state to every row, including running ones whose checkbox is disabled; the
   * delete filter skips those anyway.
   */
  private void checkAllAction() {
    if (checkBoxWithSelectAll.isSelected()) {
      historyTableView.getItems().forEach(item -> {
        item.setCheckBox(true);
      });
    } else {
      historyTableView.getItems().forEach(item -> {
        item.setCheckBox(false);
      });
    }
  }

  /**
   * 历史表格状态行渲染显示
   *
   * @param columnItem
   */
  private void historyTableStateColumnBinding(TableColumn<TaskPackageHistoryVo, ?> columnItem) {
    // Renders the package state column: PROGRESS shows a live progress cell with a cancel button,
    // any other state coloured text (COMPLETED blue, COMPLETED_WITH_DIRTY orange, CANCEL grey,
    // others default).
    TableColumn<TaskPackageHistoryVo, Object> col = (TableColumn<TaskPackageHistoryVo, Object>) columnItem;
    col.setCellFactory(column -> new TableCell<TaskPackageHistoryVo, Object>() {
      // Row and state last drawn by this cell instance, used to detect a state change of the same
      // row.
      private TaskPackageHistoryVo shownRow;
      private TaskPackageState shownState;

      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        //获取行绑定的值
        TaskPackageHistoryVo taskPackageHistoryVo = (TaskPackageHistoryVo) getTableRow().getItem();
        // The row item is read directly, so cells draw from the VO's current state even when the
        // cell value is unchanged.
        if (item != null && !empty && taskPackageHistoryVo != null) {
          if (TaskPackageState.PROGRESS.equals(taskPackageHistoryVo.getState())) {
            setStyle("");
            HBox hBox = createHistoryTableProgressCell(taskPackageHistoryVo);
            setGraphic(hBox);
          } else {
            String stateText = taskPackageHistoryVo.getState().getText();
            Text text = new Text(stateText);
            text.getStyleClass().add("de-sai-hei-bold");
            if (TaskPackageState.COMPLETED.equals(taskPackageHistoryVo.getState())) {
              text.setFill(Color.rgb(85, 153, 244));
            } else if (TaskPackageState.COMPLETED_WITH_DIRTY
                .equals(taskPackageHistoryVo.getState())) {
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
          // After refresh() the cell is redrawn with the same row and state, so the check fails
          // and no second refresh follows. Example: PROGRESS to COMPLETED triggers one refresh,
          // which rebuilds the operate cell with enabled buttons.
          shownRow = taskPackageHistoryVo;
          shownState = taskPackageHistoryVo.getState();
        } else {
          // Clearing the graphic matters because cells are reused for other rows and empty filler
          // rows.
          setText(null);
          setStyle("");
          setGraphic(null);
        }
      }
    });

    col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
  }

  /**
   * 创建一个 任务进行时显示的 进度条
   */
  private HBox createHistoryTableProgressCell(TaskPackageHistoryVo taskPackageHistoryVo) {
    if (Objects.isNull(taskPackageHistoryVo)) {
      return null;
    }
    HBox hBox = new HBox();
    // 进度数字
    Label progressLbl = new Label("0%");
    NumberStringConverter numberStringConverter = new NumberStringConverter();
    // Label and bar follow the row VO's bound properties, whose progress is the 0 to 1 fraction
    // set in toTaskPackageVo.
    progressLbl.textProperty().bind(taskPackageHistoryVo.progressTextProperty());
    progressLbl.setStyle("-fx-text-fill:#5599f4");
    // 进度条
    JFXProgressBar jfxBar = new JFXProgressBar();
    jfxBar.setPrefWidth(80);
    jfxBar.setPrefHeight(5);

    jfxBar.progressProperty().bind(taskPackageHistoryVo.progressProperty());
    // 停止
    JFXButton cancleBtn = new JFXButton("\uf00d");
    cancleBtn.getStyleClass().addAll("font-awesome");
    cancleBtn.setStyle("-fx-text-fill:#f25555");
    cancleBtn.setOnAction(event -> {
      ThreadUtils.run(() -> {
        // The dispatcher cancel runs off the FX thread; the row shows CANCELING at once, before
        // the dispatcher reacts.
        TaskDispatcher.getInstance().cancelTaskPackage(taskPackageHistoryVo.getId());
      });
      // CANCELING keeps the checkbox and operate buttons disabled and keeps the row out of bulk
      // delete, but no longer blocks going back.
      taskPackageHistoryVo.setState(TaskPackageState.CANCELING);
      taskDetailTableView.refresh();
      statService.func(
          "pctool/com.prirarix.pctool.toolkit.medical/task-list/cancel-medical-task",
          "用户在任务历史表格中取消了医疗零漫游巡检任务");
    });

    hBox.getChildren().addAll(progressLbl, jfxBar, cancleBtn);
    hBox.setAlignment(Pos.CENTER);

    // 填充间隔
    hBox.setSpacing(5);
    hBox.setAlignment(Pos.CENTER);
    return hBox;
  }

  /**
   * 框架选择项 绑定成员变量
   *
   * @param columnItem
   */
  private void bindingPropertyWithCheckBox(TableColumn<TaskPackageHistoryVo, ?> columnItem) {
    // Cell values come from the property named by the column's fx:id, which must match the VO's
    // check flag property.
    TableColumn<TaskPackageHistoryVo, Object> col = (TableColumn<TaskPackageHistoryVo, Object>) columnItem;
    col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
    // Each update builds a new checkbox: running or cancelling rows get a disabled, unbound box,
    // others are bound bidirectionally to the row's flag so clicks and checkAllAction stay in
    // step.
    col.setCellFactory(column -> new TableCell<TaskPackageHistoryVo, Object>() {
      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null && !empty) {
          TaskPackageHistoryVo historyVo = (TaskPackageHistoryVo) getTableRow().getItem();
          if (historyVo == null) {
            return;
          }
          TableColumn<TaskPackageHistoryVo, Boolean> checkBoxCol = (TableColumn<TaskPackageHistoryVo, Boolean>) columnItem;
          // 设置编辑和属性绑定
          JFXCheckBox checkBox = new JFXCheckBox();
          checkBoxCol.setEditable(true);
          // 进行中和取消中的任务包不可勾选
          if (TaskPackageState.PROGRESS.equals(historyVo.getState())
              || TaskPackageState.CANCELING.equals(historyVo.getState())) {
            checkBox.setDisable(true);
          } else {
            checkBox.selectedProperty().bindBidirectional(historyVo.checkBoxProperty());
          }
          // After a user click, the header box is set when every row is checked and cleared
          // otherwise.
          checkBox.setOnAction(event -> {
            // lookup searches only the table and its descendants, so this relies on the select-all
            // box having that id and sitting inside the table, such as in a column header.
            CheckBox selectAllBox = (CheckBox) historyTableView.lookup("#checkBoxWithSelectAll");
            long count = historyTableView.getItems().stream().filter(p -> p.isCheckBox()).count();
            if (count == historyTableView.getItems().size()) {
              selectAllBox.setSelected(true);
            } else {
              selectAllBox.setSelected(false);
            }
          });
          setGraphic(checkBox);
          setAlignment(Pos.CENTER);
        } else {
          setText(null);
          setStyle("");
          setGraphic(null);
        }
      }
    });
  }

  /**
   * 操作行渲染显示
   *
   * @param columnItem
   */
  private void historyTableOperateColumnBinding(TableColumn<TaskPackageHistoryVo, ?> columnItem) {
    TableColumn<TaskPackageHistoryVo, Object> col = (TableColumn<TaskPackageHistoryVo, Object>) columnItem;
    // Buttons are rebuilt from the row item on every update, so their enabled state follows the
    // package's current state after a refresh.
    col.setCellFactory(column -> new TableCell<TaskPackageHistoryVo, Object>() {
      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        //获取行绑定的值
        TaskPackageHistoryVo historyVo = (TaskPackageHistoryVo) getTableRow().getItem();
        if (historyVo == null || empty) {
          setGraphic(null);
          return;
        }
        HBox hBox = createHistoryTableOperateCell(historyVo);
        setGraphic(hBox);
        setAlignment(Pos.CENTER);
      }
    });
  }

  /**
   * 操作行渲染显示
   *
   * @param columnItem
   */
  private void detailTableOperateColumnBinding(TableColumn<TaskResultVo, ?> columnItem) {
    TableColumn<TaskResultVo, Object> col = (TableColumn<TaskResultVo, Object>) columnItem;
    // Rebuilt on every update, so the echo button's enabled state follows the task's current state
    // text.
    col.setCellFactory(column -> new TableCell<TaskResultVo, Object>() {
      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        //获取行绑定的值
        TaskResultVo taskResultVo = (TaskResultVo) getTableRow().getItem();
        if (taskResultVo == null || empty) {
          setGraphic(null);
          return;
        }
        HBox hBox = createDetailTableOperateCell(taskResultVo);
        setGraphic(hBox);
        setAlignment(Pos.CENTER);
      }
    });
  }

  /**
   * 创建历史界面上的操作按钮
   *
   * @param historyVo 历史任务包显示Vo
   * @return 操作框
   */
  protected HBox createHistoryTableOperateCell(TaskPackageHistoryVo historyVo) {
    HBox hBox = new HBox();
    JFXButton ruleListBtn = new JFXButton("\uf03a");
    ruleListBtn.setTooltip(new Tooltip("查看巡检结果"));
    ruleListBtn.getStyleClass().addAll("font-awesome", "icon");
    ruleListBtn.setCursor(Cursor.HAND);
    // The chosen VO is put into the context before the result view loads, and the view is stacked
    // on top of contentPane.
    ruleListBtn.setOnAction(event -> {
      context.set(TaskPackageHistoryVo.class, historyVo);
      StackPane resultStackPane = FxmlLoaderUtils
          .load(loader, "platform:/plugin/com.prirarix.pctool.toolkit.medical/fxml/inspect-result.fxml");
      contentPane.getChildren().add(resultStackPane);
      resultStackPane.toFront();
      statService
          .pv("pctool/com.prirarix.pctool.toolkit.medical/task-list/check-result",
              "用户在医疗零漫游任务列表处点击查看巡检结果");
    });
    hBox.getChildren().add(ruleListBtn);
    // 查看日志
    JFXButton logBtn = new JFXButton("\uf0f6");
    logBtn.setTooltip(new Tooltip("查看日志"));
    logBtn.getStyleClass().addAll("font-awesome", "icon");
    logBtn.setCursor(Cursor.HAND);
    // Log generation and opening run on a background thread inside the helper.
    logBtn.setOnAction(event -> {
      openLogDirAndValidateLogs(historyVo.getId());
      statService
          .func("pctool/com.prirarix.pctool.toolkit.medical/task-list/check-log",
              "用户在医疗零漫游任务列表处点击查看日志文件");
    });
    hBox.getChildren().add(logBtn);
    // 查看报告
    JFXButton reportBtn = new JFXButton("\uf1c2");
    reportBtn.setTooltip(new Tooltip("查看报告"));
    reportBtn.getStyleClass().addAll("font-awesome", "icon");
    reportBtn.setCursor(Cursor.HAND);
    reportBtn.setOnAction(event -> {
      // A loading mask is shown for 2000 ms while the report is built with the second argument set
      // to true.
      LoadingUtils.show(contentPane, 2000L);
      reportService.createReport(historyVo, true);
      statService
          .func("pctool/com.prirarix.pctool.toolkit.medical/task-list/check-report",
              "用户在医疗零漫游任务列表处点击查看报告文档");
    });
    hBox.getChildren().add(reportBtn);
    //上传巡检数据到云端
    JFXButton uploadBtn = new JFXButton("\uf0ee");
    uploadBtn.setTooltip(new Tooltip("巡检数据上传云端"));
    uploadBtn.getStyleClass().addAll("font-awesome", "icon");
    uploadBtn.setCursor(Cursor.HAND);
    uploadBtn.setOnAction(event -> {
      // The report is built with the second argument false before the upload starts.
      reportService.createReport(historyVo, false);
      uploadLogData(historyVo.getId());
      statService
          .func("pctool/com.prirarix.pctool.toolkit.medical/task-list/upload-data",
              "用户在医疗零漫游任务列表处将巡检数据上传到云端");
    });

    hBox.getChildren().add(uploadBtn);
    // 删除
    JFXButton delBtn = new JFXButton("\uf1f8");
    delBtn.setTooltip(new Tooltip("删除"));
    delBtn.setCursor(Cursor.HAND);
    delBtn.getStyleClass().addAll("font-awesome", "icon");
    // Unlike bulk delete, the row leaves both tables before the service call; the dialog still
    // closes in finally when an IOException occurs.
    delBtn.setOnAction(event -> DialogUtils.confirmWithCallback("删除确认", "确定删除此记录？",
        result -> {
          JFXAlert dialog = (JFXAlert) result;
          historyTableView.getItems().remove(historyVo);
          taskDetailTableView.getItems().clear();
          try {
            medicalService.clearTaskPackage(historyVo);
            String auditMsg = MessageFormat
                .format("用户删除了任务名称为：{0}的医疗零漫游巡检任务", historyVo.getTaskName());
            statService
                .func("pctool/com.prirarix.pctool.toolkit.medical/task-list/delete-medical-task", auditMsg);
            if (historyTableView.getItems().size() == 0 && checkBoxWithSelectAll.isSelected()) {
              checkBoxWithSelectAll.setSelected(false);
            }

          } catch (IOException exp) {
            DialogUtils.error(new StringBuilder("任务包删除失败").append(exp.getMessage()).toString());
          } finally {
            dialog.close();
          }
        }));

    hBox.getChildren().add(delBtn);
    hBox.setAlignment(Pos.CENTER);
    hBox.setSpacing(15);
    // 进行中的任务禁止操作按钮
    if (TaskPackageState.PROGRESS.equals(historyVo.getState())
        || TaskPackageState.CANCELING.equals(historyVo.getState())) {
      ruleListBtn.setDisable(true);
      uploadBtn.setDisable(true);
      reportBtn.setDisable(true);
      logBtn.setDisable(true);
      delBtn.setDisable(true);
    }
    return hBox;
  }

  /**
   * 创建详情界面上的操作按钮
   *
   * @param taskResultVo 任务显示Vo
   * @return 操作框
   */
  protected HBox createDetailTableOperateCell(TaskResultVo taskResultVo) {
    HBox hBox = new HBox();
    JFXButton cmdEchoBtn = new JFXButton("\uf2b0");
    cmdEchoBtn.setTooltip(new Tooltip("查看采集输出"));
    cmdEchoBtn.setCursor(Cursor.HAND);
    cmdEchoBtn.getStyleClass().addAll("font-awesome", "icon");
    // Looks up the live task in the dispatcher by package and task id.
    cmdEchoBtn.setOnAction(event -> {
      MedicalTask task = TaskDispatcher.getInstance()
          .getTask(taskResultVo.getTaskPackageId(), taskResultVo.getTaskId());
      openCommandEchoDialog(task);
    });
    hBox.getChildren().add(cmdEchoBtn);
    hBox.setAlignment(Pos.CENTER);
    hBox.setSpacing(15);
    // Only a task whose state text is ACTIVE keeps the echo button enabled.
    if (!TaskState.ACTIVE.getText().equals(taskResultVo.getTaskEndState())) {
      //结束不显示采集输出
      cmdEchoBtn.setDisable(true);
    }
    return hBox;
  }

  /**
   * 日志上传
   *
   * @param taskPackageId
   */
  private void uploadLogData(String taskPackageId) {
    // Stops with an error dialog when the package's tasks directory is missing.
    if (!runBeforeValidate(taskPackageId)) {
      return;
    }
    boolean hasLogFlag = false;
    // Missing logs are generated first and the upload starts from the generation callback;
    // existing logs are uploaded at once.
    hasLogFlag = logService.checkHasLog(taskPackageId);
    if (!hasLogFlag) {
      createLogs(taskPackageId, result -> uploadLog(taskPackageId));
    } else {
      uploadLog(taskPackageId);
    }

  }

  /**
   * 发起网络请求上传日志
   *
   * @param taskPackageId
   */
  public void uploadLog(String taskPackageId) {
    // The package directory is zipped for upload; the tasks directory drives the loop, one request
    // per task directory.
    File packageDir = MedicalPathUtils.getTasksPackageDir(taskPackageId);
    File tasksDir = MedicalPathUtils.getTasksDir(taskPackageId);
    List<String> errorList = new ArrayList<>();
    // Sends one multipart request per task directory that yields upload data; parsed data goes as
    // JSON in a form field next to the zipped package.
    Task<Void> task = new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        int total = tasksDir.list().length;
        int currentCount = 0;
        updateTitle("日志上传");
        updateProgress(currentCount, total);
        for (File taskDir : tasksDir.listFiles()) {
          if (this.isCancelled()) {
            this.updateMessage("取消中...");
            break;
          }
          try {
            // 获取MultipartRequest实例
            MultipartRequest multipart = new MultipartRequest(
                new StringBuilder(String.valueOf(CommonProperties.BASE_URL))
                    .append("/anno/api/medical/upload").toString(),
                "utf-8");
            //数据预提取
            LogUploadDataDto logUploadData = logService.getUploadData(taskDir.getAbsolutePath());
            // A task directory with no upload data sends nothing and is still counted.
            if (logUploadData != null) {
              // The zip holds the whole package directory, not only this task directory, and is
              // rebuilt and deleted for every task with data.
              File zipFile = new File(packageDir + ".zip");
              CompressUtil.compressDir(packageDir, zipFile);
              multipart.addFilePart("medicalData", zipFile);
              //上传固定和动态数据
              Gson gson = new Gson();
              multipart.addFormField("logUploadData", gson.toJson(logUploadData));
              multipart.finish();
              FileUtils.deleteQuietly(zipFile);
            }
          } catch (IOException exp) {
            String errorMsg = "";
            // A message containing "500" or "404" is reported as a server error, any other
            // IOException as a connection problem.
            if (exp.getMessage().contains("500") || exp.getMessage().contains("404")) {
              errorMsg = "服务器处理发生错误！";
            } else {
              errorMsg = "无法与服务器建立连接，请检查网络";
            }
            LOGGER.error(errorMsg, exp);
            errorList.add(errorMsg);
            DialogUtils.error(errorMsg);
            // The thrown RuntimeException ends the loop and fails the task, so failed() runs
            // instead of succeeded() and the collected errors are not summarised.
            throw new RuntimeException();
          } catch (Exception exp) {
            errorList.add(new StringBuilder("日志上传发生错误！").append(exp.getMessage()).toString());
            LOGGER.error("日志上传发生错误！", exp);
          }
          this.updateMessage(
              new StringBuilder("已上传日志数        ").append(currentCount).append("/").append(total)
                  .toString());
          // Same count pattern as log generation: with N directories the last message reads N-1/N.
          this.updateProgress(currentCount++, total);
        }
        return null;
      }

      @Override
      protected void succeeded() {
        super.succeeded();
        this.updateMessage("日志上传完成");
        // Any recorded error replaces the success message with a dialog listing every reason on
        // separate lines.
        if (errorList.size() > 0) {
          String errorStr = String.join("\r\n", errorList);
          DialogUtils.errorWithText(
              new StringBuilder("上传完成，部分日志上传失败，原因如下：\n").append(errorStr).toString());
        } else {
          DialogUtils.info("日志上传成功！");
        }
      }

      @Override
      protected void cancelled() {
        super.cancelled();
        this.updateMessage("取消中...");
      }

      @Override
      protected void failed() {
        super.failed();
        this.updateMessage("日志上传失败!");
      }
    };
    JFXAlert<Void> jfxDialog = DialogUtils.progress("日志上传", loader, task);
    // 开启异步任务
    ThreadUtils.runWithCallBack(task, result -> {
      // 关闭进度条
      jfxDialog.close();
    });
  }

  /**
   * 请求服务器端方法获取日志上传情况（异步）
   *
   * @param taskResultVoListArg 设备数据列表
   */
  public synchronized void getLogUploadState(ListProperty<TaskResultVo> taskResultVoListArg) {
    // 判断网络连通性
    boolean isOk = NetUtils.getNetStatus();
    // Without network the method returns and every row keeps its current upload state text.
    if (!isOk) {
      return;
    }
    // The wrapper gives access to the same VO objects the detail table shows, so the setters below
    // update visible rows; synchronized makes overlapping calls run one after another.
    ListProperty<TaskResultVo> taskResultVoList = new SimpleListProperty<>(taskResultVoListArg);
    // Each row sends its customer name, package id and creation month as yyyyMM.
    for (int i = 0; i < taskResultVoList.size(); i++) {
      try {
        //发起网络请求
        MultipartRequest multipart = new MultipartRequest(
            new StringBuilder(String.valueOf(CommonProperties.BASE_URL))
                .append("/anno/api/medical/findDataUploadState").toString(),
            Charsets.UTF_8.name());
        multipart
            .addFormField("customerName", taskResultVoList.get(i).getCustomerName());
        multipart
            .addFormField("taskPackageId", taskResultVoList.get(i).getTaskPackageId());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        String date = sdf.format(taskResultVoList.get(i).getTaskCreatedDate());
        multipart.addFormField("taskCreateDate", date.trim());
        String respons = multipart.finish();
        Gson gsonExt = new Gson();
        LogUploadStateDto logUploadStateDto = gsonExt.fromJson(respons, LogUploadStateDto.class);
        // Uploaded rows show the state, the latest score and the upload date from the response.
        if (logUploadStateDto.getLogUploadState()) {
          //已上传
          taskResultVoList.get(i).setLogUploadState("已上传");
          //显示分数
          taskResultVoList.get(i)
              .setLogLatestScore(String.valueOf(logUploadStateDto.getLogLatestScore()));
          //显示报告时间
          taskResultVoList.get(i).setLogUploadDate(logUploadStateDto.getLogUploadDate());
        } else {
          //未上传状态进行其他判断
          String dateString = "2018-08-03 00:00:00";
          // The fixed cutoff text is parsed here; tasks created before it are reported as too
          // early.
          SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
          Date supportDate = simpleDateFormat.parse(dateString);
          //是否是正常终止状态，正常终止状态才可以上传
          if (!taskResultVoList.get(i).getTaskEndState().equals(TaskState.COMPLETED.getText())) {
            taskResultVoList.get(i).setLogUploadState("巡检未正常结束");
          } else if (taskResultVoList.get(i).getTaskCreatedDate().getTime() < supportDate.getTime()) {
            taskResultVoList.get(i).setLogUploadState("日志过早暂不支持");
          } else if (StringUtils.isBlank(taskResultVoList.get(i).getSerialNumber())) {
            //没有序列号则不显示上传
            taskResultVoList.get(i).setLogUploadState("序列号为空");
          } else {
            taskResultVoList.get(i).setLogUploadState("未上传");
          }
        }
      } catch (IOException exp) {
        LOGGER.error("无法连接网络", exp);
        taskResultVoList.get(i).setLogUploadState("无法连接网络");
      } catch (Exception exp) {
        LOGGER.error("未知错误！", exp);
        taskResultVoList.get(i).setLogUploadState("未知错误");
      }
    }
  }

  /**
   * 打开日志目录
   *
   * @param taskPackageId 任务包ID
   */
  private void openLogDirAndValidateLogs(String taskPackageId) {
    // The directory check and log check run off the FX thread; createLogs posts its dialog back to
    // the FX thread.
    ThreadUtils.run(() -> {
      if (!runBeforeValidate(taskPackageId)) {
        return;
      }
      boolean hasLogFlag;
      hasLogFlag = logService.checkHasLog(taskPackageId);
      if (!hasLogFlag) {
        createLogs(taskPackageId, result -> openLogDir(taskPackageId));
      } else {
        openLogDir(taskPackageId);
      }
    });
  }

  /**
   * 打开日志目录
   *
   * @param taskPackageId
   */
  private void openLogDir(String taskPackageId) {
    File logsDir = MedicalPathUtils.getLogsDir(taskPackageId);
    // Opens the package's logs directory.
    RuntimeUtils.openDir(logsDir);
  }

  /**
   * 日志批量生成
   *
   */
  public void createLogs(String taskPackageId, ThreadUtils.CallbackWhenTaskFinished<Object> callbackWhenTaskFinished) {
    // Same flow as logsHandle, but each task directory goes to logService.createLog and the
    // progress texts differ.
    File packageDir = MedicalPathUtils.getTasksPackageDir(taskPackageId);
    Task<Void> task = new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        File tasksDir = new File(packageDir + "/tasks");
        File logsFile = new File(packageDir + "/logs");
        logsFile.mkdirs();
        int total = tasksDir.list().length;
        int currentCount = 0;
        updateTitle("日志生成");

        for (File taskDir : tasksDir.listFiles()) {
          if (isCancelled()) {
            updateMessage("取消中...");
            break;
          }
          logService.createLog(taskDir.getAbsolutePath());
          updateMessage(
              new StringBuilder("已生成日志数        ").append(currentCount).append("/").append(total)
                  .toString());
          updateProgress(currentCount++, total);
        }
        return null;
      }

      @Override
      protected void succeeded() {
        super.succeeded();
        updateMessage("日志创建完成");
      }

      @Override
      protected void cancelled() {
        super.cancelled();
        updateMessage("取消中...");
      }

    };
    // The dialog is created through runLater because callers such as openLogDirAndValidateLogs run
    // on a background thread.
    Platform.runLater(() -> {
      // 进度条
      JFXAlert<Void> jfxDialog = DialogUtils.progress("巡检日志生成", loader, task);
      ThreadUtils.runWithCallBack(task, result -> {
        jfxDialog.close();
        if (callbackWhenTaskFinished != null) {
          callbackWhenTaskFinished.taskFinished(null);
        }
      });
    });
  }

  /**
   * Returns false and shows an error when the package's tasks directory no longer exists, for
   * example after its files were deleted outside the program.
   */
  public boolean runBeforeValidate(String taskPackageId) {
    File tasksDir = MedicalPathUtils.getTasksDir(taskPackageId);
    if (!tasksDir.exists()) {
      DialogUtils.error("任务包文件不存在，请确认是否被删除！！！");
      return false;
    }
    return true;
  }

  /**
   * Unregisters the subscriber with the same key used in taskEventHandle, so later events no
   * longer reach this controller.
   */
  @PreDestroy
  public void preDestroy() {
    EventBusUtils.unregister("com.prirarix.pctool.toolkit.medical.eventHandler", taskEventHandler);
  }

}
