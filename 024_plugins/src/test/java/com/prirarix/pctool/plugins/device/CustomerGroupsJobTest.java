package com.prirarix.pctool.plugins.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.prirarix.pctool.framework.handle.CefJavaMethod;
import com.prirarix.pctool.framework.handle.impl.CefJavaMethodImpl;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.device.controller.jshandler.CustomerJsHandler;
import com.prirarix.pctool.plugins.device.entity.Customer;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The customer list the page asks for through the bridge carries each customer's groups.
 */
class CustomerGroupsJobTest {

    @Test
    void theCustomerListGivesThePageEachCustomersGroups() throws Exception {
        CustomerJsHandler handler = DeviceTestEnv.make(CustomerJsHandler.class);
        Customer customer = new Customer();
        customer.setName("Groups customer");
        // a new customer gets a default group
        handler.addCustomer(customer, Collections.emptyList());

        String json = new CefJavaMethodImpl(handler).call(1L, new CefJavaMethod.Function("getCustomerList", "{}"));
        for (JsonElement listed : JsonUtils.toBean(json, JsonArray.class)) {
            if (customer.getId().equals(listed.getAsJsonObject().get("id").getAsString())) {
                assertEquals(1, listed.getAsJsonObject().getAsJsonArray("children").size(), json);
                return;
            }
        }
        throw new AssertionError(json);
    }
}
