/*
 * Marks each customer as authenticated or not by posting their customer codes to a cloud endpoint
 * and checking which codes come back in the reply. The single static method changes the passed
 * Customer objects in place and returns that same list, so callers get their list back on every
 * path. Any exception is logged, and the list is returned with whatever flags it already had.
 */
package com.prirarix.pctool.plugins.device.dw;

import cn.hutool.core.collection.CollUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.device.entity.Customer;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerUtil {
    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private CustomerUtil(){}

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerUtil.class);

    public static List<Customer> getList(List<Customer> customers) {
        try {
            // Null codes stay in the list. An empty input list gives an empty code list and
            // returns before any request is made.
            List<String> codes = customers.stream().map(Customer::getCustomerCode).collect(Collectors.toList());

            if (CollUtil.isEmpty(codes)) {
                return customers;
            }
            // The codes go out as a JSON array of strings, e.g. ["C1","C2"].
            String json = JsonUtils.toJson(codes);

            HttpUtils.Response<String> response = PctoolCloudHttpUtils.postJson(Constants.BASE_URL + "/anno/api/sec/dr/get-dwCustomer", json, true);

            List<CustomerDto> list = JsonUtils.toList(response.body(), CustomerDto.class);

            // If the reply is empty, no flag is touched, so customers keep their earlier
            // isAuthentication value rather than being set to false.
            if (customers.isEmpty() || list.isEmpty()) {
                return customers;
            }

            List<String> dwcodes = list.stream().map(CustomerDto::getCustomerCode).collect(Collectors.toList());

            customers.forEach((s) -> {
                // Each customer is checked with a linear List.contains over the reply codes. For
                // example, sending C1 and C2 and getting back only C2 sets C1 to false and C2 to
                // true.
                s.setIsAuthentication(dwcodes.contains(s.getCustomerCode()));
            });
        } catch (Exception e) {
            // Request and parse failures both end here, and the caller still receives the list.
            LOGGER.error("get dw customer data error", e);
        }
        return customers;
    }

}
