/*
 * Shows a JavaFX device picker, laid out from FXML and given its services by an Eclipse context,
 * so the user can tick devices of the customer named in that context. The constructor injects
 * fields, then init loads the layout, finds the customer id, sets up table columns and row
 * handlers, attaches listeners and finally fills the group combo. Choosing a group in the combo
 * loads deviceVoList, and the table shows a new list holding those same DeviceVo objects. Ticks
 * are stored on the DeviceVo objects themselves, so getChooseList reads them from deviceVoList.
 * Row clicks, cell checkboxes, Ctrl+A and the select-all box all change those same flags.
 */
package com.prirarix.pctool.basic.ui.component.devicechoose;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.dto.enums.DeviceInspectIndicator;
import com.prirarix.pctool.basic.entity.DeviceGroup;
import com.prirarix.pctool.basic.entity.enums.DeviceState;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DeviceGroupService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.ui.component.table.Ipv4Comparator;
import com.prirarix.pctool.common.util.fx.TableUtils;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备选择 页面
 */
public class DeviceChooseView extends StackPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceChooseView.class);

    /**
     * 所有设备
     */
    private static final String GROUP_ALL = "所有设备";

    @FXML
    private JFXComboBox<String> groupCombo;

    @FXML
    private TextField searchText;

    @FXML
    private ImageView searchImg;

    /**
     * Its items are rebuilt from deviceVoList on group change or search reset, and may be narrowed
     * by search, but the rows are the same DeviceVo instances.
     */
    @FXML
    private TableView<DeviceVo> deviceTableView;

    /**
     * Kept selected only while the number of ticked rows equals the number of online rows in the
     * table.
     */
    @FXML
    private JFXCheckBox checkBoxWithSelectAll;

    @Inject private CustomerService customerService;
    @Inject private DeviceGroupService groupService;
    @Inject private DeviceService deviceService;
    /**
     * A loader local to this view, set up in loadFxml with this object as both root and
     * controller.
     */
    @Inject @LocalInstance private FXMLLoader loader;

    private IEclipseContext context;

    /**
     * Devices of the currently chosen group, replaced by the combo listener; search filtering
     * never changes it, which is why a search can be reset from it.
     */
    private List<DeviceVo> deviceVoList;
    /**
     * 客户Id
     */
    private String customerId;

    /**
     * Injection must come before init, because init uses the injected services and loader.
     */
    public DeviceChooseView(IEclipseContext context) {
        this.context=context;
        ContextInjectionFactory.inject(this, context);
        init();
    }
    
    public void init(){
        loadFxml();
        // The customer is found by the name stored under "customerName" in the context, and only
        // its id is kept.
        String customerName = (String) context.get("customerName");
        customerId = customerService.selectByName(customerName).getId();
        initTable();
        initListener();
        initGroup();
    }

    private void loadFxml(){
        try {
            URL url = new URL("platform:/plugin/com.prirarix.pctool.basic/fxml/component/device-choose-view.fxml");
            loader.setLocation(url);
            loader.setRoot(this);
            loader.setController(this);
            loader.load();
        } catch (Exception e) {
            LOGGER.error("",e);
        }
    }

    /**
     * 初始化 分组
     */
    private void initGroup() {
        // Groups belong to the customer, so the customer id is used as the parent id. If the
        // service returns null, no group is selected and no devices are loaded.
        List<DeviceGroup> groupList = groupService.selectByParentId(customerId);
        if (groupList == null) return;
        //初始化 分组
        List<String> groupNameList = groupList.stream().map(p -> p.getName()).collect(Collectors.toList());
        groupCombo.setItems(FXCollections.observableArrayList(groupNameList));
        // Added after setItems so that the "all devices" entry is always at index 0.
        groupCombo.getItems().add(0, GROUP_ALL);
        // This changes the combo value from null to GROUP_ALL, which fires the value listener and
        // loads every device of the customer.
        groupCombo.getSelectionModel().select(0);
    }

    /**
     * 分组及搜索框 监听绑定
     */
    private void initListener() {

        //分组查询
        groupCombo.valueProperty().addListener(event->{
            String groupName = groupCombo.getSelectionModel().getSelectedItem();
            // With the "all devices" entry, the devices are fetched by customer; with any other
            // entry, the group id is first looked up by name within this customer.
            if(GROUP_ALL.equals(groupName)){
                deviceVoList = deviceService.selectDeviceVoByCustomerId(customerId);
            }else{
                //根据分组名称查询分组id
                DeviceGroup group = groupService.selectGroupByName(customerId,groupName);
                deviceVoList = deviceService.selectDeviceVoByGroupId(customerId,group.getId());
            }
            // A new list is set, so any earlier search filtering is dropped, but the search text
            // is left as it was.
            deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
            //自适应列宽
            TableUtils.autoResizeColumns(deviceTableView);
        });
        //文本框查询
        searchText.textProperty().addListener((observable,oldValue,newValue)->{
            // Search only narrows the current rows; when the new text does not extend the old
            // text, e.g. "10.1" to "10.", the rows are first reset from deviceVoList so earlier
            // filtered-out devices can match again.
            if(oldValue!= null && !newValue.startsWith(oldValue)){
                deviceTableView.setItems(FXCollections.observableArrayList(deviceVoList));
                //自适应列宽
                TableUtils.autoResizeColumns(deviceTableView);
            }
            TableUtils.search(deviceTableView,newValue);
        });
    }

    /**
     * 绑定 表格
     */
    @SuppressWarnings("unchecked")
    private void initTable() {
        //是否可编辑
        deviceTableView.setEditable(true);
        ObservableList<TableColumn<DeviceVo, ?>> observableList = deviceTableView.getColumns();
        for (TableColumn<DeviceVo, ?> columnItem : observableList) {
            // Columns are matched by their FXML id, so renaming an id in the layout changes how
            // that column is bound.
            if(columnItem.getId().equals("inspectIndicator")){
                //绑定巡检指标列
                indicatorColumnBinding(columnItem);
            }else if(columnItem.getId().equals("checkBox")){
                //创建复选框列
                checkBoxColumn(columnItem);
            }else if(columnItem.getId().equals("ip")){
                TableColumn<DeviceVo,String> tableColumn =(TableColumn<DeviceVo,String>)columnItem;
                // Makes sorting on the IP column use Ipv4Comparator in place of the default
                // comparison of the strings.
                tableColumn.setComparator(new Ipv4Comparator());
                TableUtils.bindingProperty(tableColumn);
            }else{
                TableUtils.bindingProperty(columnItem);
            }
        }
        
        //全选事件
        checkBoxWithSelectAll.setOnAction((event)-> {
            checkAllAction();
        });
        
        //行绑定点击事件
        deviceTableView.setRowFactory( tableView -> {
            // Each row toggles its own device's checked flag when clicked, and then brings the
            // select-all box back in line.
            TableRow<DeviceVo> row = new TableRow<DeviceVo>();
            //单击行 复选框状态取反
            row.setOnMouseClicked(event -> {
                // Only the primary button on a non-empty row of an online device toggles its checked state.
                if (!row.isEmpty() && event.getButton()==MouseButton.PRIMARY
                        && DeviceState.ONLINE.equals(row.getItem().getLastState())){
                    DeviceVo deviceVo = row.getItem();
                    deviceVo.setCheckBox(!deviceVo.isCheckBox());
                    // Example: with 5 rows of which 3 are online, ticking the third online device
                    // gives count 3 equal to onlineCount 3, so select-all turns on; unticking any
                    // one of them turns it off.
                    long count = deviceTableView.getItems().stream().filter(p->p.isCheckBox()).count();
                    long onlineCount = deviceTableView.getItems().stream().filter(p->p.getLastState().equals(DeviceState.ONLINE)).count();
                    if(count==onlineCount){
                        checkBoxWithSelectAll.setSelected(true);
                    }else {
                        checkBoxWithSelectAll.setSelected(false);
                    }
                }
            });
            return row ;
        });
        
        quickAction();
    }

    /**
     * Multiple selection allows Ctrl and Shift clicks; a Shift primary click then ticks every
     * selected row.
     */
    private void quickAction() {
        //支持CTRL 和 SHIFT 多选
        deviceTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        //快捷操作
        deviceTableView.setOnMouseClicked(event -> {
            // This ticks the selected rows whatever their state is, and does not update the
            // select-all box.
            if(event.isShiftDown() && event.getButton().equals(MouseButton.PRIMARY)){
                ObservableList<DeviceVo> deviceVos = deviceTableView.getSelectionModel().getSelectedItems();
                for (int i = 0;i<deviceVos.size();i++){
                    deviceVos.get(i).setCheckBox(true);
                }
                return;
            }

            DeviceVo deviceVos = deviceTableView.getSelectionModel().getSelectedItem();

            if(Objects.isNull(deviceVos)){
                return;
            }
        });
        checkBoxWithSelectAll.setTooltip(new Tooltip("使用快捷键可 CTRL+A 可全选"));
        // Ctrl+A flips the select-all box first, so checkAllAction then acts on the new state,
        // ticking or clearing to match.
        KeyCombination cntrlA = new KeyCodeCombination(KeyCode.A,KeyCodeCombination.CONTROL_DOWN);
        deviceTableView.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if(cntrlA.match(event)){
                    checkBoxWithSelectAll.setSelected(!checkBoxWithSelectAll.isSelected());
                    checkAllAction();
                }
                
            }
        });
    }

    /**
     * Works only on the rows shown now: when selecting, only online devices are ticked; when
     * clearing, every shown row is cleared.
     */
    private void checkAllAction() {
        if (checkBoxWithSelectAll.isSelected()){
            deviceTableView.getItems().forEach(deviceVo -> {
                if (DeviceState.ONLINE.equals(deviceVo.getLastState())){
                    deviceVo.setCheckBox(true);
                }

            });
        }else {
            deviceTableView.getItems().forEach(deviceVo -> deviceVo.setCheckBox(false));
        }
    }

    /**
     * 创建复选框列
     */
    @SuppressWarnings("unchecked")
    private void checkBoxColumn(TableColumn<DeviceVo, ?> columnItem) {
        TableColumn<DeviceVo, Object> col = (TableColumn<DeviceVo, Object>) columnItem;
        // The cell value is read from the DeviceVo property named like the column id, "checkBox";
        // a null value leaves the cell blank.
        col.setCellValueFactory(new PropertyValueFactory<DeviceVo, Object>(columnItem.getId()));
        col.setCellFactory(column->{
            return new TableCell<DeviceVo,Object>(){
                @Override
                protected void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    if(item==null || empty){
                        setText(null);
                        setStyle("");
                        setGraphic(null);
                        return ;
                    }
                    
                    DeviceVo deviceVo = getTableRow().getItem();
                    if(deviceVo == null){return;}
                    
                    TableColumn<DeviceVo, Boolean> checkBoxCol = (TableColumn<DeviceVo, Boolean>) columnItem;
                    // A new checkbox is made on each update. For an offline device it stays
                    // disabled and unbound. For an online device it is bound both ways to
                    // checkBoxProperty, so row clicks and select-all show in the cell, and ticking
                    // the cell sets the flag.
                    JFXCheckBox checkBox = new JFXCheckBox();
                    checkBoxCol.setEditable(true);
                    if (!DeviceState.ONLINE.equals(deviceVo.getLastState())){
                        checkBox.setDisable(true);
                    }else {
                        checkBox.selectedProperty().bindBidirectional(deviceVo.checkBoxProperty());
                    }
                    setGraphic(checkBox);
                    setAlignment(Pos.CENTER);
                    // Runs after the bound flag has changed, so the counts below already include
                    // this click.
                    checkBox.setOnAction(event -> {
                        long count = deviceTableView.getItems().stream().filter(p->p.isCheckBox()).count();
                        long onlineCount = deviceTableView.getItems().stream().filter(p->p.getLastState().equals(DeviceState.ONLINE)).count();
                        if(count==onlineCount){
                            checkBoxWithSelectAll.setSelected(true);
                        }else {
                            checkBoxWithSelectAll.setSelected(false);
                        }
                    });
                }
            };
          
        });
    }

    /**
     * 巡检指标列 绑定
     */
    @SuppressWarnings("unchecked")
    private void indicatorColumnBinding(TableColumn<DeviceVo, ?> columnItem) {
        TableColumn<DeviceVo, DeviceInspectIndicator> col = (TableColumn<DeviceVo, DeviceInspectIndicator>) columnItem;
        // The cell value is the DeviceVo property named by the column id, "inspectIndicator";
        // empty cells get no graphic.
        col.setCellValueFactory( new PropertyValueFactory<DeviceVo,DeviceInspectIndicator>(columnItem.getId()));

        col.setCellFactory( column -> {
            return new TableCell<DeviceVo,DeviceInspectIndicator>(){
                @Override
                protected void updateItem(DeviceInspectIndicator item, boolean empty){
                    super.updateItem(item, empty);
                    if(item==null || empty){
                        setText("");
                        setStyle("");
                        setGraphic(null);
                        return ;
                    }
                    
                    DeviceVo deviceVo = getTableRow().getItem();
                    if(deviceVo == null){return;}
                    
                    // Draws the indicator as a colored dot; its meaning is shown as a tooltip.
                    Circle circle = createCircle(deviceVo.getInspectIndicator());
                    setGraphic(circle);
                    setAlignment(Pos.CENTER);
                }
            } ;
        } );
    }
    
   
    /**
     * 创建指标圆点图
     */
    private Circle createCircle(DeviceInspectIndicator indicator){
        // A radius of 7 gives a 14-pixel dot, filled with the indicator's color and labelled with
        // its text.
        Circle circle = new Circle(7);
        circle.setFill(indicator.getColor());
        Tooltip.install(circle, new Tooltip(indicator.getText()));
        return circle;
    }

    public List<DeviceVo> getChooseList() throws PctoolException {
        // Reads from deviceVoList and not from the table, so devices that were ticked and are now
        // hidden by a search are still returned.
        List<DeviceVo> resultList = deviceVoList.stream()
                .filter(p->p.checkBoxProperty().get())
                .collect(Collectors.toList());

        // No ticked device gives an error with a message asking the user to choose devices.
        if(resultList == null || resultList.size()==0 ){
            throw new PctoolException("请选择需要巡检的设备！");
        }

        // Any ticked device that is not online gives an error asking for a connectivity test
        // first.
        if(!checkIsOnline(resultList)){
            throw new PctoolException("巡检的设备必须全部在线，未在线的设备请先进行连通性测试！");
        }
        return resultList;
    }

    /**
     * Returns false at the first device whose last state is not ONLINE; an empty list gives true.
     */
    private boolean checkIsOnline(List<DeviceVo> deviceVos) {
        for (DeviceVo deviceVo:deviceVos){
            if (!DeviceState.ONLINE.equals(deviceVo.getLastState())){
                return false;
            }
        }
        return true;
    }
}
