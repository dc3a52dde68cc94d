/*
 * Supplies the home-screen header box with the total device count across the logged-in user's
 * customers, running one device query per customer and summing the results.
 */
package com.prirarix.pctool.basic.extension;

import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.DeviceService;
import com.prirarix.pctool.home.extensionpoint.IHomeRightBox;

import java.util.List;

import javax.inject.Inject;

/**
 * 主界面顶部：巡检设备数量
 */
public class DeviceNumHomeRightBox implements IHomeRightBox {

    @Inject
    private CustomerService customerService;

    @Inject
    private DeviceService deviceService;

    @Override
    public String getImageIcon() {
        return "platform:/plugin/com.prirarix.pctool.basic/image/right-device-num.png";
    }

    @Override
    public String getText() {
        // 首先要获取所有的客户，然后对每个客户查询设备，最后统计总数
        List<Customer> cList = customerService.selectAllWithLoginUser();
        // 总数只包括登录用户的客户
        if (cList == null || cList.size() == 0) {
            // A null or empty customer list shows N/A. If there are customers but none has any
            // devices, the text is "设备0台", not N/A.
            return "设备N/A台";
        }
        int count = 0;
        // Runs one selectByCustomerId query per customer and adds up the list sizes, e.g.
        // customers with 3 and 5 devices give 8 and the text "设备8台".
        for(int i = 0; i < cList.size(); i ++) {
            count += deviceService.selectByCustomerId(cList.get(i).getId()).size();
        }

        String text = new StringBuilder("设备")
                .append(count)
                .append("台")
                .toString();
        return text;
    }

    @Override
    public int getOrder() {
        // Returns 2, one after the customer-count box's 1.
        return 2;
    }

    @Override
    public boolean validate() {
        return true;
    }

}
