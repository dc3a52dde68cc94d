/*
 * Runs the batch device configuration page: a history table lists task packages, merging stored
 * records with the packages TaskDispatcher currently holds, and a detail table lists the tasks of
 * the selected package. init sets up both tables and their listeners, starts a 500 ms poll that
 * copies live dispatcher progress into rows already shown, and registers an event-bus subscriber
 * for package begin, package end and task end. A new package comes from two chained dialogs
 * (device selection, then command input); it is handed to ConfigCollectService and prepended to
 * the history list. When a package ends, its final state is chosen, configuration output is
 * generated through configHandle, and the record is saved. currentSelectTaskPackageHistoryVo is
 * the selection that the click handlers, the poll, the event handlers and the cancel buttons
 * share.
 */
package com.prirarix.pctool.toolkit.config.ui.controller;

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
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.toolkit.config.domain.ConfigCollectTask;
import com.prirarix.pctool.toolkit.config.domain.TaskPackage;
import com.prirarix.pctool.inspect.domain.TaskState;
import com.prirarix.pctool.toolkit.config.event.TaskEndEvent;
import com.prirarix.pctool.toolkit.config.event.TaskPackageBeginEvent;
import com.prirarix.pctool.toolkit.config.event.TaskPackageEndEvent;
import com.prirarix.pctool.toolkit.config.misc.TaskDispatcher;
import com.prirarix.pctool.toolkit.config.misc.TaskResult;
import com.prirarix.pctool.toolkit.config.service.ConfigCollectService;
import com.prirarix.pctool.toolkit.config.ui.component.dialog.ConfigDialogUtils;
import com.prirarix.pctool.toolkit.config.util.EntityUtils;
import com.prirarix.pctool.toolkit.config.vo.TaskPackageHistoryVo;
import com.prirarix.pctool.toolkit.config.vo.TaskResultVo;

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
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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
import javafx.stage.Stage;
import javafx.util.converter.NumberStringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量配置工具 控制器
 */
@Singleton
public class ConfigCollectMainController extends BaseFxController {

	/**
	 * Path segment placed between the plugin prefix and the action in every statistics id built
	 * here, giving ids such as
	 * "pctool/com.prirarix.pctool.toolkit.config/batch_config_tool/refresh".
	 */
	private static final String STAT_PAGE = "batch_config_tool/";

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigCollectMainController.class);

	/**
	 * Raw text of the command dialog. It is read when "完成" is pressed and split on "\n" into one
	 * command per line.
	 */
	private String commandList;

	/**
	 * Devices returned by the device selection dialog, captured in openInspectWin and then
	 * validated by deviceConfigTask.
	 */
	private List<DeviceVo> deviceVoList;

	@FXML
	private CheckBox checkBoxWithSelectAll;

	/**
	 * Its items property is bound to historyListProperty in initHistoryTable, so getItems() and
	 * historyListProperty.get() return the same list, and a removal through either one is seen by
	 * both.
	 */
	@FXML
	private volatile TableView<TaskPackageHistoryVo> historyTableView;

	@FXML
	private VBox newTaskPackageVBox;

	@FXML
	private VBox delTaskPackageVBox;

	@FXML
	private VBox refreshVBox;

	@FXML
	private StackPane configPane;

	/**
	 * Shared loader for the device selection, progress, echo and view-command dialogs. Whatever it
	 * loaded last is what getController() returns, so each caller reads the controller straight
	 * after its own load.
	 */
	@Inject
	@LocalInstance
	private FXMLLoader loader;

	/**
	 * Kept apart from loader so that loading the command view does not replace the controller that
	 * the device dialog, which stays open beneath it, reads from loader.
	 */
	@Inject
	@LocalInstance
	private FXMLLoader commandLoader;

	@Inject
	private Stage primaryStage;

	@Inject
	private StackPane contentPane;

	@Inject
	private UserService userService;

	@Inject
	private CustomerService customerService;

	@Inject
	private ConfigCollectService configCollectService;

	@Inject
	private TaskPackageHistoryService taskPackageHistoryService;

	@Inject
	private StatService statService;

	/**
	 * Created in initHistoryTable, so that method has to run before initHistoryTableData clears
	 * and refills it.
	 */
	private ListProperty<TaskPackageHistoryVo> historyListProperty;

	@FXML
	private TableView<TaskResultVo> taskDetailTableView;

	/**
	 * Null until a row is clicked or a package is appended. Readers go through
	 * taskPackageCurrentSelectItem, which substitutes an empty object while it is null.
	 */
	private TaskPackageHistoryVo currentSelectTaskPackageHistoryVo;

	/**
	 * Subscriber object registered in taskEventHandle and unregistered in preDestroy under the
	 * same key.
	 */
	private Object taskEventHandler = null;

	/**
	 * Replaced by a new property each time initDetailTableData runs; handleTaskEndEvent searches
	 * whichever one is current.
	 */
	private ListProperty<TaskResultVo> taskResultVoListProperty;

	@Inject
	private IEventBroker eventBroker;

	/**
	 * Customer picked in the device dialog. It is used in the statistics message and as the first
	 * part of the new package name.
	 */
	private String customerName;

	@Override
	public void init(URL location, ResourceBundle resources) {
		// Order matters: initHistoryTable creates historyListProperty, which initHistoryTableData
		// then fills. Listeners are wired before the poll and the event subscriber start touching
		// the tables.
		initHistoryTable();
		initHistoryTableData();
		initHistoryTableListener();
		initTaskDetailTable();
		initListener();
		refreshTaskTablePeriodically();
		taskEventHandle();
	}

	/**
	 * 追加到历史表格
	 */
	private void appendToHistoryTableView() {
		// Builds a view object for every package the dispatcher holds and drops those whose id is
		// already a row. The rest are prepended, so new packages appear on top. For example, if
		// the dispatcher holds A and B and the table already shows A, only B is inserted, at index
		// 0, and it becomes the selection.
		List<TaskPackageHistoryVo> runningList = toTaskPackageVo(TaskDispatcher.getInstance().getTaskPackages());
		Iterator<TaskPackageHistoryVo> iterator = runningList.iterator();
		while (iterator.hasNext()) {
			TaskPackageHistoryVo runningItem = iterator.next();
			boolean exist = historyTableView.getItems().stream().filter(p -> p.getId().equals(runningItem.getId()))
					.count() > 0;
			if (exist) {
				iterator.remove();
			}
		}
		// Index 0 puts the remaining running packages above all stored history rows.
		historyListProperty.get().addAll(0, runningList);
		System.out.println("任务包完开始大小：" + historyListProperty.get().size());
		if (runningList.size() > 0) {
			// The first prepended package becomes the selection, and the detail table switches to
			// its tasks. If nothing was new, the selection and detail table are left as they were.
			currentSelectTaskPackageHistoryVo = runningList.get(0);
			TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
			initDetailTableData(taskPackageHistoryVo);
		}
	}

	/**
	 * 批量配置 历史表单监听器
	 */
	private void initHistoryTableListener() {
		// Copies the select-all box's new value onto every row.
		checkBoxWithSelectAll.setOnAction(event -> {
			checkAllAction();
		});
		// A primary click on a non-empty row shows that package's tasks, makes it the selection
		// and toggles its check flag. Select-all is then ticked only when every row is checked;
		// with 3 rows and 2 checked after the click, it is cleared.
		historyTableView.setRowFactory(tv -> {
			TableRow<TaskPackageHistoryVo> row = new TableRow<TaskPackageHistoryVo>();
			row.setOnMouseClicked(event -> {
				if (!row.isEmpty() && event.getButton() == MouseButton.PRIMARY) {
					TaskPackageHistoryVo taskPackageHistoryVo = row.getItem();
					// The detail table is filled from the clicked object itself, so it does not
					// matter that the shared selection is only updated on the next line.
					initDetailTableData(taskPackageHistoryVo);
					currentSelectTaskPackageHistoryVo = taskPackageHistoryVo;
					taskPackageHistoryVo.setCheckBox(!taskPackageHistoryVo.isCheckBox());
					long count = historyTableView.getItems().stream().filter(p -> p.isCheckBox()).count();
					if (count == historyTableView.getItems().size()) {
						checkBoxWithSelectAll.setSelected(true);
					} else {
						checkBoxWithSelectAll.setSelected(false);
					}
				}
			});
			return row;
		});
		// Table-level handlers for shift-click and Ctrl+A, separate from the per-row click handler
		// above.
		quickAction();
	}

	/**
	 * 周期性任务 刷新表单
	 */
	private void refreshTaskTablePeriodically() {
		// First run after 200 ms, then every 500 ms. Each run only queues updateTableData's work
		// on the FX thread.
		ThreadUtils.scheduleAtFixedRate(() -> {
			// 刷新表格
			updateTableData();
		}, 200, 500, TimeUnit.MILLISECONDS);
	}

	/**
	 * 更新 历史表单 和 详情表单
	 */
	private void updateTableData() {
		// Runs on the FX thread. For each package the dispatcher holds, it finds the row with the
		// same id and refreshes it from a freshly built object. Packages without a row are not
		// added here; that happens only in appendToHistoryTableView.
		Platform.runLater(() -> {
			List<TaskPackage> taskPackageList = TaskDispatcher.getInstance().getTaskPackages();
			List<TaskPackageHistoryVo> runningList = toTaskPackageVo(taskPackageList);
			for (int i = 0; i < runningList.size(); i++) {
				TaskPackageHistoryVo runnintitem = runningList.get(i);
				Optional<TaskPackageHistoryVo> optianl = historyTableView.getItems().stream()
						.filter(p -> p.getId().equals(runnintitem.getId())).findFirst();
				if (optianl.isPresent()) {
					TaskPackageHistoryVo historyVo = optianl.get();
					// The row's check flag and state are put on the fresh object first. Both
					// objects then agree on these two fields, so copyProperties cannot reset them
					// to the PROGRESS value that toTaskPackageVo sets, nor clear a user's tick.
					runnintitem.setCheckBox(historyVo.isCheckBox());
					runnintitem.setState(historyVo.getState());
					BeanUtilsExt.copyProperties(historyVo, runnintitem);
					// Only the selected package's detail rows are updated. Each of its tasks is
					// matched by task id to a detail row, which takes the task's state text and
					// progress.
					if (currentSelectTaskPackageHistoryVo != null
							&& currentSelectTaskPackageHistoryVo.getId().equals(historyVo.getId())) {
						List<ConfigCollectTask> taskList = historyVo.getTaskItems();
						for (int j = 0; j < taskList.size(); j++) {
							ConfigCollectTask task = taskList.get(j);
							Optional<TaskResultVo> taskOptional = taskDetailTableView.getItems().stream()
									.filter(p -> p.getTaskId().equals(task.getTaskId())).findFirst();
							if (taskOptional.isPresent()) {
								TaskResultVo taskResultVo = taskOptional.get();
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
	 * 任务信息 转 每个 任务包数字信息 任务包历史Vo
	 * 
	 * @param taskPackageList
	 * @return
	 */
	private List<TaskPackageHistoryVo> toTaskPackageVo(List<TaskPackage> taskPackageList) {
		// Maps each dispatcher package to a new history view object. Progress is divided by 100 to
		// give the 0 to 1 fraction a progress bar takes; 45 becomes 0.45.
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
			taskPackageHistoryVo.setProgress(Double.valueOf(taskPackage.getProgress()) / 100);
			// Always PROGRESS, whatever the package's own state. Rows already shown keep their
			// state through updateTableData, and the end handler sets the final state.
			taskPackageHistoryVo.setState(TaskPackageState.PROGRESS);
			taskPackageHistoryVo.setTaskItems(taskPackage.getTaskItems());
			taskPackageHistoryVoList.add(taskPackageHistoryVo);
		});
		return taskPackageHistoryVoList;
	}

	/**
	 * 任务 开始 和 结束 事件处理
	 */
	private void taskEventHandle() {
		// 消息队列
		taskEventHandler = new Object() {
			/**
			 * 任务事件监听
			 * 
			 * @param event
			 */
			@Subscribe
			public void handleTaskPackageBeginEvent(TaskPackageBeginEvent event) {
				// 刷新表单
				historyTableView.refresh();
				taskDetailTableView.refresh();
				// The begin event only redraws both tables. The new package's row comes from
				// appendToHistoryTableView when the package is created, not from this event.
				LOGGER.info("{}任务包开始事件", event.getTaskPackageId());
			}

			/**
			 * 任务事件监听
			 * 
			 * @param event
			 */
			@Subscribe
			public void handleTaskPackageEndEvent(TaskPackageEndEvent event) {
				System.out.println("historyListProperty的大小11：" + historyListProperty.get().size());
				System.out.println("任务包完成后大小11：" + historyTableView.getItems().size());
				// Choosing the state, starting configuration output, showing the info dialog and
				// saving history all happen on the event's calling thread, before any row update
				// is queued on the FX thread.
				TaskPackage taskPackage = handleTaskPackageEnd(event.getTaskPackage());
				taskPackage.unRegisterPackageEvent();
				System.out.println("historyListProperty的大小：" + historyListProperty.get().size());
				System.out.println("任务包完成后大小：" + historyTableView.getItems().size());
				Platform.runLater(() -> {
					// Expects a row with this package id to be in the table; findFirst().get()
					// throws if there is none.
					TaskPackageHistoryVo historyVo = historyTableView.getItems().stream()
							.filter(p -> p.getId().equals(taskPackage.getTaskPackageId())).findFirst().get();
					// Once the row holds the final state, the poll keeps it, and the state cell
					// sees the change and redraws the whole row, including its operate buttons.
					historyVo.setState(taskPackage.getState());
					historyTableView.refresh();
					TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
					// Reloads whichever package is selected. If that is the one that just ended,
					// its non-PROGRESS state now routes the load through showTaskDetail.
					initDetailTableData(taskPackageHistoryVo);
					PluginLoaderUtils.cleanup();
					LOGGER.info("{}任务包结束事件", taskPackage.getTaskPackageId());
				});
			}

			/**
			 * 任务事件监听
			 * 
			 * @param event
			 */
			@Subscribe
			public void handleTaskEndEvent(TaskEndEvent event) {
				// Handled only for the selected package. The selection is read here on the event
				// thread and captured before the work is queued on the FX thread.
				TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
				if (event.getTaskPackageId().equals(taskPackageHistoryVo.getId())) {
					Platform.runLater(() -> {
						// The matching detail row is marked with the end-state text and abort
						// reason and set to progress 100.0. The whole detail table is then rebuilt
						// from the package.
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
		// preDestroy unregisters under this same key string, so the two keys must stay identical.
		EventBusUtils.register("com.prirarix.pctool.toolkit.config.taskEndEvent.handler", taskEventHandler);

	}

	/**
	 * 初始化 详情表格数据
	 */
	private void initDetailTableData(TaskPackageHistoryVo taskPackageHistoryVo) {
		// A running package's tasks are turned into rows at once from the in-memory task items. A
		// finished package is loaded off the FX thread through showTaskDetail and bound in the
		// callback; a null result leaves the previous rows in place. The package's state must be
		// non-null.
		if (taskPackageHistoryVo.getState().equals(TaskPackageState.PROGRESS)) {
			// 任务包任务信息
			List<ConfigCollectTask> taskList = taskPackageHistoryVo.getTaskItems();
			// 任务信息 转 任务表格展示信息
			List<TaskResultVo> taskResultVoList = configCollectService.taskToTaskResultVo(taskList);
			// 详情表格 表单实时数据 绑定任务 详情数据
			taskResultVoListProperty = new SimpleListProperty<TaskResultVo>(
					FXCollections.observableArrayList(taskResultVoList));
			// 绑定 表格
			taskDetailTableView.itemsProperty().bindBidirectional(taskResultVoListProperty);
		} else {
			// 异步展示
			ThreadUtils.runWithCallBack(() -> {
				return configCollectService.showTaskDetail(taskPackageHistoryVo);
			}, result -> {
				List<TaskResultVo> taskResultVoList = (List<TaskResultVo>) result;
				if (Objects.nonNull(taskResultVoList)) {
					// 详情表格 表单实时数据 绑定任务 详情数据
					taskResultVoListProperty = new SimpleListProperty<TaskResultVo>(
							FXCollections.observableArrayList(taskResultVoList));
					// 绑定 表格
					taskDetailTableView.itemsProperty().bindBidirectional(taskResultVoListProperty);
				}

			});
		}

	}

	/**
	 * 任务完成
	 * 
	 * @param taskPackage
	 * @return
	 */
	private TaskPackage handleTaskPackageEnd(TaskPackage taskPackage) {
		// A cancelled package keeps CANCEL and skips configuration output and the info dialog.
		// Otherwise any aborted task gives COMPLETED_WITH_DIRTY, so 10 tasks with 1 aborted end
		// COMPLETED_WITH_DIRTY and 10 with 0 aborted end COMPLETED.
		if (taskPackage.getState().equals(TaskPackageState.CANCEL)) {
			taskPackage.setState(TaskPackageState.CANCEL);
		} else {
			if (taskPackage.getAbortedTaskCount() > 0) {
				taskPackage.setState(TaskPackageState.COMPLETED_WITH_DIRTY);
			} else {
				taskPackage.setState(TaskPackageState.COMPLETED);
			}
			this.configHandle(taskPackage.getTaskPackageId(), null);
			ConfigDialogUtils.info("批量配置任务包已完成！");
		}

		// Converted only after the final state is set, so the saved record carries it in every
		// case, cancellation included.
		TaskPackageHistory history = EntityUtils.toEntiry(taskPackage);
		taskPackageHistoryService.saveOrUpdate(history);
		return taskPackage;
	}

	/**
	 * 批量配置启动后调用批量配置处理
	 * 
	 * @param taskPackageId
	 * @param callbackWhenTaskFinished
	 */
	public void configHandle(String taskPackageId, ThreadUtils.CallbackWhenTaskFinished<Object> callbackWhenTaskFinished) {
		// Creates packageDir/configs and runs configCollectService.logHandle on each entry of
		// packageDir/tasks inside a cancellable JavaFX Task, with a progress dialog bound to that
		// task. Returns at once; when the task ends, the dialog closes and the optional callback
		// gets null.
		File packageDir = configCollectService.getTaskPackageDir(taskPackageId);

		Task<Void> task = new Task<Void>() {

			@Override
			protected Void call() throws Exception {
				// 设备保存路径
				File tasksDir = new File(packageDir + "/tasks");
				// 生成配置 存放文件夹
				File logsFile = new File(packageDir + "/configs");
				logsFile.mkdirs();
				// The tasks directory must exist: File.list returns null when it does not. total
				// is counted once, before the loop.
				int total = tasksDir.list().length;
				int currentCount = 0;
				updateTitle("设备配置");
				for (File taskDir : tasksDir.listFiles()) {
					// 取消的时候跳过循环
					if (isCancelled()) {
						updateMessage("取消中...");
						break;
					}
					configCollectService.logHandle(taskDir);
					updateMessage("已配置设备数        " + currentCount + "/" + total);
					// currentCount++ reports the count before this entry. With 5 entries, message
					// and progress go 0/5 up to 4/5, and succeeded() then replaces the message.
					updateProgress(currentCount++, total);
				}
				return null;
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				updateMessage("设备配置完成");
			}

			@Override
			protected void cancelled() {
				super.cancelled();
				updateMessage("取消中...");
			}

		};
		// Dialogs are built on the FX thread because this method is also called from the event-bus
		// thread through handleTaskPackageEnd.
		Platform.runLater(() -> {
			JFXAlert<Void> jfxDialog = ConfigDialogUtils.progress("巡检处理生成", loader, task);
			ThreadUtils.runWithCallBack(task, (result) -> {
				jfxDialog.close();
				if (callbackWhenTaskFinished != null) {
					callbackWhenTaskFinished.taskFinished(null);
				}

			});
		});

	}

	/**
	 * 初始化 详情表格
	 */
	private void initTaskDetailTable() {
		// Columns are set up by their fx:id: "operate" gets buttons, "taskEndState" gets coloured
		// state cells, and every other column is bound by TableUtils, with "taskId" first given a
		// numeric comparator.
		ObservableList<TableColumn<TaskResultVo, ?>> observableList = taskDetailTableView.getColumns();
		for (TableColumn<TaskResultVo, ?> columnItem : observableList) {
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
		taskDetailTableView.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent) {
				// Alt+D on a selected task opens its live command echo, which only appears when
				// the debug preference is on.
				if (keyEvent.isAltDown() && keyEvent.getCode() == KeyCode.D) {
					keyEvent.consume();
					// 获取任务结果
					TaskResultVo taskResultVo = taskDetailTableView.getSelectionModel().getSelectedItem();
					if (Objects.isNull(taskResultVo)) {
						// 未选择任务
						return;
					}
					ConfigCollectTask task = TaskDispatcher.getInstance().getTask(taskResultVo.getTaskPackageId(),
							taskResultVo.getTaskId());
					// 打开回显命令窗口
					openCommandEchoDialog(task);
				}
			}
		});
	}

	/**
	 * 任务id比较器
	 * 
	 * @param columnItem
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private TableColumn<TaskResultVo, String> taskIdComparator(TableColumn<TaskResultVo, ?> columnItem) {
		TableColumn<TaskResultVo, String> col = (TableColumn<TaskResultVo, String>) columnItem;
		col.setComparator(new Comparator<String>() {
			@Override
			public int compare(String t1, String t2) {
				// Ids are compared as integers, so "9" sorts before "10" where string order would
				// put "10" first. An id that is not a number throws NumberFormatException when
				// sorting.
				Integer id1 = Integer.parseInt(t1);
				Integer id2 = Integer.parseInt(t2);
				return id1.compareTo(id2);
			}
		});
		return col;
	}

	/**
	 * 打开命令行实时回显窗口
	 * 
	 * @param task
	 */
	private void openCommandEchoDialog(ConfigCollectTask task) {
		// 回显窗口控制
		boolean isDebug = SystemPreferenceUtils.getPctoolDebug();
		// The echo window is available only when the pctool debug preference is set.
		if (!isDebug) {
			return;
		}
		// 实时回显替换字符串
		StringProperty echoProperty = new SimpleStringProperty();
		// 启动读取数据线程
		ScheduledFuture<?> future = ThreadUtils.scheduleAtFixedRate(() -> {
			// 替换打印未读数据
			Platform.runLater(() -> {
				// The whole debug output is copied each time, replacing what was shown. The
				// schedule keeps running until the close button cancels the future.
				echoProperty.set(task.getDebugOutput().toString());
			});
		}, 0, 500, TimeUnit.MILLISECONDS);

		JFXButton okBtn = ConfigDialogUtils.createYesButton("关闭");
		List<JFXButton> btnList = new ArrayList<>();
		btnList.add(okBtn);
		// 弹出回显窗口
		JFXAlert<Void> dialog = ConfigDialogUtils.openWithFxmlAndBtns(loader, "回显命令",
				"platform:/plugin/com.prirarix.pctool.basic/fxml/command-echo.fxml", btnList);
		// Read immediately after openWithFxmlAndBtns loaded command-echo.fxml through loader,
		// before any other dialog reuses that loader.
		CommandEchoController echoController = loader.getController();
		// 绑定命令回显
		echoController.bindEcho(echoProperty);
		// 绑定关闭按钮点击事件
		okBtn.setOnAction((event) -> {
			// 关闭窗口
			dialog.close();
			// 关闭线程
			future.cancel(true);
		});
		// 初始化赋值（一次性赋值原有的字符串）
		echoProperty.set(task.getDebugOutput().toString());
	}

	/**
	 * 任务详情状态绑定
	 * 
	 * @param columnItem
	 */
	@SuppressWarnings("unchecked")
	private void taskDetailTableStateColumnBinding(TableColumn<TaskResultVo, ?> columnItem) {
		TableColumn<TaskResultVo, String> col = (TableColumn<TaskResultVo, String>) columnItem;
		// Branches on display text because this column holds the state's text, not the enum.
		// Active tasks get a live progress box with a cancel button; cancelling is orange; aborted
		// is red with an icon whose tooltip gives the abort reason, or "未知原因" when it is blank;
		// completed is blue; cancelled is gray; any other text is left uncoloured.
		col.setCellFactory(column -> new TableCell<TaskResultVo, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && !empty) {
					TaskResultVo taskResultVo = getTableRow().getItem();
					// 过滤已删除条目
					if (taskResultVo == null) {
						return;
					}
					Text text = new Text(item);
					text.getStyleClass().add("de-sai-hei-bold");
					if (TaskState.ACTIVE.getText().equals(item)) {
						HBox hBox = createTaskDetailTableProgressCell(taskResultVo);
						setGraphic(hBox);
					} else if (TaskState.CANCELLING.getText().equals(item)) {
						text.setFill(Color.ORANGE);
						setGraphic(text);
					} else if (TaskState.ABORTED.getText().equals(item)) {
						HBox hBox = new HBox();
						// Glyph drawn through the font-awesome style class added below.
						Label exclamationLbl = new Label("\uf06a");
						if (StringUtils.isBlank(taskResultVo.getTaskAbortReason())) {
							exclamationLbl.setTooltip(new Tooltip("未知原因"));
						} else {
							exclamationLbl.setTooltip(new Tooltip(taskResultVo.getTaskAbortReason()));
						}
						exclamationLbl.getStyleClass().add("font-awesome");
						exclamationLbl.setTextFill(Color.rgb(242, 87, 86));
						text.setFill(Color.rgb(242, 87, 86));
						hBox.getChildren().addAll(text, exclamationLbl);
						hBox.setSpacing(5.0);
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
		// The value is read from the TaskResultVo property named by the column's fx:id, so that id
		// must match a property name.
		col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
	}

	/**
	 * 创建详情表格中进度单元格
	 * 
	 * @param taskResultVo
	 * @return
	 */
	private HBox createTaskDetailTableProgressCell(TaskResultVo taskResultVo) {
		if (Objects.isNull(taskResultVo)) {
			return null;
		}
		HBox hBox = new HBox();
		Label progressLbl = new Label("0%");
		progressLbl.setStyle("-fx-text-fill:#5599f4");
		// Label and bar are bound to the task's properties, so they follow progress without the
		// cell being rebuilt.
		progressLbl.textProperty().bind(taskResultVo.progressTextProperty());
		JFXProgressBar jfxBar = new JFXProgressBar();
		jfxBar.setPrefWidth(80);
		jfxBar.progressProperty().bind(taskResultVo.progressProperty());
		JFXButton cancleBtn = new JFXButton("\uf00d");
		cancleBtn.getStyleClass().addAll("font-awesome");
		cancleBtn.setStyle("-fx-text-fill:#f25555");
		cancleBtn.setOnAction(event -> {
			// Cancels by the selected package's id together with this row's task id. The row shows
			// CANCELLING at once, until the poll or an end event brings the real state.
			TaskPackageHistoryVo taskPackageHistoryVo = taskPackageCurrentSelectItem();
			// 取消任务
			TaskDispatcher.getInstance().cancelTask(taskPackageHistoryVo.getId(), taskResultVo.getTaskId());
			// 顶部提示，数据更新不及时
			taskResultVo.setTaskEndState(TaskState.CANCELLING.getText());
			// 刷新表格
			taskDetailTableView.refresh();
		});
		hBox.getChildren().addAll(progressLbl, jfxBar, cancleBtn);
		hBox.setSpacing(5.0);
		hBox.setAlignment(Pos.CENTER);
		return hBox;
	}

	/**
	 * 任务包当前选项目
	 */
	private TaskPackageHistoryVo taskPackageCurrentSelectItem() {
		// Returns a new empty object, which is not stored, so callers need no null check while
		// nothing is selected.
		if (currentSelectTaskPackageHistoryVo == null) {
			return new TaskPackageHistoryVo();
		}
		return currentSelectTaskPackageHistoryVo;
	}

	/**
	 * 初始化历史配置列表数据
	 */
	private void initHistoryTableData() {
		// Loads stored DEVICE_CONFIG history for the logged-in user and removes every record whose
		// id the dispatcher also holds, because running packages are re-added with live data by
		// appendToHistoryTableView. With A, B and C stored and B running, only A and C remain.
		List<TaskPackageHistoryVo> taskPackageHistoryVoList = new ArrayList<>();
		// 处理数据库信息
		TaskPackageType[] types = { TaskPackageType.DEVICE_CONFIG };
		List<TaskPackageHistory> historyList = taskPackageHistoryService.selectAllWithLoginUser(types);
		taskPackageHistoryVoList = EntityUtils.toVo(historyList);
		// 处理正在运行的任务包信息，并去重
		List<TaskPackage> taskPackageList = TaskDispatcher.getInstance().getTaskPackages();
		List<String> idList = taskPackageHistoryVoList.stream().map(p -> {
			return p.getId();
		}).collect(Collectors.toList());
		for (TaskPackage taskPackage : taskPackageList) {
			if (idList.contains(taskPackage.getTaskPackageId())) {
				TaskPackageHistoryVo taskPackageHistoryVo = taskPackageHistoryVoList.stream()
						.filter(p -> p.getId().equals(taskPackage.getTaskPackageId())).findFirst().get();
				taskPackageHistoryVoList.remove(taskPackageHistoryVo);
			}
		}

		ObservableList<TaskPackageHistoryVo> historyObservableList = FXCollections
				.observableArrayList(taskPackageHistoryVoList);
		// The list is cleared and refilled rather than replaced, because the table's items stay
		// bound to this same list.
		historyListProperty.clear();
		historyListProperty.addAll(historyObservableList);
		// resize adjust
		TableUtils.autoResizeColumns(historyTableView);
	}

	/**
	 * 新建、删除、刷新按钮及用户登录事件监听
	 */
	private void initListener() {
		// Creating a package requires a logged-in user, which otherwise brings up the login dialog
		// and stops here, and at least one customer. A resource hint is then shown before the
		// device dialog opens.
		newTaskPackageVBox.setOnMouseClicked(event -> {
			// 点击 判断登陆状态 判断客户库不为空
			if (!userService.isLogin()) {
				LoginDialogUtils.showLoginDialog(primaryStage);
				return;
			}
			// 前置判断
			List<String> customerNameList = customerService.selectAllWithLoginUser().stream().map(p -> {
				return p.getName();
			}).collect(Collectors.toList());
			if (customerNameList.size() == 0) {
				ConfigDialogUtils.infoWithCallback("提示", "还未添加客户，请先添加客户！", dialog -> {
					dialog.close();
				});
				return;
			}
			// CPU 和 内存 提示
			RuntimeUtils.cpuAndMemoryHint(512, 15);
			this.openInspectWin();
		});

		delTaskPackageVBox.setOnMouseClicked(event -> {
			// Only checked rows are deleted; running and cancelling rows are skipped even when
			// flagged.
			List<TaskPackageHistoryVo> historyVoList = historyListProperty.get().stream().filter(p -> p.isCheckBox()
					&& !TaskPackageState.PROGRESS.equals(p.getState()) && !TaskPackageState.CANCELING.equals(p.getState()))
					.collect(Collectors.toList());
			if (historyVoList.size() > 0) {
				// The service clears the packages before the rows are removed. If it throws
				// IOException, the error is shown, the rows stay, and the dialog still closes in
				// finally.
				ConfigDialogUtils.confirmWithCallback("删除确认", "确定删除选中的记录？", dialog -> {
					try {
						// 逻辑，文件
						configCollectService.clearTaskPackage(historyVoList);
						// 表格
						historyTableView.getItems().removeAll(historyVoList);
						taskDetailTableView.getItems().clear();
						// Select-all is cleared only when no rows remain, so an empty table never
						// shows it ticked.
						if (historyTableView.getItems().size() == 0 && checkBoxWithSelectAll.isSelected()) {
							checkBoxWithSelectAll.setSelected(false);
						}
						// 匿名统计 勾选删除按钮
						String auditMsg = MessageFormat.format("用户勾选删除了{0}条批量配置记录", historyVoList.size());
						statService.func("pctool/com.prirarix.pctool.toolkit.config/" + STAT_PAGE + "delete-config-task",
								auditMsg);
					} catch (IOException e) {
						ConfigDialogUtils.error("任务包删除失败" + e.getMessage());
					} finally {
						dialog.close();
					}
				});
			} else {
				ConfigDialogUtils.warn("请勾选要删除的设备！");
			}
		});
		// 刷新
		refreshVBox.setOnMouseClicked(event -> {
			// 刷新表单
			this.initHistoryTableData();
			// 运行表单任务
			this.appendToHistoryTableView();
			// initHistoryTableData has replaced the list with stored records minus running ids,
			// and appendToHistoryTableView has then prepended the running packages. The reverse
			// order would lose the running rows to the clear.
			checkBoxWithSelectAll.setSelected(false);
			// 匿名统计 勾选按钮
			statService.func("pctool/com.prirarix.pctool.toolkit.config/" + STAT_PAGE + "refresh",
					"用户在设备批量配置页面点击刷新按钮");
		});
		// 监听用户登录
		org.osgi.service.event.EventHandler userLoginHandler = new org.osgi.service.event.EventHandler() {
			@Override
			public void handleEvent(org.osgi.service.event.Event event) {
				// After a login, the user is refreshed, that user's history is reloaded, the
				// detail table is emptied, running packages are appended again and select-all is
				// reset, the same order as the refresh button.
				userService.refreshUserValue();
				initHistoryTableData();
				taskDetailTableView.getItems().clear();
				appendToHistoryTableView();
				checkBoxWithSelectAll.setSelected(false);
			}
		};
		// 注册监听，监听登录事件
		eventBroker.subscribe("eventbus/userLogin", userLoginHandler);

	}

	/**
	 * 打开设备批量配置窗口
	 */
	private void openInspectWin() {
		// The device dialog's "下一步" reads the chosen devices and customer from the controller that
		// loader loaded. A PctoolException from the checks is shown as an info dialog, and the
		// device dialog stays open.
		JFXAlert<Void> dialog = ConfigDialogUtils.confirmWithFxmlAndCallback(loader, "设备批量配置", "下一步",
				"platform:/plugin/com.prirarix.pctool.toolkit.config/fxml/add-config-collect.fxml", (logdialog) -> {
					AddConfigCollectController addLogCollectController = loader.getController();
					// 获取设备信息
					deviceVoList = addLogCollectController.getResult();
					customerName = addLogCollectController.getCustomerName();
					// 任务合法检测
					try {
						deviceConfigTask(logdialog, deviceVoList);
						// 匿名统计 设备加入到配置任务中
						String auditMsg = MessageFormat.format("用户勾选了客户：{0}的{1}台设备加入批量配置任务", customerName,
								deviceVoList.size());
						String id = "pctool/com.prirarix.pctool.toolkit.config/" + STAT_PAGE
								+ "add-config-task/select-device";
						statService.func(id, auditMsg);
					} catch (PctoolException e) {
						ConfigDialogUtils.info(e.getMessage());
					}

				});
		// 取消按钮文字
		JFXButton cancelBtn = (JFXButton) dialog.getDialogPane().lookup(".secondBtn");
		// The dialog pane must contain a node with style class secondBtn; it is relabelled here as
		// the cancel button.
		cancelBtn.setText("取消");
		// 匿名统计 进入新建配置任务窗口
		statService.pv("pctool/com.prirarix.pctool.toolkit.config/" + STAT_PAGE + "add-config-task", "用户打开新建配置任务");
	}

	/**
	 * 批量配置 任务处理：校验设备后打开配置命令输入窗口
	 * 
	 * @param logdialog
	 * @param deviceVoList
	 * @throws PctoolException
	 */
	private void deviceConfigTask(JFXAlert<Void> logdialog, List<DeviceVo> deviceVoList) throws PctoolException {

		// A null or empty device list is rejected first. A non-empty list must be all ONLINE, and
		// either failure is thrown for the caller to show.
		if (deviceVoList == null || deviceVoList.size() == 0) {
			throw new PctoolException("请勾选需要批量配置的设备！");
		}
		if (!checkIsOnline(deviceVoList)) {
			throw new PctoolException("批量配置的设备必须全部在线，未在线的设备请先进行连通性测试！");
		}
		JFXAlert<Void> dialog = ConfigDialogUtils.confirmWithFxmlAndCallback(commandLoader, "输入配置命令", "完成",
				"platform:/plugin/com.prirarix.pctool.toolkit.config/fxml/command.fxml", (inputdialog) -> {
					CommandController commandController = commandLoader.getController();
					commandList = commandController.getCommand();
					// 前置判断
					if ("".equals(commandList)) {
						ConfigDialogUtils.info("请输入配置命令！");
						return;
					}
					// One command per line. Inner blank lines stay as empty commands, and split
					// drops trailing empty ones, so "a\n\nb\n" gives ["a", "", "b"].
					List<String> taskCommandList = Arrays.asList(commandList.split("\n"));

					Date now = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					// The name is the customer, " - ", then a 14-digit timestamp in yyyyMMddHHmmss
					// form.
					String taskPackageName = MessageFormat.format("{0} - {1}", customerName, sdf.format(now));
					// 加入到批量配置任务
					configCollectService.addToTaskPackage(taskPackageName, taskCommandList, deviceVoList);
					// 右侧历史表格直接追加
					this.appendToHistoryTableView();
					// 关闭输入命令窗口
					inputdialog.close();
					// 关闭设备选择窗口
					logdialog.close();
				});
		// 返回上一步按钮文字
		JFXButton cancelBtn = (JFXButton) dialog.getDialogPane().lookup(".secondBtn");
		// Here the second button steps back to device selection instead of cancelling.
		cancelBtn.setText("上一步");

		// 匿名统计 进入输入配置命令页面的PV
		String id = "pctool/com.prirarix.pctool.toolkit.config/" + STAT_PAGE
				+ "add-config-task/select-device/input-command";
		statService.pv(id, "用户进入输入配置命令页面");

	}

	/**
	 * 检测是否在线
	 * 
	 * @param deviceVoList
	 * @return
	 */
	private boolean checkIsOnline(List<DeviceVo> deviceVoList) {
		// Stops at the first device whose last state is not ONLINE. An empty list returns true,
		// but deviceConfigTask rejects that case before calling this.
		for (DeviceVo deviceVo : deviceVoList) {
			if (deviceVo.getLastState() != DeviceState.ONLINE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 历史列表表格数据展示
	 */
	private void initHistoryTable() {
		// The table has to be editable for the taskName column's edit handler to run.
		historyTableView.setEditable(true);
		ObservableList<TableColumn<TaskPackageHistoryVo, ?>> observableList = historyTableView.getColumns();
		for (TableColumn<TaskPackageHistoryVo, ?> columnItem : observableList) {
			if ("operate".equals(columnItem.getId())) {
				historyTableOperateColumnBinding(columnItem);
			} else if ("checkBox".equals(columnItem.getId())) {
				// 勾选框表格单元格和属性绑定
				bindingPropertyWithCheckBox(columnItem);
			} else if ("state".equals(columnItem.getId())) {
				historyTableStateColumnBinding(columnItem);
			} else if ("taskName".equals(columnItem.getId())) {
				// A rename is written to the stored record by the row's id, and the table is
				// redrawn.
				TableUtils.bindingPropertyWithEdit(columnItem, (value) -> {
					// 修改数据库中任务包名称
					taskPackageHistoryService.updateNameByPrimaryKey(value.getId(), value.getTaskName());
					historyTableView.refresh();
					return null;
				});
			} else {
				TableUtils.bindingProperty(columnItem);
			}
		}

		ObservableList<TaskPackageHistoryVo> historyObservableList = FXCollections.observableArrayList(new ArrayList<>());
		historyListProperty = new SimpleListProperty<TaskPackageHistoryVo>(historyObservableList);
		// One-way binding: the table shows whatever list the property holds, which makes the
		// property the single place to change rows.
		historyTableView.itemsProperty().bind(historyListProperty);
		historyListProperty.addListener(new ChangeListener<Object>() {
			@SuppressWarnings("unchecked")
			public void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
				ListProperty<TaskPackageHistoryVo> listProperty = (ListProperty<TaskPackageHistoryVo>) observable;
				System.out.println("监听到列表变化：" + listProperty.get().size());
			}
		});
	}

	/**
	 * 主界面支持批量 勾选
	 */
	private void quickAction() {
		historyTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		historyTableView.setOnMouseClicked(event -> {
			// Shift with a primary click ticks every selected row. It never unticks, and it does
			// not update the select-all box.
			if (event.isShiftDown() && event.getButton().equals(MouseButton.PRIMARY)) {
				ObservableList<TaskPackageHistoryVo> taskPackageHistoryVos = historyTableView.getSelectionModel()
						.getSelectedItems();
				for (int i = 0; i < taskPackageHistoryVos.size(); i++) {
					taskPackageHistoryVos.get(i).setCheckBox(true);
				}
				return;
			}
			// 获取选中的任务包项
			TaskPackageHistoryVo historyVo = historyTableView.getSelectionModel().getSelectedItem();
			if (Objects.isNull(historyVo)) {
				return;
			}
		});
		checkBoxWithSelectAll.setTooltip(new Tooltip("使用快捷键可 CTRL+A 可全选"));
		final KeyCombination cntrlA = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
		historyTableView.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				// Ctrl+A flips the select-all box and then applies its new value to every row.
				if (cntrlA.match(event)) {
					checkBoxWithSelectAll.setSelected(!checkBoxWithSelectAll.isSelected());
					checkAllAction();
				}
			}
		});
	}

	/**
	 * 根据全选复选按钮 操作表格数据复选属性
	 */
	private void checkAllAction() {
		// Sets every row's flag, running ones included. Their check box cells are disabled, and
		// the delete handler skips them.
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
	 * 任务历史表格状态列
	 * 
	 * @param columnItem
	 */
	@SuppressWarnings({ "unchecked" })
	private void historyTableStateColumnBinding(TableColumn<TaskPackageHistoryVo, ?> columnItem) {
		TableColumn<TaskPackageHistoryVo, Object> col = (TableColumn<TaskPackageHistoryVo, Object>) columnItem;
		// The state is read from the row's object instead of the cell value. A running row shows a
		// live progress box; other states show their text, with completed in blue,
		// completed-with-errors in orange and cancelled in gray.
		col.setCellFactory(column -> new TableCell<TaskPackageHistoryVo, Object>() {
			// Cells are reused across rows, so these remember which row and state this cell last
			// drew.
			private TaskPackageHistoryVo shownRow;
			private TaskPackageState shownState;

			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				TaskPackageHistoryVo taskPackageHistoryVo = getTableRow().getItem();
				if (item != null && !empty && taskPackageHistoryVo != null) {
					if (TaskPackageState.PROGRESS.equals(taskPackageHistoryVo.getState())) {
						setStyle("");
						HBox hBox = createHistoryTableProgressCell(taskPackageHistoryVo);
						setGraphic(hBox);
					} else {
						String stateText = taskPackageHistoryVo.getState().getText();
						Text text = null;
						text = new Text(stateText);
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
					// These are recorded after the check, so the redraw that refresh causes finds
					// no state change and does not refresh again. The first draw of a row, or a
					// cell moved to another row, never triggers a refresh.
					shownRow = taskPackageHistoryVo;
					shownState = taskPackageHistoryVo.getState();
				} else {
					setText(null);
					setStyle("");
					setGraphic(null);
				}
			}

		});
		col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
	}

	/**
	 * 任务包历史列表进度条单元格制作
	 * 
	 * @param taskPackageHistoryVo
	 * @return
	 */
	private HBox createHistoryTableProgressCell(TaskPackageHistoryVo taskPackageHistoryVo) {
		if (Objects.isNull(taskPackageHistoryVo)) {
			return null;
		}
		HBox hBox = new HBox();
		Label progressLbl = new Label("0%");
		NumberStringConverter converter = new NumberStringConverter();
		progressLbl.textProperty().bind(taskPackageHistoryVo.progressTextProperty());
		progressLbl.setStyle("-fx-text-fill:#5599f4");
		JFXProgressBar jfxBar = new JFXProgressBar();
		jfxBar.setPrefWidth(80.0);
		jfxBar.setPrefHeight(5.0);
		jfxBar.progressProperty().bind(taskPackageHistoryVo.progressProperty());
		JFXButton cancleBtn = new JFXButton("\uf00d");
		cancleBtn.getStyleClass().addAll("font-awesome");
		cancleBtn.setStyle("-fx-text-fill:#f25555");
		// The dispatcher cancel runs on a worker thread so the FX thread is not held up. The row
		// switches to CANCELING at once, which disables its check box and operate buttons once it
		// is redrawn.
		cancleBtn.setOnAction(event -> {
			// 取消任务包
			ThreadUtils.run(() -> {
				TaskDispatcher.getInstance().cancelTaskPackage(taskPackageHistoryVo.getId());
			});
			// 顶部提示，数据更新不及时
			taskPackageHistoryVo.setState(TaskPackageState.CANCELING);
			// 刷新表格
			taskDetailTableView.refresh();
		});
		hBox.getChildren().addAll(progressLbl, jfxBar, cancleBtn);
		hBox.setAlignment(Pos.CENTER);
		hBox.setSpacing(5.0);
		hBox.setAlignment(Pos.CENTER);
		return hBox;
	}

	/**
	 * 批量配置 页面 勾选框表格单元格绑定
	 * 
	 * @param columnItem
	 */
	@SuppressWarnings("unchecked")
	private void bindingPropertyWithCheckBox(TableColumn<TaskPackageHistoryVo, ?> columnItem) {
		TableColumn<TaskPackageHistoryVo, Object> col = (TableColumn<TaskPackageHistoryVo, Object>) columnItem;
		// The value comes from the property named by the column id. A new JFXCheckBox is built on
		// each update.
		col.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
		col.setCellFactory(column -> new TableCell<TaskPackageHistoryVo, Object>() {
			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && !empty) {
					TaskPackageHistoryVo historyVo = getTableRow().getItem();
					// 过滤已删除条目
					if (historyVo == null) {
						return;
					}
					TableColumn<TaskPackageHistoryVo, Boolean> checkBoxCol = (TableColumn<TaskPackageHistoryVo, Boolean>) columnItem;
					JFXCheckBox checkBox = new JFXCheckBox();
					checkBoxCol.setEditable(true);

					// Only rows that are neither running nor cancelling get a box bound both ways
					// to their check flag; the others get a disabled, unbound box.
					if (!TaskPackageState.PROGRESS.equals(historyVo.getState())
							&& !TaskPackageState.CANCELING.equals(historyVo.getState())) {
						checkBox.selectedProperty().bindBidirectional(historyVo.checkBoxProperty());
					} else {
						checkBox.setDisable(true);
					}

					checkBox.setOnAction(event -> {
						// Found by node lookup under the table, so the select-all box must be
						// inside the table's node tree. It is ticked only when every row is
						// checked.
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
	 * 任务详情表格操作列
	 * 
	 * @param columnItem
	 */
	@SuppressWarnings("unchecked")
	private void detailTableOperateColumnBinding(TableColumn<TaskResultVo, ?> columnItem) {
		// The buttons are rebuilt from the row's object on each update, ignoring the cell value; a
		// row with no object gets an empty cell.
		TableColumn<TaskResultVo, Object> col = (TableColumn<TaskResultVo, Object>) columnItem;
		col.setCellFactory(column -> new TableCell<TaskResultVo, Object>() {
			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				TaskResultVo taskResultVo = getTableRow().getItem();
				if (taskResultVo == null) {
					setText("");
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
	 * 配置任务表格操作列
	 * 
	 * @param columnItem
	 */
	@SuppressWarnings("unchecked")
	private void historyTableOperateColumnBinding(TableColumn<TaskPackageHistoryVo, ?> columnItem) {
		// Same pattern as the detail operate column: buttons come from the row's object, and an
		// empty row is cleared.
		TableColumn<TaskPackageHistoryVo, Object> col = (TableColumn<TaskPackageHistoryVo, Object>) columnItem;
		col.setCellFactory(column -> new TableCell<TaskPackageHistoryVo, Object>() {
			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				TaskPackageHistoryVo historyVo = getTableRow().getItem();
				if (historyVo == null) {
					setText("");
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
	 * 创建获取详情表格操作单元格
	 * 
	 * @param taskResultVo
	 * @return
	 */
	protected HBox createDetailTableOperateCell(TaskResultVo taskResultVo) {
		HBox hBox = new HBox();
		// 查看对比按钮
		JFXButton compareBtn = new JFXButton("\uf24e");
		compareBtn.setTooltip(new Tooltip("查看配置对比"));
		compareBtn.getStyleClass().addAll("font-awesome", "icon");
		compareBtn.setMinSize(30, 30);
		compareBtn.setCursor(Cursor.HAND);
		// 查看配置对比按钮点击事件
		compareBtn.setOnAction(event -> {
			// Enabled only when the task's end-state text equals the completed text. A
			// PctoolException from the comparison is shown as an info dialog.
			String taskId = taskResultVo.getTaskId();
			String packageId = taskResultVo.getTaskPackageId();
			try {
				configCollectService.compareLog(packageId, taskId);
				// 匿名统计 点击查看配置对比按钮
				String id = "pctool/com.prirarix.pctool.toolkit.config/" + STAT_PAGE + "detail-list/check-compare-log";
				statService.pv(id, "用户点击任务详情列表中的查看配置对比");
			} catch (PctoolException e) {
				ConfigDialogUtils.info(e.getMessage());
			}

		});
		hBox.getChildren().addAll(compareBtn);
		hBox.setAlignment(Pos.CENTER);
		hBox.setSpacing(15.0);
		// 当任务状态不为完成时，查看配置对比按钮置灰
		if (!TaskState.COMPLETED.getText().equals(taskResultVo.getTaskEndState())) {
			compareBtn.setDisable(true);
		}

		return hBox;
	}

	/**
	 * 创建配置历史表格操作单元格
	 * 
	 * @param historyVo
	 * @return
	 */
	protected HBox createHistoryTableOperateCell(TaskPackageHistoryVo historyVo) {
		HBox hBox = new HBox();
		// 查看命令按钮
		JFXButton reportBtn = new JFXButton("\uf120");
		reportBtn.setTooltip(new Tooltip("查看配置命令"));
		reportBtn.getStyleClass().addAll("font-awesome", "icon");
		reportBtn.setCursor(Cursor.HAND);
		// 查看命令按钮点击事件
		reportBtn.setOnAction(event -> {
			try {
				File packageDir = configCollectService.getTaskPackageDir(historyVo.getId());
				// Commands are read from task-result.xml in the task directory named 1, then
				// joined with CRLF for display. A JAXBException while reading shows an error
				// dialog.
				File taskResultXml = new File(packageDir + "/tasks/1/task-result.xml");
				TaskResult taskResult = TaskResult.fromXmlFile(taskResultXml);
				String commandStr = String.join("\r\n", taskResult.getCommandList());
				JFXAlert<Void> dialog = ConfigDialogUtils.infoWithFxmlAndCallback(loader, "查看命令",
						"platform:/plugin/com.prirarix.pctool.toolkit.config/fxml/command.fxml", (comdialog) -> {
							comdialog.close();
						});
				// 配置命令输入框赋值
				TextArea textArea = (TextArea) dialog.getDialogPane().lookup("#commandInput");
				// command.fxml must contain a TextArea with id commandInput; here it becomes a
				// read-only view.
				textArea.setText(commandStr);
				// 禁止编辑
				textArea.setEditable(false);
				textArea.getStyleClass().add("command-text-area");
				// 匿名统计 点击查看配置命令按钮
				String id = "pctool/com.prirarix.pctool.toolkit.config/" + STAT_PAGE + "config-list/check-command";
				statService.pv(id, "用户在配置任务列表中点击查看配置命令");
			} catch (JAXBException e) {
				// task-result.xml 文件被删除或修改
				ConfigDialogUtils.error("查看配置命令错误，请检查文件是否被删除或修改！");
			}

		});
		// 查看日志按钮
		JFXButton logBtn = new JFXButton("\uf0f6");
		logBtn.setTooltip(new Tooltip("查看日志"));
		logBtn.getStyleClass().addAll("font-awesome", "icon");
		logBtn.setCursor(Cursor.HAND);

		// 查看日志按钮按钮点击事件
		logBtn.setOnAction(event -> {
			// logs文件不存在或者是logs文件是空文件夹，重新生成logs文件
			// 显示加载中进度条
			LoadingUtils.show(contentPane, 2000);
			// The loading mask covers both panes before the logs folder is checked.
			LoadingUtils.show(configPane, 2000);
			File logsDir = configCollectService.getLogsDir(historyVo.getId());
			// A missing or empty logs folder triggers configHandle. That call only starts
			// generation, so the folder opens at once and fills as entries are processed.
			if (!logsDir.exists() || logsDir.listFiles().length == 0) {
				this.configHandle(historyVo.getId(), null);
			}
			RuntimeUtils.openDir(logsDir);
			// 匿名统计 点击查看日志按钮
			String id = "pctool/com.prirarix.pctool.toolkit.config/" + STAT_PAGE + "config-list/check-log";
			statService.func(id, "用户在配置任务列表中点击查看日志");
		});
		// 删除
		JFXButton delBtn = new JFXButton("\uf1f8");
		delBtn.setTooltip(new Tooltip("删除"));
		delBtn.setCursor(Cursor.HAND);
		delBtn.getStyleClass().addAll("font-awesome", "icon");
		delBtn.setOnAction(event -> {

			ConfigDialogUtils.confirmWithCallback("删除确认", "确定删除此记录？", dialog -> {
				// Unlike the bulk delete, the row leaves the table before the service clears the
				// package, so it is gone even when clearing then fails with an error.
				historyTableView.getItems().remove(historyVo);
				taskDetailTableView.getItems().clear();
				
				try {
					configCollectService.clearTaskPackage(historyVo);
					String id = "pctool/com.prirarix.pctool.toolkit.config/" + STAT_PAGE + "config-list/delete";
					statService.func(id, "用户在配置任务列表中点击删除任务");
				} catch (IOException e) {
					ConfigDialogUtils.error("任务包删除失败" + e.getMessage());
				} finally {
					dialog.close();
				}
				if (historyTableView.getItems().size() == 0 && checkBoxWithSelectAll.isSelected()) {
					checkBoxWithSelectAll.setSelected(false);
				}
			});
		});
		hBox.getChildren().addAll(reportBtn, logBtn, delBtn);
		hBox.setAlignment(Pos.CENTER);
		hBox.setSpacing(15.0);
		// 当任务包进行中或取消中时，查看命令、查看日志、删除按钮不可用
		if (TaskPackageState.PROGRESS.equals(historyVo.getState())
				|| TaskPackageState.CANCELING.equals(historyVo.getState())) {
			// 按钮置灰
			reportBtn.setDisable(true);
			// Running and cancelling packages get all three buttons disabled, the same states the
			// delete handlers and check boxes exclude.
			logBtn.setDisable(true);
			delBtn.setDisable(true);
		}
		return hBox;
	}

	/**
	 * Uses the same key string as the registration in taskEventHandle.
	 */
	@PreDestroy
	public void preDestroy() {
		// 注销消息监听
		EventBusUtils.unregister("com.prirarix.pctool.toolkit.config.taskEndEvent.handler", taskEventHandler);
	}

}
