/*
 * Backs the online inspection form, which builds a TaskPackageConfigDto from a customer, a task
 * name, a speed and a start mode. "Start now" types the task DEVICE and locks the date and time
 * pickers. "Scheduled" types it SCHEDULED and unlocks them. Listeners copy the name and speed into
 * the DTO as the user edits. getTaskPackageConfigDto runs the schedule check first, so callers get
 * the DTO only once any scheduled time is valid.
 */
package com.prirarix.pctool.inspect.ui.controller.inspect;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTimePicker;
import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.inspect.domain.TaskPackageSpeed;
import com.prirarix.pctool.inspect.dto.TaskPackageConfigDto;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class OnlineInspectConfigController extends BaseFxController {
	@Inject
	private CustomerService customerService;

	@FXML
	private JFXComboBox<String> customerCombo;

	@FXML
	private ToggleGroup speedToggleGroup;

	@FXML
	private ToggleGroup beginTimeGroup;

	@FXML
	private JFXRadioButton startNowRadio;
	
	@FXML
	private JFXRadioButton startSheduleRadio;
	
	@FXML
	private JFXTextField onlineTaskName;

	@FXML
	private StackPane mainPane;
	
	private String taskPackageName;

	@FXML
	private JFXDatePicker datePicker;

	@FXML
	private JFXTimePicker timePicker;

	/**
	 * Every listener writes through this field, so after setTaskPackageConfigDto later edits go to
	 * the replacement object.
	 */
	private TaskPackageConfigDto taskPackageConfigDto = new TaskPackageConfigDto();

	@Override
	public void init(URL location, ResourceBundle resources) {

		datePicker.setValue(LocalDate.now());

		Callback<DatePicker, DateCell> dayCellFactory = new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(final DatePicker datePicker) {
				return new DateCell() {
					@Override
					public void updateItem(LocalDate item, boolean empty) {
						super.updateItem(item, empty);

						// Days before today are disabled and greyed, so only today or later can be
						// picked.
						if (item.isBefore(LocalDate.now())) {
							setDisable(true);
							setStyle("-fx-background-color: #EEEEEE;");
						}
					}
				};
			}
		};

		datePicker.setDayCellFactory(dayCellFactory);

		// Starts at the current time, seconds included, though the converter shows only hours and
		// minutes.
		timePicker.setValue(LocalTime.now());

		timePicker.set24HourView(true);

		timePicker.setConverter(new StringConverter<LocalTime>() {

			@Override
			public String toString(LocalTime object) {
				return object.format(DateTimeFormatter.ofPattern("HH:mm"));
			}

			@Override
			public LocalTime fromString(String string) {
				// Parses ISO text such as "09:30", which matches the HH:mm display.
				return LocalTime.parse(string);
			}
		});

		List<String> customerNameList = new ArrayList<>();

		customerNameList = customerService.selectAllWithLoginUser()
				.stream().map(p -> p.getName()).collect(Collectors.toList());

		customerCombo.setItems(FXCollections.observableArrayList(customerNameList));
		

		customerCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
			String customerName = customerCombo.getSelectionModel().getSelectedItem();
			Date now = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String taskPackageNameTemp = customerName + " - " + sdf.format(now);
			boolean isNoChange = onlineTaskName.getText().equals(taskPackageName);
			// Overwrites only a blank or still-generated name, so a typed name survives a customer
			// change.
			if(StringUtils.isBlank(onlineTaskName.getText()) || (isNoChange)) {
				onlineTaskName.setText(taskPackageNameTemp);
			}
			
			taskPackageName = taskPackageNameTemp;
		});
		
		beginTimeGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			public void changed(ObservableValue<? extends Toggle> ov, Toggle toogle, Toggle newToggle) {
				// A null selection changes neither the type nor the picker state.
				if (beginTimeGroup.getSelectedToggle() != null) {
					if (startNowRadio.isSelected()) {
						taskPackageConfigDto.setType(TaskPackageType.DEVICE);
						datePicker.setDisable(true);
						timePicker.setDisable(true);
					} else if (startSheduleRadio.isSelected()) {
						taskPackageConfigDto.setType(TaskPackageType.SCHEDULED);
						datePicker.setDisable(false);
						timePicker.setDisable(false);
					}
				}
			}
		});
		
		onlineTaskName.textProperty().addListener(event ->{
			taskPackageConfigDto.setTaskName(onlineTaskName.getText());	
		});
		
		// 默认设备采集
		taskPackageConfigDto.setType(TaskPackageType.DEVICE);

		// 设置任务速度
		speedToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			public void changed(ObservableValue<? extends Toggle> ov, Toggle toogle, Toggle newToggle) {
				if (speedToggleGroup.getSelectedToggle() != null) {
					// Speed is looked up from the selected radio button's label text.
					JFXRadioButton radioButton = (JFXRadioButton) speedToggleGroup.getSelectedToggle();
					taskPackageConfigDto.setSpeed(TaskPackageSpeed.get(radioButton.getText()));
				}
			}
		});

		// Focus changes copy the name again, in addition to the text listener.
		onlineTaskName.focusedProperty().addListener(textEvent ->{
			taskPackageConfigDto.setTaskName(onlineTaskName.getText());
		});
		
		mainPane.focusedProperty().addListener( event -> {
			
		});
	}
	
	/**
	 * Only the scheduled mode is checked, and both pickers must hold values or an exception is
	 * thrown. A combined time before now is rejected, e.g. today with a time one minute ago, while
	 * exactly now passes.
	 */
	public void configStartTime() throws PctoolException {
		if (startSheduleRadio.isSelected()) {
			if (datePicker.getValue() != null && timePicker.getValue() != null) {
				// 时间大于当前时间
				if (LocalDateTime.of(datePicker.getValue(), timePicker.getValue()).isBefore(LocalDateTime.now())) {
					throw new PctoolException("定时任务定时时间必须大于当前时间！");
				}

				LocalDate localDate = datePicker.getValue();
				LocalTime localTime = timePicker.getValue();
				int year = localDate.getYear();
				int month = localDate.getMonthValue();
				int day = localDate.getDayOfMonth();
				int hour = localTime.getHour();
				int minute = localTime.getMinute();
				int second = localTime.getSecond();
				// Rebuilding from fields keeps seconds but drops the nanoseconds that
				// LocalTime.now() carries.
				LocalDateTime scheduleTime = LocalDateTime.of(year, month, day, hour, minute, second);

				taskPackageConfigDto.setType(TaskPackageType.SCHEDULED);
				taskPackageConfigDto.setSheduleTime(scheduleTime);
			} else {
				throw new PctoolException("请填写定时任务定时时间！");
			}
		}
	}

	/**
	 * Throws the schedule errors from configStartTime instead of returning the DTO; in start-now
	 * mode the DTO is returned with its schedule time left as it was.
	 */
	public TaskPackageConfigDto getTaskPackageConfigDto() throws PctoolException {
		configStartTime();
		return taskPackageConfigDto;
	}

	public void setTaskPackageConfigDto(TaskPackageConfigDto taskPackageConfigDto) {
		this.taskPackageConfigDto = taskPackageConfigDto;
	}
}
