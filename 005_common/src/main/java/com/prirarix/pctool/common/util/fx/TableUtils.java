/*
 * Configures JavaFX table columns and filters or sizes whole tables. bindingProperty binds a
 * column to the bean property named by its id and renders values by runtime type.
 * bindingPropertyWithEdit makes a String column editable and calls back with the edited row item.
 * search replaces the items with matching rows, and autoResizeColumns sets preferred widths from
 * measured text.
 */
package com.prirarix.pctool.common.util.fx;

import com.jfoenix.controls.JFXCheckBox;
import com.prirarix.pctool.common.domain.enums.IEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableUtils {
	
	static final Logger LOGGER = LoggerFactory.getLogger(TableUtils.class);
	/**
	 * 列智能绑定属性
	 * @param columnItem
	 */
	@SuppressWarnings("unchecked")
	public static <S> void bindingProperty(TableColumn<S, ?> columnItem){
		TableColumn<S, Object> col=(TableColumn<S, Object>) columnItem;
		// The column id is the property name: an id of name makes PropertyValueFactory look for
		// nameProperty() or getName() on each row item.
		col.setCellValueFactory(new PropertyValueFactory<S, Object>(columnItem.getId()));
		col.setCellFactory(tableColumn -> new TableCell<S, Object>(){
			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				if (item == null || empty) {
					setText(null);
					setStyle("");
					return;
				}else {
					
					if(item instanceof Integer){
						setText(item.toString());
					}
					// An Integer is handled above and then falls through this chain with no
					// further match; Long and String values show toString().
					if(item instanceof Long){
						setText(item.toString());
					}else if(item instanceof String){
						setText(item.toString());
					}else if(item instanceof Boolean){
						// A Boolean value rebinds the whole column to a checkBox property and
						// replaces its cell factory, so checkbox rendering applies to cells
						// created after this point.
						final TableColumn<S, Object> checkBoxCol =(TableColumn<S, Object>) columnItem;
						checkBoxCol.setCellValueFactory(
								new PropertyValueFactory<S, Object>("checkBox"));
						checkBoxCol.setCellFactory(innerColumn -> {
							final TableCell<S, Object> checkBoxCell =new TableCell<S,Object>(){
								@Override
								protected void updateItem(Object value, boolean isEmpty){
									super.updateItem(value, isEmpty);
									Boolean checked = (Boolean) value;
									if(checked == null || isEmpty){
										setText(null);
										setStyle("");
										setGraphic(null);
										return;
									}else{	
										JFXCheckBox checkBox = new JFXCheckBox();
										checkBox.setSelected(checked);
										ObservableValue<Object> observable = getTableColumn().getCellObservableValue(getIndex());
										// Checkbox changes are written back only when the cell's
										// observable is writable, such as a JavaFX property.
										if(observable instanceof WritableValue){
											checkBox.selectedProperty().addListener((obs, oldValue, newValue) ->
													((WritableValue<Object>) observable).setValue(newValue));
										}
										checkBoxCol.setEditable(true);
										setGraphic(checkBox);
										setTextFill(Color.rgb(51, 51, 51));
										setAlignment(Pos.CENTER);
									}
			                    }     
							};
							return checkBoxCell;
						});
					}else if(item instanceof Date){
						String date = DateFormatUtils.format((Date)item, "yyyy-MM-dd HH:mm:ss");
						setText(date);
					}else if(item instanceof Enum){
						try{
							// Enum values are shown through a reflective getText() call; a failing
							// call is logged and no text is set.
							String text=MethodUtils.invokeMethod(item, "getText", null).toString();
							setText(text);
						}catch(Exception e){
							LOGGER.error("反射获取枚举text错误", e);
						}
					}
					
					setAlignment(Pos.CENTER);
					
				}
				
			}
				
		});
	}
	
	public static <S> void bindingPropertyWithEdit(TableColumn<S, ?> columnItem, Function<S,Void> commitFun){
		@SuppressWarnings("unchecked")
		TableColumn<S, String> col=(TableColumn<S, String>) columnItem;
		col.setCellValueFactory(new PropertyValueFactory<S, String>(columnItem.getId()));
		
		//实现转换器
		StringConverter<String> converter = new StringConverter<String>() {   
            //将单元格数据转换为显示文本
			@Override
			public String toString(String object) {
				return object == null?null:object;
			}

			@Override
			public String fromString(String string) {
				return string == null ? null : string;
			}

        };
		col.setCellFactory(tableColumn -> new TextFieldTableCell<S, String>(converter){
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if(item == null){
					setStyle("");
				}else{			
					setTooltip(new Tooltip("双击修改,回车保存"));
						
				}
				setAlignment(Pos.CENTER);	
			}
				
			@Override
			public void commitEdit(String newValue) {
				// With no row item, the edit is dropped without committing or calling commitFun;
				// otherwise commitFun runs after the column's commit handling.
				S reslut = getTableRow().getItem(); 
				if(reslut == null)return;
                super.commitEdit(newValue); 
                commitFun.apply(reslut);
            } ;
		});
		
	}
	
	public static <T> void search(TableView<T> tableView, String keyword){
		ObservableList<T> observableList = tableView.getItems();
		// Rows are read by index from a copy, while cell values come from each column's
		// getCellData for that index.
		List<T> itemList = new ArrayList<T>(observableList);
		ObservableList<T> searchList = FXCollections.<T>observableArrayList();
		long count = tableView.getColumns().stream().count();
		for (int i = 0; i < itemList.size(); i++) {
			for (int j = 0; j < count; j++) {
				Object cell = tableView.getColumns().get(j).getCellData(i);
				String entry = "";
				// Only Integer, String, Date and enum values produce text, and enum values must
				// implement IEnum. Any other value counts as an empty string, which matches only
				// an empty keyword.
				if(cell instanceof Integer){
					entry = cell.toString();
				}else if(cell instanceof String){
					entry = cell.toString();
				}else if(cell instanceof Date){
					String date = DateFormatUtils.format((Date)cell, "yyyy-MM-dd HH:mm:ss");
					entry = date;
				}else if(cell instanceof Enum){
					IEnum iEnum = (IEnum)cell;
					entry = iEnum.getText();
				}
				// A case-insensitive substring test, so keyword must not be null; for example, SMI
				// matches a cell holding Smith.
				if(entry.toLowerCase().contains(keyword.toLowerCase())){
					searchList.add(tableView.getItems().get(i));
					break;
				}
			}
		}
		// The table now holds only the matches, so a later search filters this narrowed list
		// rather than the original rows.
		tableView.setItems(searchList);
	}

	/**
	 * 遍历列，根据数据内容调整列宽，操作列与checkbox列除外
	 * @param table
	 */
	public static void autoResizeColumns(TableView<?> table) {
		//设置列宽度不受约束  
		table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
		
		table.getColumns().stream().forEach((column) ->{
			// Columns with ids operate, checkBox and indicator are skipped and keep their widths.
			if("operate".equals(column.getId()) || "checkBox".equals(column.getId()) || "indicator".equals(column.getId())) return;
			
			//计算列名宽度
			Text t = new Text(column.getText());
		    // Widths come from Text nodes outside any scene, so they reflect the default font
		    // rather than the table's styling.
		    double max = t.getLayoutBounds().getWidth();
		    
		    for (int i = 0; i < table.getItems().size(); i++) {
		    	if(column.getCellData(i)!=null){
			        //计算每个单元格内容宽度
			        t = new Text(column.getCellData(i).toString());
			        double calcwidth = t.getLayoutBounds().getWidth();
			        //找出最大宽度
			        if (calcwidth > max) {
			            max = calcwidth;
			        }
		    	}
		    }
		    //设置列宽
		    if(max < 65){
		    	max = 65;
		    }
		    column.setPrefWidth(max + 10.0f);
		});
	 }
}
