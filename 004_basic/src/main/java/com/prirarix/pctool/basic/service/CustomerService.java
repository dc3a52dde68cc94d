/*
 * Manages customer records for the logged-in user through CustomerDao, keeping device groups and
 * devices consistent with them. Most inserts and queries stamp or filter by the current user's id.
 * The saveOrUpdate variants choose insert or update by looking up the primary key. Renaming a
 * customer in updateByPrimaryKey first archives a deleted, unsynced copy of the customer, its
 * groups and its devices, so the old name stays recorded before the row changes. deleteByIdentify
 * removes the customer's groups and their devices before the customer row, passing the caller's
 * Connection to the deletes.
 */
package com.prirarix.pctool.basic.service;

import com.prirarix.pctool.basic.dao.CustomerDao;
import com.prirarix.pctool.basic.dao.DeviceGroupDao;
import com.prirarix.pctool.basic.dto.CustomerDto;
import com.prirarix.pctool.basic.dto.CustomerVo;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.DeviceGroup;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.entity.enums.ContactPersonRole;
import com.prirarix.pctool.basic.entity.enums.CustomerType;
import com.prirarix.pctool.common.util.lang.BeanUtilsExt;

import java.sql.Connection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CustomerService {

    @Inject
    private CustomerDao customerDao;
    @Inject
    private UserService userService;
    @Inject
    private DeviceGroupDao deviceGroupDao;
    @Inject
    private DeviceService deviceService;

    /**
     * Passes the customer through unchanged; callers such as saveOrUpdate set the user id
     * beforehand.
     */
    public boolean insert(Customer customer) {
        return customerDao.insert(customer);
    }

    /**
     * 批量插入客户信息
     *
     * @param customers 客户数据
     * @return 插入成功 true/false
     */
    public boolean batchInsert(List<Customer> customers) {
        // Every customer is stamped with the current user's id, replacing any value it already
        // had, before the batch goes to the DAO.
        String userCode = userService.getLoginUserOrDefault().getId();
        for (Customer customer : customers) {
            customer.setUserId(userCode);
        }
        boolean result = customerDao.batchInsert(customers);
        return result;
    }

    public boolean deleteByPrimaryKey(String id) {
        return customerDao.deleteByPrimaryKey(id);
    }

    private boolean batchDeleteByPrimaryKey(List<String> ids) {
        return customerDao.batchDeleteByPrimaryKeys(ids);
    }

    /**
     * 根据客户id，永久删除客户
     *
     * @param idList 客户id列表
     * @return 删除成功 true/false
     */
    public boolean batchDeleteByPrimaryKeysWithPhysics(List<String> idList) {
        return customerDao.batchDeleteByPrimaryKeysWithPhysics(idList);
    }

    /**
     * 根据标识联合删除客户与该客户下的所有组，与组下所有的IP信息
     *
     * @param customerDto 客户类中标识的数据
     * @param conn        数据库连接对象
     * @return 删除成功 true/false
     */
    public boolean deleteByIdentify(CustomerDto customerDto, Connection conn) {
        // Groups are found by using the customer's id as their parent id.
        Customer customer = customerDao.selectByIdentify(customerDto);
        List<DeviceGroup> deviceGroupList = deviceGroupDao.selectByParentId(customer.getId());
        for (DeviceGroup deviceGroup : deviceGroupList) {
            // Each group is deleted, then the devices whose group_id matches it for the current
            // user are permanently deleted; an empty group yields an empty id list for the batch
            // delete.
            deviceGroupDao.deleteByPrimaryKey(deviceGroup.getId(), conn);
            String userCode = userService.getLoginUserOrDefault().getId();
            List<Device> deviceList = deviceService.selectByColumnValue("group_id", deviceGroup.getId(), userCode);
            List<String> idList = deviceList.stream().map(p -> p.getId()).collect(Collectors.toList());
            deviceService.batchDeleteByPrimaryKeysWithPhysics(idList, conn);
        }
        // The customer row is deleted last, after all its groups and devices.
        return customerDao.deleteByIdentify(customerDto, conn);
    }

    /**
     * The archive path runs only when the name changes. For example, renaming "A" to "B" inserts a
     * copy of "A" under a new UUID marked deleted and unsynced, then a matching copy of each group
     * and device pointing at that copy. The originals are flagged unsynced, and only then is the
     * live row updated to "B". With the same name, only the final update runs.
     */
    private boolean updateByPrimaryKey(Customer customer) {
        // The stored row is read before any change; callers reach here only after confirming it
        // exists.
        Customer oldCustomer = selectByPrimaryKey(customer.getId());
        if (!oldCustomer.getName().equals(customer.getName())) {
            oldCustomer.setId(UUID.randomUUID().toString());
            oldCustomer.setIsSync(false);
            oldCustomer.setIsDeleted(true);
            // The copy keeps the stored row's other fields, including its user id, and differs
            // only in id, sync and deleted flags.
            this.insert(oldCustomer);
            // Devices and groups are read by the original customer id, which is still unchanged at
            // this point.
            List<Device> deviceList = deviceService.selectByCustomerId(customer.getId());
            List<DeviceGroup> deviceGroupList = deviceGroupDao.selectByParentId(customer.getId());
            User user = userService.getLoginUserOrDefault();
            for (DeviceGroup deviceGroupItem : deviceGroupList) {
                DeviceGroup oldDeviceGroup = new DeviceGroup();
                oldDeviceGroup.setId(UUID.randomUUID().toString());
                oldDeviceGroup.setName(deviceGroupItem.getName());
                oldDeviceGroup.setParentId(oldCustomer.getId());
                oldDeviceGroup.setUserId(user.getId());
                oldDeviceGroup.setIsSync(false);
                oldDeviceGroup.setIsDeleted(true);
                deviceGroupDao.insert(oldDeviceGroup);

                // The original group is marked unsynced; the connection argument is null here,
                // unlike the deleteByIdentify path.
                deviceGroupDao.updateByIsSync(deviceGroupItem.getId(), false, null);
                //对于同customerId，有组的IP信息
                for (Device deviceItem : deviceList) {
                    // Each grouped device is copied under its group's archived copy. A device
                    // whose group id matches none of this customer's groups is copied by neither
                    // loop.
                    if (StringUtils.isNotBlank(deviceItem.getGroupId()) && deviceItem.getGroupId().equals(deviceGroupItem.getId())) {
                        Device device = new Device();
                        device.setUserId(user.getId());
                        device.setCustomerId(oldCustomer.getId());
                        device.setGroupId(oldDeviceGroup.getId());
                        device.setIp(deviceItem.getIp());
                        device.setIsSync(false);
                        device.setIsDeleted(true);
                        deviceService.insert(device);
                        deviceService.updateByIsSync(deviceItem.getId(), false, null);
                    }
                }
            }
            //对于同customerId，没有组的IP信息
            for (Device deviceItem : deviceList) {
                // Ungrouped devices are archived against the customer copy without a group id.
                if (StringUtils.isBlank(deviceItem.getGroupId())) {
                    Device device = new Device();
                    device.setUserId(user.getId());
                    device.setCustomerId(oldCustomer.getId());
                    device.setIp(deviceItem.getIp());
                    device.setIsSync(false);
                    device.setIsDeleted(true);
                    deviceService.insert(device);
                    deviceService.updateByIsSync(deviceItem.getId(), false, null);
                }
            }
        }
        // The live row is updated whether or not the archive ran.
        return customerDao.updateByPrimaryKey(customer);
    }

    public Customer selectByPrimaryKey(String id) {
        return customerDao.selectByPrimaryKey(id);
    }

    /**
     * 根据用户名与客户名获取customer信息
     * @param name customer的名字
     * @return Customer
     */
    public Customer selectByName(String name) {
        // Name lookups are scoped to the current user, so equal names under other users do not
        // match.
        String userCode = userService.getLoginUserOrDefault().getId();
        return customerDao.selectByName(name, userCode);
    }

    /**
     * 根据用户名查找客户表的全部数据
     *
     * @return 列表
     */
    public List<Customer> selectAllWithLoginUser() {
        String userCode = userService.getLoginUserOrDefault().getId();
        return customerDao.selectAll(userCode);
    }

    /**
     * 查询待同步的数据
     *
     * @return 待同步的数据
     */
    public List<CustomerDto> selectWaitSync() {
        String userCode = userService.getLoginUserOrDefault().getId();
        return this.customerDao.selectWaitSync(userCode);
    }

    /**
     * 选择所有的标识
     *
     * @return 标识列表
     */
    public List<CustomerDto> selectAllIdentify() {
        String userCode = userService.getLoginUserOrDefault().getId();
        return customerDao.selectAllIdentify(userCode);
    }
    /**
     * 保存或更新客户信息
     *
     * @param customerVo 一个需要保存更新的客户信息对象
     * @return 保存或更新是否成功 true/false
     */
    public boolean saveOrUpdate(CustomerVo customerVo) throws Exception {
        // A missing row leads to a new Customer filled from the vo. In both branches
        // setCustomerData runs after the property copy, so its province, enum and user id values
        // are the ones saved.
        Customer customer = this.selectByPrimaryKey(customerVo.getId());
        if (customer == null) {
            customer = new Customer();
            BeanUtilsExt.copyProperties(customer, customerVo);
            setCustomerData(customer, customerVo);
            return this.insert(customer);
        } else {
            BeanUtilsExt.copyProperties(customer, customerVo);
            setCustomerData(customer, customerVo);
            return this.updateByPrimaryKey(customer);
        }
    }

    /**
     * 保存或更新客户信息
     *
     * @param customer 需要保存更新的对象
     * @return 保存或更新是否成功 true/false
     */
    public boolean saveOrUpdate(Customer customer) throws Exception {
        // This variant reads getLoginUser instead of getLoginUserOrDefault. The user id is set
        // before branching, so both insert and update carry it.
        String userCode = userService.getLoginUser().getId();
        customer.setUserId(userCode);
        Customer oldCustomer = this.selectByPrimaryKey(customer.getId());
        if (oldCustomer == null) {
            return this.insert(customer);
        } else {
            return this.updateByPrimaryKey(customer);
        }
    }

    /**
     * 根据标识批量保存或更新数据
     *
     * @param customerDtoList 客户标识数据列表
     * @param conn            数据库连接对象
     * @throws Exception 保存失败
     */
    public void saveOrUpdateBatchByIdentify(List<CustomerDto> customerDtoList, Connection conn) throws Exception {
        User user = userService.getLoginUser();

        // The whole user object and the caller's connection go to the DAO, which does the identify
        // matching.
        customerDao.saveOrUpdateBatchByIdentify(user, customerDtoList, conn);
    }
    /**
     * Customers are saved one at a time through saveOrUpdate; an exception stops the loop at that
     * customer and propagates.
     */
    public void saveOrUpdateBatch(List<Customer> customerList) throws Exception {
        for (Customer customer : customerList) {
            saveOrUpdate(customer);
        }
    }

    /**
     * The literal text "null" marks an absent region part and becomes an empty segment. For
     * example, province "P", city "null" and country "C" give "P//C".
     */
    private void setCustomerData(Customer customer, CustomerVo customerVo) {
        String provinceName = "", cityName = "", countryName = "";
        String nullStr = "null";
        if (!nullStr.equals(customerVo.getProvinceName())) {
            provinceName = customerVo.getProvinceName();
        }
        if (!nullStr.equals(customerVo.getCityName())) {
            cityName = customerVo.getCityName();
        }
        if (!nullStr.equals(customerVo.getCountryName())) {
            countryName = customerVo.getCountryName();
        }
        customer.setProvince(provinceName + "/" + cityName + "/" + countryName);
        // Role and type are resolved from the vo's names through each enum's get lookup.
        customer.setContactPersonRole(ContactPersonRole.get(customerVo.getContactPersonRoleName()));
        customer.setType(CustomerType.get(customerVo.getTypeName()));
        String userCode = userService.getLoginUserOrDefault().getId();
        customer.setUserId(userCode);
    }

    /**
     * 通过主键更新它的同步状态
     *
     * @param id     主键
     * @param isSync 同步状态
     * @param conn   数据库连接对象
     * @return 是否成功
     */
    public boolean updateByIsSync(String id, boolean isSync, Connection conn) {
        return this.customerDao.updateByIsSync(id, isSync, conn);
    }
}
