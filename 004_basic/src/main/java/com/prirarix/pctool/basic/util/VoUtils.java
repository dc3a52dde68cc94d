/*
 * Converts between entities and their view objects by copying matching properties with
 * BeanUtilsExt.copyProperties, whose first argument receives the values; the customer and user
 * conversions also fill display fields derived from the role, type and user-type values.
 */
package com.prirarix.pctool.basic.util;

import com.prirarix.pctool.basic.dto.CustomerVo;
import com.prirarix.pctool.basic.dto.DeviceVo;
import com.prirarix.pctool.basic.dto.PluginVo;
import com.prirarix.pctool.basic.dto.UserVo;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;
import com.prirarix.pctool.crt.template.plugin.domain.Plugin;

public class VoUtils {

  public static Device toDevice(DeviceVo deviceVo) {
    Device device = new Device();
    BeanUtilsExt.copyProperties(device, deviceVo);
    return device;
  }

  public static DeviceVo toDeviceVo(Device device) {
    DeviceVo deviceVo = new DeviceVo();
    BeanUtilsExt.copyProperties(deviceVo, device);
    return deviceVo;
  }

  /**
   * Builds a separate DeviceVo with the same property values, so setters on the result leave the
   * source unchanged.
   */
  public static DeviceVo toDeviceVo(DeviceVo devicevo) {
    DeviceVo newDeviceVo = new DeviceVo();
    BeanUtilsExt.copyProperties(newDeviceVo, devicevo);
    return newDeviceVo;
  }

  public static CustomerVo toCustomerVo(Customer customer) {
    CustomerVo customerVo = new CustomerVo();
    BeanUtilsExt.copyProperties(customerVo, customer);
    String roleText = customer.getContactPersonRole().getText();
    customerVo.setContactPersonRoleName(roleText);
    String typeText = customer.getType().getText();
    customerVo.setTypeName(typeText);

    // Province holds up to three slash-separated parts; for example "A/B/C" gives provinceName A,
    // cityName B and countryName C, while "A/B" leaves countryName unchanged.
    String[] array = customerVo.getProvince().split("\\/");
    if (array.length >= 1) {
      customerVo.setProvinceName(array[0]);
    }
    if (array.length >= 2) {
      customerVo.setCityName(array[1]);
    }
    if (array.length >= 3) {
      customerVo.setCountryName(array[2]);
    }

    return customerVo;
  }

  public static Customer toCustomer(CustomerVo customerVo) {
    Customer customer = new Customer();
    BeanUtilsExt.copyProperties(customer, customerVo);
    return customer;
  }

  public static PluginVo toPluginVo(Plugin plugin) {
    PluginVo pluginVo = new PluginVo();
    BeanUtilsExt.copyProperties(pluginVo, plugin);
    return pluginVo;
  }

  /**
   * Fills the given userVo in place and returns it; userType is stored as the string form of the
   * user type's value.
   */
  public static UserVo toUserVo(UserVo userVo, User user) {
    BeanUtilsExt.copyProperties(userVo, user);
    userVo.setUserType(user.getUserType().getValue().toString());
    return userVo;
  }

  /**
   * Copies into the existing target instead of creating a new object, so nothing is returned.
   */
  public static void toUserVo(UserVo userVo, UserVo source) {
    BeanUtilsExt.copyProperties(userVo, source);
  }
}
