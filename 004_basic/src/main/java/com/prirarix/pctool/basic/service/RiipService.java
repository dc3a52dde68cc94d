package com.prirarix.pctool.basic.service;

import com.prirarix.pctool.basic.dao.RiipDao;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.RiipCustomer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把 RIIP 智能巡检平台（其 H2 数据库 workspace/db/health）中的客户与设备导入到登录用户名下
 */
@Creatable
public class RiipService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiipService.class);

    @Inject
    private CustomerService customerService;

    @Inject
    private DeviceService deviceService;

    @Inject
    private UserService userService;

    /**
     * 导入数据：同名客户沿用本地客户，否则新建；设备挂到对应客户下（不分组），本地已有的（同客户同 IP）跳过。
     * 导入的数据标为未同步，随后的同步会上传。
     *
     * @param installPath RIIP 安装目录
     * @return 导入结果说明；没有导入任何数据时为空串
     * @throws SQLException 读取 RIIP 数据库失败（如 RIIP 客户端占用数据库）
     */
    public String importData(String installPath) throws SQLException {
        RiipDao riipDao = new RiipDao(installPath);
        List<RiipCustomer> riipCustomers = riipDao.selectAllCustomer();
        List<Device> riipDevices = riipDao.selectAllDevice();
        String userCode = userService.getLoginUserOrDefault().getId();

        int customerCount = 0;
        // RIIP 客户 id -> 本地客户 id
        Map<String, String> customerIdMap = new HashMap<>();
        for (RiipCustomer riipCustomer : riipCustomers) {
            if (StringUtils.isBlank(riipCustomer.getName())) {
                continue;
            }
            Customer customer = customerService.selectByName(riipCustomer.getName());
            if (Objects.isNull(customer)) {
                customer = new Customer();
                customer.setName(riipCustomer.getName());
                customer.setContactPerson(riipCustomer.getContactPerson());
                customer.setContactPersonPhone(riipCustomer.getContactPersonPhone());
                customer.setProvince(riipCustomer.getProvince());
                customer.setAddress(riipCustomer.getAddress());
                customer.setRemark(riipCustomer.getRemark());
                customer.setUserId(userCode);
                customer.setIsSync(false);
                if (!customerService.insert(customer)) {
                    LOGGER.error("导入RIIP客户{}失败", riipCustomer.getName());
                    continue;
                }
                customerCount++;
            }
            customerIdMap.put(riipCustomer.getId(), customer.getId());
        }

        int deviceCount = 0;
        for (Device device : riipDevices) {
            String customerId = customerIdMap.get(device.getCustomerId());
            if (customerId == null || StringUtils.isBlank(device.getIp())) {
                continue;
            }
            device.setCustomerId(customerId);
            device.setGroupId("");
            if (deviceService.deviceIsExist(device)) {
                continue;
            }
            device.setId(UUID.randomUUID().toString());
            device.setUserId(userCode);
            device.setIsSync(false);
            device.setIsDeleted(false);
            if (deviceService.insert(device)) {
                deviceCount++;
            } else {
                LOGGER.error("导入RIIP设备{}失败", device.getIp());
            }
        }
        LOGGER.info("导入RIIP数据：客户{}家，设备{}台", customerCount, deviceCount);
        if (customerCount == 0 && deviceCount == 0) {
            return "";
        }
        return new StringBuilder("\n共导入客户").append(customerCount).append("家，设备").append(deviceCount)
                .append("台").toString();
    }
}
