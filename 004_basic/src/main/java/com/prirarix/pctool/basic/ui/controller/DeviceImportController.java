/*
 * Lets the user download an .xls device template and import a filled-in copy into a preview table
 * of Device rows. The import button reads the first sheet with HSSF and checks the header row at
 * index 1 to detect the template variant. It then turns each data row, from index 2 on, into a
 * Device through validateRow and validateCellValue. Two lists are shared across this flow and are
 * cleared at the start of every import. errorMsgList collects per-row problems and is shown in one
 * dialog after the table refresh. typeErrorList collects the ids of devices whose type fell back
 * to UNKNOWN, and the type column's cell renderer reads it to mark those rows.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.enums.DeviceType;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DeviceAddService;
import com.prirarix.pctool.basic.service.DeviceGroupService;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.export.PoiUtils;
import com.prirarix.pctool.common.util.fx.TableUtils;
import com.prirarix.pctool.common.util.fx.ValidatorUtils;
import com.prirarix.pctool.common.util.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备导入 controller
 */
public class DeviceImportController extends BaseFxController {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceImportController.class);
    @FXML
    private JFXButton downloadTemplateBtn;
    @FXML
    private JFXButton importDeviceBtn;
    @FXML
    private Label importPathLbl;
    @FXML
    private TableView<Device> deviceTableView;
    @FXML
    private JFXComboBox<Label> customCombo;
    @FXML
    private JFXComboBox<Label> groupCombo;
    @Inject
    private CustomerService customerService;
    @Inject
    private DeviceGroupService deviceGroupService;
    @Inject
    private StatService statService;

    /**
     * Path segment placed between the module prefix and the action suffix of every stat event id
     * sent here; its trailing slash lets suffixes such as "down-template" be appended directly.
     */
    private static final String STAT_PAGE = "device-manager/add-device/batch-import/";

    /** 该集合保存所有设备类型不匹配的设备的ID */
    private List<String> typeErrorList = new ArrayList<>();

    /** 解析Excel 错误信息list */
    private List<String> errorMsgList = new ArrayList<>();

    /** 设备类型错误提示信息 */
    private final String TIP_MSG = "excel中设备类型不匹配，自动转换为未知类型";

    @Inject
    private DeviceAddService deviceAddService;

    @Override
    public void init(URL location, ResourceBundle resources) {
        //下载模板
        downloadTemplateBtn.setOnMouseClicked(event -> {
            try {
                // The window holding the import button becomes the owner of the save dialog, so
                // the dialog stays attached to this screen.
                Stage stage = (Stage) importDeviceBtn.getScene().getWindow();
                File file = FileUtils.openSaveDialog("device_template.xls",
                        "请选择文件下载路径", stage);
                // A null file means the user cancelled the dialog; the method returns without
                // recording a stat or showing any dialog.
                if (file == null) {
                    //取消下载模板
                    return;
                }
                //调用FileUtils 中下载模板的方法
                FileUtils.downLoadFile(this.getClass(), "/device_template.xls", file);
                // Reached only when the copy did not throw, so the stat event and the success
                // dialog both mean the template was written.
                statService.func("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "down-template", "用户下载导入模板");
                DialogUtils.info("下载模板文件成功！");
            } catch (Exception e) {
                // Any failure, including a missing window or a copy error, is logged with its
                // stack trace, and the user sees only a generic message.
                LOGGER.error("下载设备导入模板失败！", e);
                DialogUtils.info("下载模板文件失败");
            }
        });

        //导入
        importDeviceBtn.setOnMouseClicked(event -> {
            //每次导入前，先清空错误信息
            errorMsgList.clear();
            // Both lists are reset before the file dialog opens, so errors and red type markers
            // from an earlier import cannot carry over, even if this one is cancelled.
            typeErrorList.clear();
            // The filter offers only *.xls because parsing uses HSSFWorkbook, which reads the
            // binary Excel format only.
            Map<String, List<String>> map = new HashMap<>();
            List<String> list = new ArrayList<>();
            list.add("*.xls");
            map.put("EXCEL", list);
            Stage stage = (Stage) importDeviceBtn.getScene().getWindow();
            File file = FileUtils.openFileDialog("设备信息.xls", "导入设备数据", map, stage);
            if (file == null) {
                //取消导入
                return;
            }
            // The stat is recorded as soon as a file is chosen and before parsing, so imports that
            // later fail are still counted.
            statService.func("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "import-file", "用户导入设备信息文件");
            // 导入数据
            List<Device> deviceList = new ArrayList<>();
            // Declared outside the try so that the finally block can close the stream on every
            // path.
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                // Throws PctoolException when the file cannot be opened as a workbook; the catch
                // below shows that message as it stands.
                HSSFSheet sheet = validateWorkbook(is);
                // The result shifts the column of the device type and of every later column by
                // two; see validateCellValue.
                boolean isRiipExcel = isRiipExcelModel(sheet);
                // Rows 0 and 1 hold the title and the headers, so data starts at index 2.
                // getLastRowNum is zero-based and inclusive, so a sheet whose last row is 4
                // processes rows 2, 3 and 4.
                for (int i = 2; i <= sheet.getLastRowNum(); i++) {
                    HSSFRow row = sheet.getRow(i);
                    // A null or blank row is skipped. A row with a missing required cell throws
                    // instead, which abandons the whole import before the table is refreshed.
                    if (validateRow(row)) {
                        Device device = new Device();
                        // A row that fails a field check adds its message to errorMsgList and is
                        // left out, while later rows are still imported.
                        if (validateCellValue(row, device, isRiipExcel)) {
                            deviceList.add(device);
                        }
                    }
                }
                // The table is always replaced, even by an empty list, so the previous import's
                // rows disappear.
                refreshTable(file.getAbsolutePath(), deviceList);
                // This also shows the old-template warning that validateWorkbook may have added,
                // together with any row errors.
                if (errorMsgList.size() > 0) {
                    DialogUtils.infoWithMoreText(String.join("\n", errorMsgList));
                }
            } catch (PctoolException e) {
                // PctoolException carries a message meant for the user, so it is shown without
                // logging.
                DialogUtils.info(e.getMessage());
            } catch (Exception e) {
                LOGGER.error("批量导入设备失败", e);
                DialogUtils.info("导入失败");
            } finally {
                // A failure to close the stream is only logged, so it never replaces a result the
                // user has already seen.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    LOGGER.error("关闭流失败", e);
                }
            }
        });
    }

    /**
     * 校验单元格内容（同时做封装）
     *
     * @param row
     * @param device
     * @param isRiipExcel
     */
    private boolean validateCellValue(HSSFRow row, Device device, boolean isRiipExcel) {
        // 设备名称
        device.setName(PoiUtils.getCellValue(row.getCell((short) 0)));
        // 设备ip
        device.setIp(PoiUtils.getCellValue(row.getCell((short) 1)).trim());

        // 判断ipv4地址是否合法
        boolean ipValidate = ValidatorUtils.validateIp(device.getIp());

        // Name and IP are set before this check, but the device is dropped on failure; the IP was
        // trimmed first, so surrounding spaces do not cause a rejection.
        if (!ipValidate) {
            errorMsgList.add("IP为：" + device.getIp() + " 地址不符合IPV4要求，请检查！");
            return false;
        }

        //连接方式
        String connectType = PoiUtils.getCellValue(row.getCell((short) 2)).toLowerCase();

        // The value is lower-cased before this blank check and before the match below.
        if(StringUtils.isBlank(connectType) ) {
            errorMsgList.add("\"" + device.getIp() + "\"连接方式字段为空");
            return false;
        }

        // Matching is effectively case-insensitive because of the earlier toLowerCase: "SSH" is
        // stored as "ssh", while any other word rejects the row.
        if ("telnet".equals(connectType) || connectType.equals("ssh")
                || connectType.equals("serial")) {
            //连接方式
            device.setProtocol(connectType);
        } else {
            errorMsgList.add("\"" + device.getIp() + "\"连接方式填写不符合要求！");
            return false;
        }
        // 连接端口
        device.setPort((int) row.getCell((short) 3).getNumericCellValue());
        // 登录用户名
        device.setUsername(PoiUtils.getCellValue(row.getCell((short) 4)));
        // 登录密码
        device.setPassword(PoiUtils.getCellValue(row.getCell((short) 5)));
        // enable 用户名
        device.setSuperUsername(PoiUtils.getCellValue(row.getCell((short) 6)));
        // enable 密码
        device.setSuperPassword(PoiUtils.getCellValue(row.getCell((short) 7)));

        // 字符编码
        String encoding = PoiUtils.getCellValue(row.getCell((short) 8));

        // Encoding is optional. It is not lower-cased, so "gbk" passes but "GBK" rejects the row.
        if (StringUtils.isNotBlank(encoding)) {
            if (encoding.equals("gbk") || encoding.equals("utf-8") || encoding.equals("gb2312")) {

            } else {
                errorMsgList.add("\"" + device.getIp() + "\"字符编码列不符合要求");
                return false;
            }

        } else {
            // A blank encoding cell falls back to gbk instead of rejecting the row.
            encoding = "gbk";
        }
        device.setEncoding(encoding);

        // Column 9 is the plugin id. Its header is also what isNewExcelModel checks to tell old
        // templates from new ones.
        device.setPluginId(PoiUtils.getCellValue(row.getCell((short) 9)));
        // RIIP模板多出所属客户、所属区域两列
        short num = 10;
        // The variant with customer and region columns at 10 and 11 pushes the type to column 12
        // and model through vendor id to 13–17. Otherwise they sit at 10 and 11–15.
        if (isRiipExcel) {
            num += 2;
        }

        DeviceType type = getDeviceType(PoiUtils.getCellValue(row.getCell(num)));
        // A blank or unrecognised type does not reject the row: the device is kept, and its id is
        // recorded so the type column can show it in red.
        if (type == DeviceType.UNKNOWN) {
            typeErrorList.add(device.getId());
        }
        device.setType(type);

        // num advances by one per field, so each following value is read from the next column in
        // template order.
        num += 1;
        //型号
        device.setModel(PoiUtils.getCellValue(row.getCell(num)));
        num += 1;
        //序列号
        device.setSerialNumber(PoiUtils.getCellValue(row.getCell(num)));
        num += 1;
        //硬件版本号
        device.setHardwareVersion(PoiUtils.getCellValue(row.getCell(num)));
        num += 1;
        //软件版本号
        device.setSoftwareVersion(PoiUtils.getCellValue(row.getCell(num)));
        num += 1;
        //vendor id,设备终端获取到的设备类型
        device.setVendorId(PoiUtils.getCellValue(row.getCell(num)));
        // Only the IP, protocol and encoding checks can reject a row; once those pass, every
        // remaining column is stored without further checks.
        return true;
    }

    /**
     * 验证设备类型是否和列表中的类型相匹配,若有误差,替换成UNKNOWN
     *
     * @param stringCellValue 单元格的值
     * @return 设备类型
     */
    private DeviceType getDeviceType(String stringCellValue) {
        // A blank cell returns UNKNOWN without calling the lookup.
        DeviceType deviceType = DeviceType.UNKNOWN;
        if (StringUtils.isNotBlank(stringCellValue)) {
            try {
                // Any exception from the enum lookup is mapped to UNKNOWN, so an unexpected type
                // string never aborts the import.
                deviceType = DeviceType.get(stringCellValue);
            } catch (Exception e) {
                deviceType = DeviceType.UNKNOWN;
            }
        }
        return deviceType;
    }


    /**
     * 校验某行是否为空行，是否存在必填项没填写
     *
     * @param row row
     * @return boolean
     * @throws PctoolException
     */
    private boolean validateRow(HSSFRow row) throws PctoolException {
        // sheet.getRow returns null for rows that were never written, so such gaps in the sheet
        // are skipped silently.
        if (row == null) {
            return false;
        }

        // Rows that PoiUtils.getRowIsNull reports as empty are skipped with no message, so
        // trailing blank rows are harmless.
        if (PoiUtils.getRowIsNull(row, 17)) {
            return false;
        }

        // IP, connection type and port (columns 1–3) are required. Unlike the field checks, a gap
        // here aborts the whole import, not just this row.
        if (PoiUtils.isExistNull(row.getCell((short) 1),
                row.getCell((short) 2), row.getCell((short) 3))) {
            throw new PctoolException("Excel必填项未填写，请填写后重写导入！");
        }
        return true;
    }

    /**
     * 获取工作表,兼容低版本 office excel
     *
     * @param inputStream
     * @return
     * @throws PctoolException
     */
    private HSSFSheet validateWorkbook(InputStream inputStream) throws PctoolException {
        HSSFWorkbook workbook = null;
        try {
            // Any construction failure, such as a non-.xls file renamed to .xls, becomes one
            // user-facing PctoolException.
            workbook = new HSSFWorkbook(inputStream);
        } catch (Exception e) {
            throw new PctoolException("表格格式有问题，请下载新的模板并重新手动填写");
        }

        // Only the first sheet is read; any other sheets are ignored.
        HSSFSheet sheet = workbook.getSheetAt(0);

        // An old template still gets imported. The warning only goes into errorMsgList, which
        // relies on the caller having cleared that list first.
        if (!isNewExcelModel(sheet)) {
            errorMsgList.add("该Excel模板为旧版使用，请从本窗口中下载新版Excel模板导入!");
        }
        return sheet;
    }

    /**
     * 判断是否为新模板
     * @param sheet
     * @return
     */
    private Boolean isNewExcelModel(HSSFSheet sheet){
        // The header row is at index 1. A sheet with no such row or no cell 9 ends up in the
        // caller's generic "导入失败" dialog.
        HSSFRow row = sheet.getRow(1);
        boolean isNew = row.getCell((short) 9).getRichStringCellValue().getString().trim().equals("插件编号");

        return isNew;
    }

    /**
     * 是否是RIIP模板
     *
     * @param sheet
     * @return
     */
    private boolean isRiipExcelModel(HSSFSheet sheet) {
        HSSFRow row = sheet.getRow(1);
        // Both headers must match exactly with no trimming, unlike the plugin-id header check, so
        // a stray space makes the sheet count as the plain template.
        boolean customer = row.getCell((short) 10).getRichStringCellValue().getString()
                .equals("所属客户");
        boolean group = row.getCell((short) 11).getRichStringCellValue().getString()
                .equals("所属区域");

        if (customer && group) {
            return true;
        }
        return false;
    }

    /**
     * 刷新表格显示
     *
     * @param filePath
     * @param list
     */
    private void refreshTable(String filePath, List<Device> list) {
        // Shows the path of the imported file above the table.
        importPathLbl.setText(filePath);
        //设置表格可编辑
        deviceTableView.setEditable(true);
        //修改表格的样式(表格无轮廓线)
        deviceTableView.getStyleClass().add("table-view-noSplitLine");
        ObservableList<TableColumn<Device, ?>> observableList = deviceTableView.getColumns();
        for (TableColumn<Device, ?> columnItem : observableList) {
            // Unchecked cast; it is only relied on as a String column for pluginId, while the type
            // column is cast again to DeviceType in bindingDeviceType.
            TableColumn<Device, String> tableColumn = (TableColumn<Device, String>) columnItem;
            // Each column's fx:id doubles as the Device property name: pluginId and type get
            // custom renderers, and all other columns are bound by TableUtils.
            if (tableColumn.getId().equals("pluginId")) {
                tableColumn.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
                bindingPlugin(tableColumn);
            } else if (tableColumn.getId().equals("type")) {
                bindingDeviceType(tableColumn);
            } else {
                TableUtils.bindingProperty(columnItem);
            }
        }
        // A new observable list is built from the parsed devices and replaces the table's items.
        ObservableList<Device> data = FXCollections.observableArrayList(list);
        deviceTableView.setItems(data);
        // Columns are resized only when there are rows.
        if (data.size() > 0) {
            TableUtils.autoResizeColumns(deviceTableView);
        }
    }

    /**
     * 处理设备bean与表格的绑定
     *
     * @param tableColumn String类的表格列对象
     */
    private void bindingPlugin(TableColumn<Device, String> tableColumn) {
        tableColumn.setCellFactory(column -> new TableCell<Device, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                //此处如果给表格中添加控件,则需调用super的updateItem()方法
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so an empty cell must clear the text and style
                // left from an earlier row.
                if (item == null || empty) {
                    setText(null);
                    setStyle("");
                    return;
                }
                setText(item);
                // The highlight goes on the whole row rather than on this cell, so a missing
                // plugin id marks every column of that device.
                TableRow<Device> tableRow = this.getTableRow();
                //设置单元格的样式
                if (!StringUtils.isBlank(item)) {
                    //如果item有值,清除table-row-noPlugin样式
                    while (tableRow.getStyleClass().contains("table-row-noPlugin")) {
                        tableRow.getStyleClass().remove("table-row-noPlugin");
                    }
                } else {
                    //如果没有插件编号,给行添加table-row-noPlugin样式
                    tableRow.getStyleClass().add("table-row-noPlugin");
                }
                setAlignment(Pos.CENTER);
            }
        });
    }

    /**
     * 处理设备类型与表格的绑定
     *
     * @param columnItem
     */
    private void bindingDeviceType(TableColumn<Device, ?> columnItem) {
        TableColumn<Device, DeviceType> enumColumn =
                (TableColumn<Device, DeviceType>) columnItem;
        enumColumn.setCellValueFactory(new PropertyValueFactory<>(columnItem.getId()));
        enumColumn.setCellFactory(column -> new TableCell<Device, DeviceType>() {
            @Override
            protected void updateItem(DeviceType item, boolean empty) {
                super.updateItem(item, empty);
                // The graphic is cleared too, because this cell can hold the red marker box from a
                // previous row.
                if (item == null || empty) {
                    setText(null);
                    setStyle("");
                    setGraphic(null);
                    return;
                }
                //通过当前cell获取所在行的Device bean
                TableRow<Device> tableRow = this.getTableRow();
                //获取bean
                Device device = tableRow.getItem();
                // While the row has no bean yet, the cell is left as updateItem set it.
                if (device == null) {
                    return;
                }
                //判断当前设备是否在设备类型错误列表中
                if (typeErrorList.contains(device.getId())) {
                    // The text is cleared so that only the graphic box shows the type name.
                    this.setText("");
                    HBox box = new HBox();
                    //新建一个小圆圈
                    Circle circle = createCircle();
                    box.getChildren().add(circle);
                    box.setSpacing(10);
                    //新建一个label,显示设备类型
                    Label label = new Label(item.getText());
                    label.setTooltip(new Tooltip(TIP_MSG));
                    label.setStyle("-fx-text-fill:red;-fx-font-size: 14");
                    box.getChildren().add(label);
                    box.setAlignment(Pos.CENTER);
                    setGraphic(box);
                } else {
                    // Normal types show as plain text, and any marker graphic left from reuse is
                    // removed.
                    setText(item.getText());
                    setGraphic(null);
                }
                setAlignment(Pos.CENTER);
            }
        });
    }

    /**
     * 创建一个小圆圈
     *
     * @return circle
     */
    private Circle createCircle() {
        // A red dot of radius 4 carrying the same tooltip as the label, so hovering either one
        // explains the fallback.
        Circle circle = new Circle(4);
        circle.setFill(Color.RED);
        Tooltip.install(circle, new Tooltip(TIP_MSG));
        return circle;
    }

    /**
     * Delegates filling and preselecting the customer and group combos to DeviceAddService;
     * nothing else in this class reads those combos.
     */
    public void fillData(String customId, String groupId) {
        deviceAddService.fillCustomerCombo(customCombo, groupCombo, customId, groupId);
    }
}
