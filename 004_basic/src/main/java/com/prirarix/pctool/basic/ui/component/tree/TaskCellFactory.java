/*
 * Creates TreeView cells that render CustomItem graphics and handle two kinds of drag. One moves a
 * tree item: a group onto a customer, or a customer onto the root. The other drops a device
 * carrying DEVICE_FORMAT onto a row. Drag start records the dragged item in the factory, drag-over
 * highlights the target cell through the static dropZone, and drop passes the move or the device
 * assignment to the callbacks stored by dropCallback. Hovering a cell shows its action buttons.
 */
package com.prirarix.pctool.basic.ui.component.tree;

import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.service.DeviceService;

import java.util.Objects;
import java.util.function.Function;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;

/**
 * 
 * TaskCell定制模板
 * 
 * <br>
 * <b>功能简述：</b><br>
 * 自定义树节点显示，支持节点拖拽和设备拖入
 */

@SuppressWarnings("restriction")
public class TaskCellFactory implements Callback< TreeView< CustomItem >, TreeCell< CustomItem > > {

	/**
	 * Decides whether an item move goes ahead. Being static, every factory instance uses the
	 * callback registered last.
	 */
	private static Function< TreeItemDropDto, Boolean > function;

	/**
	 * Receives the device with its new customer and group ids; its Boolean result is not read.
	 */
	private static Function< DeviceVo, Boolean > dropDevicefunction;

	@Inject
	private DeviceService deviceService;

	@Inject
	@LocalInstance
	private FXMLLoader loader;

	/**
	 * Marks an internal item drag. The payload is only an empty string, because the dragged item
	 * itself is kept in draggedItem.
	 */
	private static final DataFormat JAVA_FORMAT = new DataFormat( "application/x-java-serialized-object" ); // item
	/**
	 * Public so a device source can put the device id under this format; drop casts that content
	 * to String.
	 */
	public static  final DataFormat DEVICE_FORMAT = new DataFormat("deviceIntoTree"); // device

	private static final Image TASKS_IMAGE = new Image( "/image/tasks.png" );
	
	private static final Image PIN_IMAGE = new Image( "/image/pin.png" );

	/**
	 * The one cell currently highlighted, shared by all trees built from this class.
	 */
	private static TreeCell< CustomItem > dropZone;

	/**
	 * Set when a drag starts and read by dragOver and drop of the same factory.
	 */
	private TreeItem< CustomItem > draggedItem;

	@Override
	public TreeCell< CustomItem > call( TreeView< CustomItem > treeView ) {
	
		TreeCell< CustomItem > cell = new TreeCell< CustomItem >() {
			
			@Override
			protected void updateItem( CustomItem item, boolean empty ) {
				
				// Calling super first keeps isEmpty in step with the new item.
				super.updateItem( item, empty );
				
				// Reused empty cells must drop the graphic of the item they showed before.
				if ( isEmpty() ) {
					setGraphic( null );
					setText( null );
				} else {  
					     setGraphic(item);
					     if(item.getType()==TreeNodeType.CUSTOMER) {
					    	 
					    	 // The arrow shows only when the customer has children; it turns 90
					    	 // degrees when expanded and 0 when collapsed.
					    	 if(getTreeItem().getChildren().size()==0) {
					    		 item.hideArrow();
					    	 }else {
					    		 item.showArrow();
					    	 }
					    	 
					    	 if(getTreeItem().isExpanded()) {
					    		 item.changeRotate(90.0);
					    	 }else {
					    		 item.changeRotate(0.0);
					    	 }
					    	 
					    	 // A collapsed customer loses every copy of groupCell; the loop is
					    	 // needed because add can put the class in more than once.
					    	 if(!getTreeItem().isExpanded()) {
					    		 while(getStyleClass().contains("groupCell")) {
						    		 getStyleClass().remove("groupCell");
						    	 }
						    	 return;
					    	 }else {
					    		 getStyleClass().add("groupCell");
					    	 }
					     }else if(item.getType()==TreeNodeType.GROUP) {
					    	 getStyleClass().add("groupCell");
					     }
				}
			}
			
			
			
		};
		// Drag-done clears the highlight whether or not a drop took place.
		cell.setOnDragDetected( event -> dragDetected( event, cell, treeView ) );
		cell.setOnDragOver( event -> dragOver( event, cell, treeView ) );
		cell.setOnDragDropped( event -> drop( event, cell, treeView ) );
		cell.setOnDragDone( event -> clearDropLocation() );
		
		cell.hoverProperty().addListener(( observable, oldValue, newValue ) ->{
			
			// Cells with no tree item have nothing to show or hide.
			if(cell.getTreeItem()==null) {
				return ;
			}
			if(observable.getValue()) {
				cell.getTreeItem().getValue().showOperate();
			}else {
				cell.getTreeItem().getValue().hiddenOperate();
			}
			
		});

		return cell;
	}

	/**
	 * 拖放开始时执行
	 * 
	 * @param event
	 * @param treeCell
	 * @param treeView
	 */
	private void dragDetected( MouseEvent event, TreeCell< CustomItem > treeCell, TreeView< CustomItem > treeView ) {
		// Root items and empty cells start no drag at all.
		draggedItem = treeCell.getTreeItem();

		// 根节点不可拖拽
		if ( draggedItem == null || draggedItem.getParent() == null )
			return;
		Dragboard db = treeCell.startDragAndDrop( TransferMode.MOVE );

		ClipboardContent content = new ClipboardContent();
		content.put( JAVA_FORMAT, "" );
		db.setContent( content );

		// A snapshot of the cell is used as the drag image.
		db.setDragView( treeCell.snapshot( null, null ) );

		event.consume();
	}

	/**
	 * 拖拽移动时执行
	 * 
	 * @param event
	 * @param treeCell
	 * @param treeView
	 */
	private void dragOver( DragEvent event, TreeCell< CustomItem > treeCell, TreeView< CustomItem > treeView ) {
		// Drags carrying neither format are not accepted, so no drop reaches this cell.
		if ( !event.getDragboard().hasContent( JAVA_FORMAT ) && !event.getDragboard().hasContent( DEVICE_FORMAT ) ) {
			clearDropLocation();
			return;
		}

		TreeItem< CustomItem > thisItem = treeCell.getTreeItem();

		if ( event.getDragboard().hasContent( JAVA_FORMAT ) ) {
			// 根节点不可拖动
			if ( draggedItem.getParent() == null ) {
				clearDropLocation();
				return;
			}
			// 没有被拖拽的节点、目标为空或拖到自身时，不作处理
			if ( draggedItem == null || thisItem == null || thisItem == draggedItem ) {
				clearDropLocation();
				return;
			}

			// 切换组
			boolean groupDrop = draggedItem.getValue().getType().equals( TreeNodeType.GROUP )
					&& thisItem.getValue().getType().equals( TreeNodeType.CUSTOMER );
			// 切换客户
			boolean cutomerDrop = draggedItem.getValue().getType().equals( TreeNodeType.CUSTOMER )
					&& thisItem.getValue().getType().equals( TreeNodeType.ROOT );
			if ( groupDrop || cutomerDrop ) {
				event.acceptTransferModes( TransferMode.MOVE ); // 允许移动

				// The highlight is moved only when the target cell changes, so staying over one
				// cell does not add the style again.
				if ( !Objects.equals( dropZone, treeCell ) ) {
					clearDropLocation();

					this.dropZone = treeCell;
					dropZone.getStyleClass().add( "dropZonestyle" );
				}
			}
		} else if ( event.getDragboard().hasContent( DEVICE_FORMAT ) ) {

			if ( thisItem == null ) {
				clearDropLocation();
				return;
			}
			// A device may land on any non-empty row, root included.
			event.acceptTransferModes( TransferMode.MOVE );

			clearDropLocation();
			this.dropZone = treeCell;
			dropZone.getStyleClass().add( "dropZonestyle" );
		}
	}

	/**
	 * 拖放事件执行时
	 * 
	 * @param event
	 * @param treeCell
	 * @param treeView
	 */
	private void drop( DragEvent event, TreeCell< CustomItem > treeCell, TreeView< CustomItem > treeView ) {

		Dragboard db = event.getDragboard();

		if ( !db.hasContent( JAVA_FORMAT ) && !db.hasContent( DEVICE_FORMAT ) ) {
			return;
		}

		if ( db.hasContent( JAVA_FORMAT ) ) {

			TreeItem< CustomItem > thisItem = treeCell.getTreeItem();
			// The old parent is read before the item is detached from it.
			TreeItem< CustomItem > droppedItemParent = draggedItem.getParent();

			final TreeItemDropDto dropDto = new TreeItemDropDto( thisItem, draggedItem );

			// 回调返回false时不移动节点
			if ( !function.apply( dropDto ) ) {
				return;
			}
			// After removal the item is re-added: dropping on its current parent moves it to index
			// 0, and any other target appends it at the end.
			droppedItemParent.getChildren().remove( draggedItem );
			if ( Objects.equals( droppedItemParent, thisItem ) ) {
				thisItem.getChildren().add( 0, draggedItem );
				treeView.getSelectionModel().select( draggedItem );
			} else {
				thisItem.getChildren().add( draggedItem );
			}
			treeView.getSelectionModel().select( draggedItem );
			event.setDropCompleted( true );

		} else {
			// The device id comes from the dragboard as a String. A customer target sets that
			// customer and an empty group. A group target takes the customer from its parent tree
			// item and the group from itself. A root target sets only the id.
			CustomItem customItem = treeCell.getItem();
			final String deviceId = (String) db.getContent( DEVICE_FORMAT);
			DeviceVo deviceVo = new DeviceVo();
			deviceVo.setId(deviceId);
			if ( customItem.getType() == TreeNodeType.CUSTOMER ) {
				deviceVo.setCustomerId(customItem.getNodeId());
				deviceVo.setGroupId("");
			}else if(customItem.getType() == TreeNodeType.GROUP) {
				TreeItem< CustomItem> parent = treeCell.getTreeItem().getParent();
				deviceVo.setCustomerId(parent.getValue().getNodeId());
				deviceVo.setGroupId(customItem.getNodeId());
			}
			dropDevicefunction.apply(deviceVo);
			clearDropLocation();
			
		}

	}

	/**
	 * Must run before the first drop of each kind, because drop calls both callbacks directly.
	 */
	public static void dropCallback( Function< TreeItemDropDto, Boolean > function, Function<DeviceVo, Boolean> dropDeviceFunction) {
		TaskCellFactory.function = function;
		TaskCellFactory.dropDevicefunction = dropDeviceFunction;
	}

	/**
	 * Removes every copy of the highlight style but keeps the dropZone reference.
	 */
	public static void clearDropLocation() {
		if ( dropZone != null ) {
			while ( dropZone.getStyleClass().contains( "dropZonestyle" ) ) {
				dropZone.getStyleClass().remove( "dropZonestyle" );
			}
			return;
		}

	}
	
}
