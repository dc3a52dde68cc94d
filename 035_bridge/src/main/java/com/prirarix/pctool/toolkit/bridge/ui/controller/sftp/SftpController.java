/*
 * Runs a two-pane file-transfer view: a local table that browses the disk and a remote table that
 * browses the SFTP channel held by the connection bean, plus a task table and a log area. Every
 * navigation on either side goes through displayLocalDir or displayRemoteDir. These record history
 * on that side's backward and forward stacks, set the toolbar buttons and reload the table.
 * Double-clicks, the context menus and drag-and-drop between the tables all end in uploadLocalFile
 * or downloadRemoteFile. Each of those adds a TaskBean to the shared task list, runs it, and on
 * success re-lists the receiving pane and writes a log line. initUI must run after FXML injection
 * and before any handler fires, because the handlers read the fields it sets.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller.sftp;

import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.util.lang.DateUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.framework.util.windows.WindowsUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.service.BridgeStatService;
import com.prirarix.pctool.toolkit.bridge.service.ControlService;
import com.prirarix.pctool.toolkit.bridge.ui.component.tab.SftpTab;
import com.prirarix.pctool.toolkit.bridge.ui.controller.sftp.bean.FileBean;
import com.prirarix.pctool.toolkit.bridge.ui.controller.sftp.bean.FileType;
import com.prirarix.pctool.toolkit.bridge.ui.controller.sftp.bean.TaskBean;
import com.prirarix.pctool.toolkit.bridge.ui.controller.sftp.bean.TaskType;
import com.sun.javafx.collections.ObservableListWrapper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.concurrent.Worker.State;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpController {

	private static final Logger LOGGER = LoggerFactory.getLogger(SftpController.class);

	private static final int DOUBLE_CLICK = 2;

	// 本地上级目录缓存栈
	private Stack<File> localBackwardStack = new Stack<>();

	// 本地下级目录缓存栈
	private Stack<File> localForwardStack = new Stack<>();

	// 当前本地目录
	private File localCurrentDir;

	// 远程上级目录缓存栈
	private Stack<String> remoteBackwardStack = new Stack<>();

	// 远程下级目录缓存栈
	private Stack<String> remoteForwardStack = new Stack<>();

	// 当前远程目录
	private String remoteCurrentDir;

	/**
	 * Serves as the task table's own item list, set in intTaskPane, so each transfer added here
	 * shows up as a row; this class only ever adds entries.
	 */
	private ObservableList<TaskBean> taskList = FXCollections.observableArrayList();

	/**
	 * The value built from user.home is replaced in the constructor; displayLocalDir compares
	 * against it to decide when the local back button is disabled.
	 */
	private File desktopDir = new File(System.getProperty("user.home") + "/Desktop");

	@FXML
	private StackPane mainPane;

	@FXML
	private StackPane rightPane;

	@FXML
	public TableView<FileBean> localTableView;

	@FXML
	public TableView<FileBean> remoteTableView;

	@FXML
	public TableView<TaskBean> taskTableView;

	@FXML
	public Button btnLocalBackward;

	@FXML
	public Button btnLocalForward;

	@FXML
	public Button btnLocalParent;
	
	@FXML
	public Button btnLocalRefresh;

	@FXML
	public JFXTextField txtLocalCurrentDir;

	@FXML
	public Button btnRemoteBackward;

	@FXML
	public Button btnRemoteForward;

	@FXML
	public Button btnRemoteParent;
	
	@FXML
	public Button btnRemoteRefresh;

	@FXML
	public JFXTextField txtRemoteCurrentDir;

	@FXML
	public TextArea txtLog;
	
	@Inject
	private BridgeStatService statService;

	@Inject
	private ControlService controlService;

	private ConnectBean connectBean;

	private SftpTab tab;

	public SftpController() {
		// Overwrites the initializer value, so the first directory shown and the back-button check
		// both use the directory returned by WindowsUtils.
		desktopDir = WindowsUtils.getCurrentUserDesktopDir();
	}

	/**
	 * Stores the connection bean, whose SFTP channel every remote listing and transfer uses, and
	 * the tab that receives each log line. Both must be set before the panes are built, because
	 * initRemotePane lists the remote root straight away.
	 */
	public void initUI(ConnectBean connectBean, SftpTab tab) {
		this.connectBean = connectBean;
		this.tab = tab;
		
		initLocalPane();
		initRemotePane();
		intTaskPane();
	}

	/**
	 * 本地返回
	 * 
	 * @param event
	 */
	public void localBackward(ActionEvent event) {
		// Each displayed directory is pushed onto the backward stack itself, so the stack's top is
		// the current directory. Going back moves that top to the forward stack and then
		// re-displays the entry below it. Example: after visiting Desktop, A and B the stack is
		// [Desktop, A, B]; going back moves B to forward, pops A, and displayLocalDir pushes A
		// again, leaving [Desktop, A] and forward [B].
		localPrintBefore();
		// 上级目录栈顶元素加入下级目录栈顶中
		if (!localBackwardStack.isEmpty()) {
			File file = localBackwardStack.pop();
			localForwardStack.push(file);
		}

		// 上级目录栈顶有元素，则显示
		if (!localBackwardStack.isEmpty()) {
			// When only the current directory was on the stack, nothing is displayed, but that
			// directory has still moved to the forward stack.
			File file = localBackwardStack.pop();
			displayLocalDir(file);
		}

		localPrintAfter();
	}

	/**
	 * 本地前进
	 * 
	 * @param event
	 */
	public void localForward(ActionEvent event) {
		// 下级目录栈显示
		if (!localForwardStack.isEmpty()) {
			// The pop happens before the display because displayLocalDir reads the forward stack
			// to enable its button and pushes the directory back onto the backward stack; going
			// forward from [Desktop, A] with forward [B] restores [Desktop, A, B].
			File file = localForwardStack.pop();
			displayLocalDir(file);
		}
	}

	/**
	 * 本地父目录
	 * 
	 * @param event
	 */
	public void localParent(ActionEvent event) {
		// At a filesystem root getParentFile returns null and nothing changes; otherwise moving up
		// starts a new branch of history, so pending forward entries are dropped.
		File parentDir = localCurrentDir.getParentFile();
		if (parentDir != null) {
			displayLocalDir(parentDir);
			// 下级目录栈清空
			localForwardStack.clear();
		}
	}
	
	/**
	 * 本地刷新
	 * 
	 * @param event
	 */
	public void localRefresh(ActionEvent event) {
		// Reloads the listing without growing history, because the text field already shows this
		// path.
		displayLocalDir(localCurrentDir);
	}

	/**
	 * 本地初始化方法
	 */
	private void initLocalPane() {
		// 显示桌面
		displayLocalDir(desktopDir);
		// A double-click acts on the selected row and does nothing when no row is selected; a
		// folder opens, and a file is uploaded into the remote directory currently shown.
		localTableView.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				if (event.getClickCount() == DOUBLE_CLICK) {
					// 双击表格
					FileBean fileBean = localTableView.getSelectionModel().getSelectedItem();
					if (fileBean == null) {
						return;
					}

					if (fileBean.getFileType() == FileType.FOLDER) {
						// 文件夹，显示文件夹内容，清空下级目录堆栈
						localForwardStack.clear();
						File dir = new File(fileBean.getPath());
						displayLocalDir(dir);
					} else {
						// 上传到当前远程目录中
						uploadLocalFile(remoteCurrentDir, fileBean);
					}
				}
			}
		});
		
		// 退格按钮
		localTableView.setOnKeyPressed(event -> {
			// Backspace acts like the back button; localBackward does not read its event argument,
			// so null is passed.
			if (event.getCode().equals(KeyCode.BACK_SPACE)) {
				localBackward(null);
			}
		});

		// TableView creates rows per visible slot and reuses them for different items, so every
		// handler built here reads row.getItem() when the event fires instead of capturing a file.
		// The row is also passed to the drop handler, so that a drop onto a folder row targets
		// that folder.
		localTableView.setRowFactory(tv -> {
			TableRow<FileBean> row = new TableRow<FileBean>();
			// 拖动事件
			row.setOnDragDetected(dragDetectedEventHandler(row));

			// 经过事件
			row.setOnDragOver(dragOverEventHandler(localTableView));

			// 进入事件
			row.setOnDragEntered(dragEnterEventHandler(row));

			// 退出事件
			row.setOnDragExited(dragExitedEventHandler(row));

			// 松手事件
			row.setOnDragDropped(dragDroppedEventHandler(remoteTableView, row));
			
			
			// 右击事件
			ContextMenu contextMenu = createUploadContextMenu(row);
			row.setContextMenu(contextMenu);

			return row;
		});
		localTableView.setOnDragOver(dragOverEventHandler(localTableView));
		// The fresh TableRow never holds an item, so a drop on the empty area below the rows
		// resolves to the current directory instead of a folder.
		localTableView.setOnDragDropped(dragDroppedEventHandler(remoteTableView, new TableRow<FileBean>()));
		
		// Enter in the path field navigates to the typed path. If that path is not a directory or
		// cannot be listed, the table shows empty, but the path still becomes current and enters
		// history.
		txtLocalCurrentDir.setOnAction(event -> {
			displayLocalDir(new File(txtLocalCurrentDir.getText()));
		});
	}
	
	private ContextMenu createUploadContextMenu(TableRow<FileBean> row) {
		// 上传菜单项
		MenuItem menuItem = new MenuItem("上传");
		// The action uploads whatever item the row holds at click time into the current remote
		// directory.
		menuItem.setOnAction(event -> {
			FileBean fileBean = row.getItem();
			if (fileBean == null) {
				return;
			}
			
			uploadLocalFile(remoteCurrentDir, fileBean);
		});
		
		ContextMenu contextMenu = new ContextMenu();
		// Re-checked each time the menu opens, because the row's item may have changed since the
		// menu was built; empty rows and folders cannot be uploaded.
		contextMenu.setOnShowing(event -> {
			FileBean fileBean = row.getItem();
			if (fileBean == null || fileBean.getFileType().equals(FileType.FOLDER)) {
				menuItem.setDisable(true);
			} else {
				menuItem.setDisable(false);
			}
		});
			
		contextMenu.getItems().add(menuItem);
		
		return contextMenu;
	}

	/**
	 * 上传文件
	 * 
	 * @param targetPath
	 * @param sourceFileBean
	 */
	private void uploadLocalFile(String targetPath, FileBean sourceFileBean) {
		// Reports the action to statService with a fixed key and label before any transfer work
		// starts.
		statService.func("file-transfer-tab/upload-file", "文件传输标签页/上传文件");
		
		// The remote target is the chosen directory plus the file name: targetPath /home/user and
		// a.txt give /home/user/a.txt. The local source is the file's own path.
		String finalRemotePath = targetPath + "/" + sourceFileBean.getName();
		String localPath = sourceFileBean.getPath();
		appendLog("开始上传，本地：" + localPath + ", 远程:" + finalRemotePath);
		// 开始自动上传
		TaskBean taskBean = new TaskBean(connectBean.getSftpChannel());
		taskBean.setName(sourceFileBean.getName());
		taskBean.setLength(sourceFileBean.getLength());
		taskBean.setTaskType(TaskType.UPLOAD);
		taskBean.setLocalPath(localPath);
		taskBean.setRemotePath(finalRemotePath);
		// Added to the shared list before it runs, so the row appears in the task table as soon as
		// the upload is queued.
		taskList.add(taskBean);

		ThreadUtils.run(taskBean);

		// On success the remote pane is re-listed so the new file appears; a failure is only
		// logged, and other states such as RUNNING are ignored.
		taskBean.stateProperty().addListener(new ChangeListener<Worker.State>() {

			@Override
			public void changed(ObservableValue<? extends State> observable, State oldValue, State newValue) {
				if (newValue == State.SUCCEEDED) {
					appendLog("上传成功，本地：" + localPath + ", 远程:" + finalRemotePath);
					remoteRefresh(null);
				} else if (newValue == State.FAILED) {
					appendLog("上传失败，本地：" + localPath + ", 远程:" + finalRemotePath);
				}
			}
		});
	}
	
	/**
	 * The transfer direction is set by which table has focus at drop time: with the remote table
	 * focused the file is downloaded, with the local table focused it is uploaded. The target is
	 * the folder under the pointer when the row holds a folder, otherwise the current directory of
	 * the receiving side.
	 */
	private EventHandler<DragEvent> dragDroppedEventHandler(TableView<FileBean> source, TableRow<FileBean> targetRow) {
		return new EventHandler<DragEvent>() {

			@Override
			public void handle(DragEvent event) {
				try {
					boolean success = false;
					
					// 来源于tableview
					if (event.getGestureSource() instanceof TableView || event.getGestureSource() instanceof TableRow) {
						// 拖动源文件组件
						FileBean sourceFileBean = ((TableRow<FileBean>) event.getGestureSource()).getItem();
						// 目标组件
						FileBean targetFileBean = targetRow.getItem();
						
						// 表格源在remote表格中
						if (remoteTableView.isFocused()) {
							// 下载文件到本地
							String targetPath = "";
							// A drop onto a row holding a file, not a folder, is treated like a
							// drop on empty space.
							if (targetFileBean != null && targetFileBean.getFileType().equals(FileType.FOLDER)) {
								// 松手在行中文件夹中
								targetPath = targetFileBean.getPath();
							} else {
								// 松手在空白处
								targetPath = localCurrentDir.getAbsolutePath();
							}
							downloadRemoteFile(targetPath, sourceFileBean);
						} else if (localTableView.isFocused()) {
							// 表格源在local表格中
							// 上传文件到远程主机
							String targetPath = "";
							if (targetFileBean != null && targetFileBean.getFileType().equals(FileType.FOLDER)) {
								// 松手在行中文件夹中
								targetPath = targetFileBean.getPath();
							} else {
								// 松手在空白处
								targetPath = remoteCurrentDir;
							}
							uploadLocalFile(targetPath, sourceFileBean);
						}
						
						// Marked complete whenever the gesture source is a table or row, even when
						// neither table has focus and no transfer starts.
						success = true;
					}
					
					event.setDropCompleted(success);
					event.consume();
				} catch (Exception e) {
					LOGGER.error("", e);
				}
			}
		};
	}
	
	/**
	 * Removes the highlight set by dragEnterEventHandler; it runs for every row, folder or not.
	 */
	private EventHandler<DragEvent> dragExitedEventHandler(TableRow<FileBean> row) {
		return new EventHandler<DragEvent>() {

			@Override
			public void handle(DragEvent event) {
				try {
					row.setStyle("");

					event.consume();
				} catch (Exception e) {
					LOGGER.error("", e);
				}
			}
		};
	}
	
	/**
	 * Starts a copy gesture only for rows that hold a file, so folders and empty rows cannot be
	 * dragged. The drop handler reads the file from the gesture source row, not from the
	 * dragboard.
	 */
	private EventHandler<MouseEvent> dragDetectedEventHandler(TableRow<FileBean> row) {
		return new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				try {
					FileBean fileBean = row.getItem();
					// 文件夹不可拖动
					if (fileBean != null && !fileBean.getFileType().equals(FileType.FOLDER)) {
						ClipboardContent content = new ClipboardContent();
						content.putString("");

						Dragboard db = row.startDragAndDrop(TransferMode.COPY);
						db.setContent(content);

						event.consume();
					}
				} catch (Exception e) {
					LOGGER.error("", e);
				}
			}
		};
	}
	
	/**
	 * Highlights only folder rows, which are the rows a drop will transfer into.
	 */
	private EventHandler<DragEvent> dragEnterEventHandler(TableRow<FileBean> row) {
		return new EventHandler<DragEvent>() {

			@Override
			public void handle(DragEvent event) {
				try {
					// 进入事件，改变背景色
					if (row != null && row.getItem() != null && FileType.FOLDER.equals(row.getItem().getFileType())) {
						row.setStyle("-fx-background-color: #DDEEFF;");
					}

					event.consume();
				} catch (Exception e) {
					LOGGER.error("", e);
				}
			}
		};
	}
	
	/**
	 * Accepts COPY only when the dragged row belongs to a different table than the one given, so a
	 * drag inside one table offers no drop and no drop event follows. Example: a local row dragged
	 * over a remote row has source table local, which differs from remoteTableView, so the drag is
	 * accepted.
	 */
	private EventHandler<DragEvent> dragOverEventHandler(TableView<FileBean> sourceTableView) {
		return new EventHandler<DragEvent>() {

			@Override
			public void handle(DragEvent event) {
				try {
					if (!((TableRow<FileBean>) event.getGestureSource()).getTableView().equals(sourceTableView)) {
						// 拖拽时接受类型
						event.acceptTransferModes(TransferMode.COPY);
					}
					
					event.consume();
				} catch (Exception e) {
					LOGGER.error("", e);
				}
			}
		};
	}
	
	/**
	 * 显示本地目录
	 * 
	 * @param dir
	 */
	private void displayLocalDir(File dir) {
		// 缓存上一个目录
		if (!txtLocalCurrentDir.getText().equals(dir.getAbsolutePath())) {
			// Pushes the directory being entered, not the one being left, and only when the text
			// field shows a different path, so a refresh does not add an entry.
			localBackwardStack.push(dir);
		}

		localCurrentDir = dir;
		txtLocalCurrentDir.setText(localCurrentDir.getAbsolutePath());

		// 桌面禁用返回按钮
		if (Objects.equals(desktopDir, localCurrentDir)) {
			// Back is disabled whenever the desktop, the starting directory, is shown, even if
			// history entries remain below it.
			btnLocalBackward.setDisable(true);
		} else {
			btnLocalBackward.setDisable(false);
		}

		// 根目录禁用父按钮
		if (ArrayUtils.contains(File.listRoots(), localCurrentDir)) {
			// File.listRoots returns the filesystem roots, such as C:\ on Windows; the parent
			// button is disabled when the current directory equals one of them.
			btnLocalParent.setDisable(true);
		} else {
			btnLocalParent.setDisable(false);
		}

		// 没有下级目录取消前进按钮
		if (localForwardStack.empty()) {
			// Reflects the forward stack as it stands at this moment, so callers that change the
			// stack after displaying are not reflected here.
			btnLocalForward.setDisable(true);
		} else {
			btnLocalForward.setDisable(false);
		}

		// Hidden entries are filtered out. listFiles returns null when dir is not a directory or
		// cannot be read, and the null check below turns that into an empty table.
		File[] files = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				// 隐藏文件不显示
				return !pathname.isHidden();
			}
		});

		List<FileBean> fileBeanList = new ArrayList<>();
		if (files != null) {
			for (File file : files) {
				FileBean fileBean = FileBean.fromFile(file);
				fileBeanList.add(fileBean);
			}
		}
		// 文件夹在上
		Collections.sort(fileBeanList, (FileBean o1, FileBean o2) -> {
			// Sorts ascending by FileType ordinal; Collections.sort is stable, so entries of the
			// same type keep the order listFiles returned.
			return o1.getFileType().ordinal() - o2.getFileType().ordinal();
		});

		ObservableList<FileBean> observableList = new ObservableListWrapper<>(fileBeanList);
		localTableView.setItems(observableList);
	}

	/**
	 * Writes both local stacks to standard output before a back step, and localPrintAfter does the
	 * same afterwards.
	 */
	private void localPrintBefore() {
		System.out.println("操作前");
		System.out.println("localBackwardStack = " + localBackwardStack);
		System.out.println("localForwardStack = " + localForwardStack);
	}

	private void localPrintAfter() {
		System.out.println("操作后");
		System.out.println("localBackwardStack = " + localBackwardStack);
		System.out.println("localForwardStack = " + localForwardStack);
	}

	/**
	 * 远程返回
	 * 
	 * @param event
	 */
	public void remoteBackward(ActionEvent event) {
		remotePrintBefore();

		// 上级目录栈顶元素加入下级目录栈顶中
		if (!remoteBackwardStack.isEmpty()) {
			String path = remoteBackwardStack.pop();
			remoteForwardStack.push(path);
		}

		// 上级目录栈顶有元素，则显示
		if (!remoteBackwardStack.isEmpty()) {
			String path = remoteBackwardStack.pop();
			displayRemoteDir(path);
		}

		remotePrintAfter();
	}

	/**
	 * 远程前进
	 * 
	 * @param event
	 */
	public void remoteForward(ActionEvent event) {
		// 下级目录栈显示
		if (!remoteForwardStack.isEmpty()) {
			String path = remoteForwardStack.pop();
			displayRemoteDir(path);
		}
	}

	/**
	 * 远程父目录
	 * 
	 * @param event
	 */
	public void remoteParent(ActionEvent event) {
		// Cuts the path at its last slash: /home/user becomes /home, and /home, whose only slash
		// is at index 0, becomes the root /.
		int lastIndex = remoteCurrentDir.lastIndexOf("/");
		if (lastIndex == 0) {
			remoteCurrentDir = "/";
		} else {
			remoteCurrentDir = remoteCurrentDir.substring(0, lastIndex);
		}

		// As with localParent, going up drops any forward history.
		displayRemoteDir(remoteCurrentDir);
		// 下级目录栈清空
		remoteForwardStack.clear();
	}

	/**
	 * 远程刷新
	 * 
	 * @param event
	 */
	public void remoteRefresh(ActionEvent event) {
		
		// Also called after each successful upload, so the remote pane shows the new file.
		displayRemoteDir(remoteCurrentDir);
	}

	/**
	 * 远程初始化方法
	 */
	private void initRemotePane() {
		// Lists the root first, so remote history starts at /.
		displayRemoteDir("/");
		// Mirrors the local double-click: folders open, and files are downloaded into the local
		// directory currently shown.
		remoteTableView.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				if (event.getClickCount() == DOUBLE_CLICK) {
					// 双击表格
					FileBean fileBean = remoteTableView.getSelectionModel().getSelectedItem();
					if (fileBean == null) {
						return;
					}

					if (fileBean.getFileType() == FileType.FOLDER) {
						// 文件夹，显示文件夹内容，清空下级目录堆栈
						remoteForwardStack.clear();
						displayRemoteDir(fileBean.getPath());
					} else {
						// 下载到当前本地目录中
						downloadRemoteFile(localCurrentDir.getAbsolutePath(), fileBean);
					}
				}
			}
		});
		
		// 退格按钮
		remoteTableView.setOnKeyPressed(event -> {
			if (event.getCode().equals(KeyCode.BACK_SPACE)) {
				remoteBackward(null);
			}
		});

		// Uses the same row wiring as the local table, but with the download menu, and passes this
		// table to the drag-over handler so drags within the remote table are refused.
		remoteTableView.setRowFactory(tv -> {
			TableRow<FileBean> row = new TableRow<FileBean>();
			// 拖动事件
			row.setOnDragDetected(dragDetectedEventHandler(row));

			// 经过事件
			row.setOnDragOver(dragOverEventHandler(remoteTableView));

			// 进入事件
			row.setOnDragEntered(dragEnterEventHandler(row));

			// 退出事件
            row.setOnDragExited(dragExitedEventHandler(row));

			// 松手事件
			row.setOnDragDropped(dragDroppedEventHandler(localTableView, row));
			
			
			// 右击事件
			ContextMenu contextMenu = createDownloadContextMenu(row);
			row.setContextMenu(contextMenu);

			return row;
		});
		remoteTableView.setOnDragOver(dragOverEventHandler(remoteTableView));
		// A drop on the empty area of the remote table uploads into the current remote directory.
		remoteTableView.setOnDragDropped(dragDroppedEventHandler(localTableView, new TableRow<FileBean>()));
		
		// The typed text is used exactly as entered, both as the new remoteCurrentDir and as the
		// history entry.
		txtRemoteCurrentDir.setOnAction(event -> {
			displayRemoteDir(txtRemoteCurrentDir.getText());
		});
	}
	
	private ContextMenu createDownloadContextMenu(TableRow<FileBean> row) {
		// 下载菜单项
		MenuItem menuItem = new MenuItem("下载");
		// Downloads the row's current item into the local directory shown; the menu disables
		// itself for folders and empty rows in the same way as the upload menu.
		menuItem.setOnAction(event -> {
			FileBean fileBean = row.getItem();
			if (fileBean == null) {
				return;
			}
			
			downloadRemoteFile(localCurrentDir.getAbsolutePath(), fileBean);
		});
		
		ContextMenu contextMenu = new ContextMenu();
		contextMenu.setOnShowing(event -> {
			FileBean fileBean = row.getItem();
			if (fileBean == null || fileBean.getFileType().equals(FileType.FOLDER)) {
				menuItem.setDisable(true);
			} else {
				menuItem.setDisable(false);
			}
		});
			
		contextMenu.getItems().add(menuItem);
		
		return contextMenu;
	}

	/**
	 * 远程下载文件
	 * 
	 * @param targetPath
	 * @param sourceFileBean
	 */
	private void downloadRemoteFile(String targetPath, FileBean sourceFileBean) {
		// Reports the action to statService with a fixed key and label before any transfer work
		// starts.
		statService.func("file-transfer-tab/download-file", "文件传输标签页/下载文件");
		
		// The remote source is rebuilt from remoteCurrentDir and the name instead of from the
		// row's own path. The local target joins targetPath and the name with a slash:
		// C:\Users\me\Desktop and a.txt give C:\Users\me\Desktop/a.txt.
		String remotePath = remoteCurrentDir + "/" + sourceFileBean.getName();
		String finalLocalPath = targetPath + "/" + sourceFileBean.getName();

		// 开始自动下载
		appendLog("开始下载，远程：" + remotePath + ", 本地:" + finalLocalPath);
		TaskBean taskBean = new TaskBean(connectBean.getSftpChannel());
		taskBean.setName(sourceFileBean.getName());
		taskBean.setLength(sourceFileBean.getLength());
		taskBean.setTaskType(TaskType.DOWNLOAD);
		taskBean.setLocalPath(finalLocalPath);
		taskBean.setRemotePath(remotePath);
		taskList.add(taskBean);

		ThreadUtils.run(taskBean);

		// On success the local pane is re-listed so the downloaded file appears; a failure is only
		// logged.
		taskBean.stateProperty().addListener(new ChangeListener<Worker.State>() {

			@Override
			public void changed(ObservableValue<? extends State> observable, State oldValue, State newValue) {
				if (newValue == State.SUCCEEDED) {
					appendLog("下载成功，远程：" + remotePath + ", 本地:" + finalLocalPath);
					localRefresh(null);
				} else if (newValue == State.FAILED) {
					appendLog("下载失败，远程：" + remotePath + ", 本地:" + finalLocalPath);
				}
			}
		});
	}

	/**
	 * 显示远程目录
	 * 
	 * @param dir
	 */
	private void displayRemoteDir(String dir) {
		// 缓存上一个目录
		if (!txtRemoteCurrentDir.getText().equals(dir)) {
			remoteBackwardStack.push(dir);
		}

		remoteCurrentDir = dir;
		txtRemoteCurrentDir.setText(remoteCurrentDir);

		// 根目录禁用返回按钮和父按钮
		if (Objects.equals(remoteCurrentDir, "/")) {
			btnRemoteBackward.setDisable(true);
			btnRemoteParent.setDisable(true);
		} else {
			btnRemoteBackward.setDisable(false);
			btnRemoteParent.setDisable(false);
		}

		// 没有下级目录取消前进按钮
		if (remoteForwardStack.empty()) {
			btnRemoteForward.setDisable(true);
		} else {
			btnRemoteForward.setDisable(false);
		}

		// Each call fills its own list, so listings that overlap never share a result list.
		List<FileBean> fileBeanList = new ArrayList<>();
		ThreadUtils.run(() -> {
			// The loading mask covers rightPane while ls runs; the finally block closes it even
			// when the listing throws.
			LoadingUtils.show(rightPane);
			try {
				// 刷新文件列表
				Vector<LsEntry> vector = connectBean.getSftpChannel().ls(dir);
				// Skips the . and .. entries and any name starting with ~$.
				for (LsEntry entry : vector) {
					if (entry.getFilename().equals(".") || entry.getFilename().equals("..")
							|| entry.getFilename().startsWith("~$")) {
						continue;
					}

					// The listing builds child paths from dir, the directory that was listed.
					FileBean fileBean = FileBean.fromSftpEntry(entry, dir);

					fileBeanList.add(fileBean);
				}
				// 文件夹在上
				Collections.sort(fileBeanList, (FileBean o1, FileBean o2) -> {
					return o1.getFileType().ordinal() - o2.getFileType().ordinal();
				});
				
				// The table update goes through Platform.runLater onto the JavaFX thread. The
				// check discards the result if the user has moved to another directory since this
				// listing began, so a slow listing cannot overwrite a newer one.
				Platform.runLater(() -> {
					if (!dir.equals(remoteCurrentDir)) {
						return;
					}
					ObservableList<FileBean> observableList = new ObservableListWrapper<>(fileBeanList);
					remoteTableView.setItems(observableList);
				});
			} catch (Exception e) {
				// On failure the error is only logged and the table keeps its previous items,
				// while the path field and history already show dir.
				LOGGER.error("", e);
			} finally {
				LoadingUtils.close(rightPane);
			}
		});
	}

	/**
	 * Writes both remote stacks to standard output before a back step, and remotePrintAfter does
	 * the same afterwards.
	 */
	private void remotePrintBefore() {
		System.out.println("操作前");
		System.out.println("remoteBackwardStack = " + remoteBackwardStack);
		System.out.println("remoteForwardStack = " + remoteForwardStack);
	}

	private void remotePrintAfter() {
		System.out.println("操作后");
		System.out.println("remoteBackwardStack = " + remoteBackwardStack);
		System.out.println("remoteForwardStack = " + remoteForwardStack);
	}

	private void initSftpClient() throws Exception {
	}

	/**
	 * Binds the table to taskList itself, so later additions appear without further calls.
	 */
	private void intTaskPane() {
		taskTableView.setItems(taskList);
	}
	
	/**
	 * Prefixes the formatted current date and a full-width colon, appends a line separator, then
	 * writes the same line to the log area and to the tab through sendDataToAgent.
	 */
	private void appendLog(String text) {
		String logText = DateUtils.getFormatDate() + "：" +  text + System.lineSeparator();
		txtLog.appendText(logText);
		tab.sendDataToAgent(logText);
	}

}
