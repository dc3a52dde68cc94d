/*
 * Carries a customer name, contact and phone, a flag for whether each already exists, and a check
 * flag.
 */
package com.prirarix.pctool.plugins.template.pojo.bo;

import lombok.Data;

@Data
public class CheckCustomerDTO {

    private boolean check;

    private boolean customerNameExist;
    private boolean linkmanExist;

    private boolean linkmanPhoneExist;

    private String customerName;

    private String linkman;

    private String linkmanPhone;

}
