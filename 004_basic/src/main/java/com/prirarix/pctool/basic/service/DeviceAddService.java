/*
 * Fills a customer combo box and a dependent device-group combo box with labels whose text is the
 * record's name and whose node id is its id, preselecting the given ids. fillCustomerCombo stores
 * both combos in fields, so fillGroupData and the selection handler work on the most recently
 * stored pair.
 */
package com.prirarix.pctool.basic.service;

import com.jfoenix.controls.JFXComboBox;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.DeviceGroup;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class DeviceAddService {
	@Inject
	private CustomerService customerService;
	@Inject
	private DeviceGroupService deviceGroupService;
	
	
	private JFXComboBox<Label> customCombo;
	private JFXComboBox<Label> groupCombo ;
	
	/**
	 * Works only when the customer combo is empty; customerId and groupId must be non-null because
	 * equals is called on them.
	 */
	public void fillCustomerCombo(JFXComboBox<Label> customCombo,JFXComboBox<Label> groupCombo,String customerId,String groupId) {
		//已经有数据就不再查询
		if (customCombo.getItems().size()>0) {
			return;
		}
		this.customCombo = customCombo;
		this.groupCombo=groupCombo;
		
		List<Customer> customerList = new ArrayList<Customer>();
		customerList = customerService.selectAllWithLoginUser();
		customerList.forEach(customer -> {
			String name = customer.getName();
			String id = customer.getId();
			Label label = new Label(name);
			label.setId(id);
			customCombo.getItems().add(label);
			
	    	if (customerId.equals(id)) {
				customCombo.getSelectionModel().select(label);
				// Loads the groups of the preselected customer and selects groupId among them.
				fillGroupData(customerId, groupId);
			}
		});
		
		
		//选择了一个客户，填充对应的设备组数据
		customCombo.setOnAction((event) -> {
			// Reloads the group list for the newly chosen customer without passing on the earlier
			// group id.
			String cId = customCombo.getSelectionModel().getSelectedItem().getId();
			fillGroupData(cId,"");
		});
	}
	
	private void fillGroupData(String cId,String gId) {
		// Cleared first so groups of the previous customer do not remain.
		groupCombo.getItems().clear();
		//通过客户id获取设备组数据
		List<DeviceGroup> deviceGroupList = deviceGroupService.selectByParentId(cId);
		deviceGroupList.forEach(group -> {
			String name = group.getName();
			String id = group.getId();
			Label label = new Label(name);
			label.setId(id);
			groupCombo.getItems().add(label);
			
			if (gId.equals(id)) {
				groupCombo.getSelectionModel().select(label);
			}
		});
	}
}
