/*
 * Lombok-generated data holder for a customer name plus a contact person and phone.
 */
package com.prirarix.pctool.plugins.device.entity;

import lombok.Data;

@Data
public class CheckCustomer{

    private String customerName;

    private String linkman;

    private String linkmanPhone;



}
