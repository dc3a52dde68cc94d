/*
 * Backs the offline inspection form, which collects a customer, a task name and imported log files
 * into a TaskPackageConfigDto of type FILE. Picking a customer auto-fills the task name unless the
 * user has typed their own. A background plugin query fills the device-model search, and
 * AutoCompleteBox sends the typed model to searchScript, which resolves the plugin name. The
 * download button then copies the matching script file to a location the user picks. The host
 * calls formValidate before reading the log paths, customer name and DTO through the getters.
 */
package com.prirarix.pctool.inspect.ui.controller.inspect;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.basic.util.PluginLoaderUtils;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.help.service.HelpService;
import com.prirarix.pctool.inspect.dto.TaskPackageConfigDto;
import com.prirarix.pctool.crt.template.plugin.domain.Plugin;
import com.prirarix.pctool.crt.template.plugin.domain.SupportedDevice;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;

public class OfflineInspectController extends BaseFxController {

	/**
	 * Path segment for the stat key recorded on each model search.
	 */
	private static final String STAT_PAGE = "add-inspect-task/offline-task/";
	@FXML
	private JFXComboBox<String> customerCombo;

	@FXML
	private JFXTextField offlineTaskName;

	@FXML
	private JFXButton startInspectBtn;

	@FXML
	private JFXButton importLogBtn;
	
	@FXML
	private VBox stepOne;

	@FXML
	private VBox stepTwo;

	@FXML
	private HBox buttonContainers;

	@FXML
	private VBox stepThree;

	@FXML
	private VBox logListBox;

	@FXML
	private JFXComboBox<String> driveSearch;

	@FXML
	private Label pluginNameLbl;

	@FXML
	private JFXButton downloadBtn;

	@FXML
	private StackPane mainPane;
	
	@FXML
	private Label toHelpFile;

	@Inject
	@LocalInstance
	private FXMLLoader loader;

	@Inject
	private IEclipseContext context;

	@Inject
	private StatService statService;

	@Inject
	private CustomerService customerService;
	
	@Inject
	private HelpService helpService;
	
	/**
	 * Replaced on the FX thread once the plugin query returns, so searchScript finds nothing
	 * before then.
	 */
	private List<SupportedDevice> deviceList = new ArrayList<>();

	/**
	 * Grows with each import, with no removal or de-duplication; getLogPathList hands out this
	 * same list.
	 */
	private List<String> logFilePathList = new ArrayList<>();

	/**
	 * Null before any search and empty after a failed one; the download button treats both as no
	 * match.
	 */
	private String pluginName;

	private ObservableList<String> deviceNameList = FXCollections.observableArrayList();

	private TaskPackageConfigDto taskPackageConfigDto = new TaskPackageConfigDto();
	
	private String taskPackageName;
	
	@Override
	public void init(URL paramURL, ResourceBundle paramResourceBundle) {
		initData();
		initListener();
	}

	private void initData() {

		// Offline tasks are always typed FILE.
		taskPackageConfigDto.setType(TaskPackageType.FILE);

		//初始化客户下拉框
		List<String> customerNameList = customerService.selectAllWithLoginUser()
				.stream().map(p -> p.getName()).collect(Collectors.toList());
		customerCombo.setItems(FXCollections.observableArrayList(customerNameList));

		//从插件查询支持的设备型号列表
		ThreadUtils.run(() -> {
			List<SupportedDevice> supportDeviceList = PluginLoaderUtils.getPluginLoaderExt().getSupportDeviceList();
			// The list and the controls are filled on the FX thread, where the searches read them.
			Platform.runLater(() -> {
				deviceList = supportDeviceList;

				// Model names are added in device order, which is the list the auto-complete
				// filters.
				deviceList.forEach(device -> {
					String text = device.getModel();
					deviceNameList.add(text);
				});
			
				driveSearch.setItems(deviceNameList);
				// The callback runs whenever the popup closes, so a search and a stat record
				// happen on each close.
				new AutoCompleteBox<String>(driveSearch,(String content)->{
					searchScript(content);
					statService.func("pctool/com.prirarix.pctool.inspect/" + STAT_PAGE + "search-script","用户输入型号搜索脚本");
				});
			});
		});
	}
	private void initListener() {
		//下拉框被选中,填充任务名
		customerCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
			String customerName = customerCombo.getSelectionModel().getSelectedItem();
			Date now = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			// Gives the customer name, " - ", then a 14-digit timestamp, e.g. customer "A" gives
			// "A - " plus those digits.
			String taskPackageNameTemp = customerName + " - " + sdf.format(now);
			boolean isNoChange = offlineTaskName.getText().equals(taskPackageName);
			// Overwrites only a blank field or one still holding the previous generated name, so a
			// typed name survives a customer change.
			if(StringUtils.isBlank(offlineTaskName.getText()) || (isNoChange)) {
				offlineTaskName.setText(taskPackageNameTemp);
			}
			taskPackageName = taskPackageNameTemp;
		});

		//导入日志
		importLogBtn.setOnMouseClicked(event -> {
			Stage stage = (Stage) mainPane.getScene().getWindow();
			Map<String, List<String>> fileTypeMap = FileUtils.getFileTypeMap(new String[] { "*.txt", "*.log" }, "LOG");
			List<File> logFiles = FileUtils.openMultipleFileDialog("", "打开日志文件", fileTypeMap, stage);

			// Null means the dialog was cancelled, and nothing is recorded.
			if(logFiles == null) {
				return;
			}
			String auditMsg = MessageFormat.format("用户导入了日志文件:{0}", logFiles);
			statService.func("pctool/com.prirarix.pctool.inspect/add-inspect-task/offline-task/import-log", auditMsg);

			// Each file adds a visible name row and its absolute path, in the same order.
			for (File log : logFiles) {
				Text text = new Text(log.getName());
				logListBox.getChildren().add(text);
				logFilePathList.add(log.getAbsolutePath());
			}
		});


		//脚本下载
		downloadBtn.setOnMouseClicked(event -> {
			if(StringUtils.isBlank(pluginName)) {
				DialogUtils.info("无匹配脚本，请重新查询！");
				return;
			}
			File scriptDir = InspectPathUtilsExt.getPublicCollectScriptDir();
			if(scriptDir.isDirectory()){
				for(File file:scriptDir.listFiles()){
					String scriptName = file.getName();
					// The match key is the text between the first "-" and the last ".", e.g.
					// "01-foo.js" gives indices 2 and 6 and the name "foo".
					int firstIndex = scriptName.indexOf("-");
					int lastIndex = scriptName.lastIndexOf(".");
					String name = scriptName.substring(firstIndex+1,lastIndex);
					if(name.equals(pluginName)){
						Map<String, List<String>> fileTypeMap = FileUtils.getFileTypeMap(new String[] { "*.js" }, "JS");
						Stage stage = (Stage) mainPane.getScene().getWindow();
						File saveFile = FileUtils.openSaveDialog(scriptName,"保存脚本", fileTypeMap, stage);
						if(saveFile==null) {
							// Cancelling returns from the whole handler, so later files are not
							// checked.
							return;
						}
						try {
							FileUtils.saveFileToLocal(file, saveFile.getPath());
							DialogUtils.info("脚本文件保存成功");
							statService.func("pctool/com.prirarix.pctool.inspect/add-inspect-task/offline-task/download-script", "用户下载了脚本");
						} catch (IOException e) {
							// A failed copy only shows a message, and the loop goes on to any
							// further matching files.
							DialogUtils.info("脚本文件保存失败");
						}
					}
				}
			}
		});

		toHelpFile.setOnMouseClicked(event -> {
			helpService.showDialog("help_3_1_2");
		});
		
		// Keeps the DTO's task name in step with every edit.
		offlineTaskName.textProperty().addListener(event ->{
			taskPackageConfigDto.setTaskName(offlineTaskName.getText());
		});
		
	}

	/**
	 * Matches the trimmed input to a device model case-insensitively, so " ab1 " finds "AB1". Each
	 * non-matching device passed before the match clears the plugin name and label, and the first
	 * match sets both and stops. An empty device list leaves the previous result in place.
	 */
	private void searchScript(String pluginModel) {
		for(int i =0;i<deviceList.size();i++) {
			SupportedDevice device = deviceList.get(i);
			String model = device.getModel();
			if(!model.toUpperCase().equals(pluginModel.toUpperCase().trim())) {
				pluginName ="";
				pluginNameLbl.setText("");
				continue;
			}
			Plugin plugin = PluginLoaderUtils.getPluginLoaderExt().getPluginByModel(model);
			pluginName = plugin.getName();
			pluginNameLbl.setText("脚本:"+pluginName);
			pluginNameLbl.setTooltip(new Tooltip(pluginNameLbl.getText()));
			break;
		}
	}


	/**
	 * Checks run in order (customer, task name, logs), and only the first failure is thrown,
	 * carrying its message.
	 */
	public void formValidate() throws PctoolException {
		String customerName = customerCombo.getSelectionModel().getSelectedItem();

		if(StringUtils.isBlank(customerName)) {
			throw new PctoolException("请先选择客户");
		}

		if( StringUtils.isBlank(offlineTaskName.getText())) {
			throw new PctoolException("请输入巡检任务名");
		}

		if(logFilePathList.size() == 0) {
			throw new PctoolException("请导入日志");
		}
	}

	public List<String> getLogPathList(){
		return this.logFilePathList;
	}

	public JFXButton getStartInspectBtn() {
		return startInspectBtn;
	}

	public void setStartInspectBtn(JFXButton startInspectBtn) {
		this.startInspectBtn = startInspectBtn;
	}

	public StackPane getOfflineInspectPane() {
		return mainPane;
	}

	public void setOfflineInspectPane(StackPane offlineInspectPane) {
		this.mainPane = offlineInspectPane;
	}

	public String getCustomName() {
		return customerCombo.getSelectionModel().getSelectedItem();
	}

	public TaskPackageConfigDto getTaskPackageConfigDto() {
		return taskPackageConfigDto;
	}
}
