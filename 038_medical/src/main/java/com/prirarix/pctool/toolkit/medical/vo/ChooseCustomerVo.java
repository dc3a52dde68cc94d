/*
 * Plain holder pairing a customer name with a device list and an acCount value; the list starts
 * empty rather than null, and setDeviceList stores the caller's own list reference.
 */
package com.prirarix.pctool.toolkit.medical.vo;

import com.prirarix.pctool.basic.entity.Device;

import java.util.ArrayList;
import java.util.List;

public class ChooseCustomerVo {

	private String customerName;

	private List<Device> deviceList = new ArrayList<>();

	private int acCount;

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public List<Device> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(List<Device> deviceList) {
		this.deviceList = deviceList;
	}

	public int getAcCount() {
		return acCount;
	}

	public void setAcCount(int acCount) {
		this.acCount = acCount;
	}

}
