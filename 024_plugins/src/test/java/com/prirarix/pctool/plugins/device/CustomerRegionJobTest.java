package com.prirarix.pctool.plugins.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.plugins.device.controller.jshandler.CustomerJsHandler;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.pojo.bo.RegionDTO;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A customer's address: the region list (area.json) and the country list (country.json) the add-customer page
 * offers, then the customer saved with a chosen province.
 */
class CustomerRegionJobTest {

    @Test
    void regionsAndCountriesComeFromTheBundlesJson() throws Exception {
        CustomerJsHandler handler = DeviceTestEnv.make(CustomerJsHandler.class);
        List<RegionDTO> regions = handler.getRegionData();
        assertEquals(34, regions.size());
        assertEquals("北京市", regions.get(0).getLabel());
        List<String> countries = handler.getCountry();
        assertTrue(countries.contains("中国"));

        Customer customer = new Customer();
        customer.setName("Province customer");
        customer.setCountry("中国");
        customer.setProvince(regions.get(10).getValue());
        handler.addCustomer(customer, java.util.Collections.emptyList());
        assertEquals("浙江省", handler.getById(customer.getId()).getProvince());
    }
}
