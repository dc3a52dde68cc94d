/*
 * Manages the logged-in user's customers and the machine agents attached to them, with soft
 * deletes instead of row removal. Reads filter on the current user id and isDeleted 0.
 * getCustomerList also attaches each customer's device groups as children to form a two-level
 * tree, while getCloudCustomerList fetches a finished tree from the cloud endpoint instead. Every
 * write stamps isSync 0 and a millisecond version and then asks DataRoamingService to sync after a
 * delay: 1000 ms after adds and edits, and 5000 ms after a customer delete.
 */
package com.prirarix.pctool.plugins.device.service;

import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.dao.DeviceDao;
import com.prirarix.pctool.plugins.device.dao.DeviceGroupDao;
import com.prirarix.pctool.plugins.device.dao.MachineAgentDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.entity.Device;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.entity.MachineAgent;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;
import com.prirarix.pctool.plugins.device.pojo.bo.CustomerDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.MachineAgentDTO;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.DSTransactionManager;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class CustomerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerService.class);

    @Inject
    private StatisticsService statisticsService;
    @Inject
    private DataRoamingService dataRoamingService;
    @Inject
    private CustomerDao customerDao;
    @Inject
    private MachineAgentDao machineAgentDao;
    @Inject
    private DeviceGroupDao deviceGroupDao;
    @Inject
    private DeviceDao deviceDao;

    /**
     * Selects only the four listed columns into CustomerDTO, sorted by name, so other DTO fields
     * stay unset until buildTree fills in the tree fields.
     */
    public List<CustomerDTO> getCustomerList() {
        String userId = UserUtils.getUserId();
        List<CustomerDTO> customerList = customerDao.createLambdaQuery()
                .andEq(Customer::getIsDeleted, 0)
                .andEq(Customer::getUserId, userId)
                .asc(Customer::getName)
                .select(CustomerDTO.class, "id,name,USER_ID,is_authentication");
        return buildTree(customerList);
    }

    /**
     * Sends the user id and the user type value to the cloud tree endpoint. The parsed list is
     * returned only when it has at least one entry. An empty result or an IOException yields a new
     * empty list, and other exceptions propagate.
     */
    public List<CustomerDTO> getCloudCustomerList() {
        try {
            HttpUtils.Response<String> response = PctoolCloudHttpUtils
                    .getJson(Constants.BASE_URL + "/anno/api/sec/dr/getCloudCustomerTree", Maps.newHashMap(
                            "userId", UserUtils.getUserId(),
                            "userType", UserUtils.getUserType().getValue().toString()
                    ), true);
            List<CustomerDTO> customerDTOList = JsonUtils.toList(response.body(), CustomerDTO.class);
            if (customerDTOList.size() > 0)  {
                return customerDTOList;
            }
        } catch (IOException e) {
            LOGGER.error("getCloudCustomerList error", e);
        }
        return new ArrayList<>();
    }

    /**
     * Makes the flat customer list the top level of a tree. Each customer is tagged as a node,
     * then all live groups whose parentId is one of the customer ids are loaded in a single query
     * and grouped by parentId.
     */
    private List<CustomerDTO> buildTree(List<CustomerDTO> customerList) {
        // A null or empty list returns early, so the group query never runs with an empty id list.
        if (CollectionUtils.isEmpty(customerList)) {
            return Collections.emptyList();
        }
        int i = 0;
        ArrayList<String> ids = Lists.newArrayListWithCapacity(customerList.size());
        for (CustomerDTO customerDTO : customerList) {
            customerDTO.setParent(1);
            // Index follows list order, so customers sorted A, B, C get indexes 0, 1 and 2.
            customerDTO.setIndex(i);
            customerDTO.setLabel(customerDTO.getName());
            ids.add(customerDTO.getId());
            i++;
        }
        // Selects every column plus the name again under the alias label, so groups expose a label
        // just like the customers above.
        List<DeviceGroup> childrenList = deviceGroupDao.createLambdaQuery()
                .andEq(DeviceGroup::getIsDeleted, 0)
                .andIn(DeviceGroup::getParentId, ids)
                .asc(DeviceGroup::getName)
                .select("*", "name label");
        Map<String, List<DeviceGroup>> collect = childrenList.stream().collect(Collectors.groupingBy(DeviceGroup::getParentId));
        // A customer with no groups gets null children rather than an empty list, because Map.get
        // returns null for a missing key.
        customerList.forEach(customerDTO -> customerDTO.setChildren(collect.get(customerDTO.getId())));
        return customerList;
    }

    public List<Customer> listByLoginUser() {
        return customerDao.createLambdaQuery().andEq(Customer::getUserId, UserUtils.getUserId())
                .andEq(Customer::getIsDeleted, 0)
                .select();
    }

    public long getCustomerCount() {
        return customerDao.createLambdaQuery().andEq(Customer::getUserId, UserUtils.getUserId())
                .andEq(Customer::getIsDeleted, 0)
                .count();
    }

    /**
     * 获取对应客户
     *
     * @param id 客户主键
     * @return Customer
     */
    public Customer getById(String id) {
        return customerDao.getById(id);
    }

    /**
     * Soft-deletes a customer together with its groups and devices inside one transaction, records
     * two statistics events, commits, and then schedules a sync 5000 ms later.
     */
    public void delCustomer(String id, String name) {
        try {
            System.currentTimeMillis();
            // The transaction must start before the writes so that the customer update, group
            // delete and device update commit or roll back together.
            DSTransactionManager.start();
            // 删除租户的同时also删除对应的分组信息
            Customer customer = new Customer();
            customer.setId(id);
            customer.setIsDeleted(1);
            customer.setIsSync(0);
            customer.setVersion(System.currentTimeMillis());
            // updateTemplateById writes only the fields set on this template, so the customer's
            // other columns keep their values.
            customerDao.updateTemplateById(customer);
            deviceGroupDao.deleteGroupByCustomerId(id);
            // 删除对应的设备
            Device device = new Device();
            device.setIsSync(0);
            device.setIsDeleted(1);
            device.setVersion(System.currentTimeMillis());
            // Marks every device with this customerId as deleted; updateSelective writes only the
            // three fields set on the template.
            deviceDao.createLambdaQuery().andEq(Device::getCustomerId, id)
                    .updateSelective(device);

            String buriedId = "pctool/com.prirarix.pctool.basic/device-manager/logical-delete-group";
            // The group message is built with String.format from the id, while the customer
            // message below uses MessageFormat with the name, so each template needs its matching
            // placeholder style.
            statisticsService.func(buriedId,
                    String.format(DeviceNLSMessage.device_delete_group_user_id, id));

            buriedId = "pctool/com.prirarix.pctool.basic/device-manager/customer-list/delete-customer";
            statisticsService.func(buriedId, MessageFormat.format(DeviceNLSMessage.device_delete_customer, name));
            DSTransactionManager.commit();
            System.currentTimeMillis();
            // The sync is reached only after commit. On SQLException the catch rolls back and logs
            // without rethrowing, so the caller sees a normal return and no sync is scheduled.
            dataRoamingService.syncDataDelay(5000);
        } catch (SQLException e) {
            try {
                // A failure during rollback is swallowed so the original error still gets logged
                // below.
                DSTransactionManager.rollback();
            } catch (SQLException ex) {
                // ignore
            }
            LOGGER.error("delete customer error", e);
        }
    }


    /**
     * 添加租户
     *
     * @param customer
     * @param agentList
     */
    public void addCustomer(Customer customer, List<MachineAgent> agentList) {
        // Sets owner, flags and timestamps before the insert; createdDate and versionDate share
        // one Date instance.
        customer.setUserId(UserUtils.getUserId());
        customer.setIsDeleted(0);
        customer.setIsSync(0);
        Date date = new Date();
        customer.setCreatedDate(date);
        customer.setVersionDate(date);
        customer.setVersion(System.currentTimeMillis());
        // Agents read customer.getId() after this insert, so the customer must carry its id by
        // then, whether the caller set it or insert assigned it.
        customerDao.insert(customer);
        // All agents share the customer's creation date, but each reads its own version from the
        // clock, so versions can differ by a millisecond.
        agentList.forEach(machineAgent -> {
            machineAgent.setCustomerId(customer.getId());
            machineAgent.setUserId(UserUtils.getUserId());
            machineAgent.setCreateTime(date);
            machineAgent.setIsSync(0);
            machineAgent.setIsDeleted(0);
            machineAgent.setVersion(System.currentTimeMillis());
        });
        //保存
        machineAgentDao.insertBatch(agentList);
        dataRoamingService.syncDataDelay(1000);
    }

    /**
     * 验证客户名是否存在过
     *
     * @param name 客户名
     * @param id   客户id
     * @return customer
     */
    public Integer checkCustomerName(String name, String id) {
        // Returns 1 when no live customer of this user has the name or the match is the customer
        // being edited, and 0 when another customer holds it. For example, passing a null id for a
        // new customer gives 0 whenever the name exists.
        Customer dbData = customerDao.createLambdaQuery()
                .andEq(Customer::getUserId, UserUtils.getUserId())
                .andEq(Customer::getIsDeleted, 0)
                .andEq(Customer::getName, name)
                .single("id");
        return dbData == null || dbData.getId().equals(id) ? 1 : 0;
    }


    /**
     * 修改客户与机器代理服务商
     *
     * @param customer  客户实例
     * @param agentList 机器代理服务商列表
     */
    public void editCustomer(Customer customer, List<MachineAgent> agentList) {
        // Updates only the fields set on the customer, then splits the agents by id: agents
        // without an id are inserted for this customer and the rest are batch-updated.
        customer.setIsSync(0);
        customer.setVersion(System.currentTimeMillis());
        customerDao.updateTemplateById(customer);
        // An agent whose id is null, empty or whitespace counts as new.
        List<MachineAgent> insertList = agentList.stream().
                filter(machineAgent -> StringUtils.isBlank(machineAgent.getId())).collect(Collectors.toList());
        List<MachineAgent> updateList = agentList.stream()
                .filter(machineAgent -> StringUtils.isNotBlank(machineAgent.getId())).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(insertList)) {
            Date date = new Date();
            //添加新的机器代理实例
            insertList.forEach(machineAgent -> {
                machineAgent.setCustomerId(customer.getId());
                machineAgent.setUserId(UserUtils.getUserId());
                machineAgent.setIsDeleted(0);
                machineAgent.setIsSync(0);
                machineAgent.setCreateTime(date);
                machineAgent.setVersion(System.currentTimeMillis());
            });
            machineAgentDao.insertBatch(insertList);
        }
        //修改
        if (CollectionUtils.isNotEmpty(updateList)) {
            updateList.forEach(machineAgent -> {
                machineAgent.setIsSync(0);
                machineAgent.setVersion(System.currentTimeMillis());
            });
            try {
                // A SQLException from the batch update becomes a BusinessException carrying the
                // localized update-failure message, and the sync below is then not scheduled.
                machineAgentDao.updateBatch(updateList);
            } catch (SQLException e) {
                throw new BusinessException(DeviceNLSMessage.device_update_customer_failed);
            }
        }
        dataRoamingService.syncDataDelay(1000);
    }

    /**
     * Returns the customer and its live agents as two JSON strings under the keys customer and
     * agentList. The customer is fetched by id alone, while the agents are also limited to the
     * current user.
     */
    public Map<String, String> getCustomerAndAgent(String customerId) {
        Customer customer = customerDao.getById(customerId);
        //获取对应的所有机器代理服务商
        List<MachineAgentDTO> agentList = machineAgentDao.createLambdaQuery()
                .andEq(MachineAgent::getCustomerId, customerId)
                .andEq(MachineAgent::getIsDeleted, 0)
                .andEq(MachineAgent::getUserId, UserUtils.getUserId())
                .select(MachineAgentDTO.class, "*,id as temp_id");
        return Maps.newHashMap("customer", JsonUtils.toJson(customer),
                "agentList", JsonUtils.toJson(agentList));
    }

    /**
     * Soft-deletes one agent by id through a template update that touches only the set fields,
     * then schedules a sync after 1000 ms.
     */
    public void delDbAgent(String id) {
        MachineAgent agent = new MachineAgent();
        agent.setId(id);
        agent.setIsSync(0);
        agent.setIsDeleted(1);
        agent.setVersion(System.currentTimeMillis());
        machineAgentDao.updateTemplateById(agent);
        dataRoamingService.syncDataDelay(1000);
    }

    public List<MachineAgent> getAgentList(String customerId) {
        // A blank customer id returns an immutable empty list without querying; otherwise only the
        // id and name of live agents are loaded.
        if (StringUtils.isBlank(customerId)) {
            return Collections.emptyList();
        }
        return machineAgentDao.createLambdaQuery()
                .andEq(MachineAgent::getIsDeleted, 0)
                .andEq(MachineAgent::getCustomerId, customerId)
                .select("id,name");
    }

    public MachineAgent getAgentById(String machineAgentId) {
        return machineAgentDao.getAgentById(machineAgentId);
    }

    /**
     * Uses the same filter as listByLoginUser but goes through the SQLManager directly and orders
     * the rows newest first by created_date.
     */
    public List<Customer> selectAllWithLoginUser() {
        return customerDao.getSQLManager()
                .lambdaQuery(Customer.class)
                .andEq(Customer::getUserId, UserUtils.getUserId())
                .andEq(Customer::getIsDeleted, 0)
                .orderBy("created_date desc")
                .select();
    }
}
