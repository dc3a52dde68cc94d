/*
 * Supplies the home-screen header box that shows how many customers belong to the logged-in user.
 */
package com.prirarix.pctool.basic.extension;

import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.home.extensionpoint.IHomeRightBox;

import javax.inject.Inject;

/**
 * 主界面顶部：客户数量
 */
public class CustomerNumHomeRightBox implements IHomeRightBox {

    @Inject
    private CustomerService customerService;

    @Override
    public String getImageIcon() {
        return "platform:/plugin/com.prirarix.pctool.basic/image/right-customer-num.png";
    }

    @Override
    public String getText() {
        // 总数只包括登录用户的客户
        int count = customerService.selectAllWithLoginUser().size();
        // The count is queried again on every getText call. Zero shows N/A instead of a number,
        // and 12 customers give "客户12家".
        if (count == 0) {
            return "客户N/A家";
        } else {
            String text = new StringBuilder("客户")
                    .append(count)
                    .append("家")
                    .toString();
            return text;
        }
    }

    @Override
    public int getOrder() {
        // Returns 1, while the device-count box returns 2.
        return 1;
    }

    @Override
    public boolean validate() {
        return true;
    }

}
