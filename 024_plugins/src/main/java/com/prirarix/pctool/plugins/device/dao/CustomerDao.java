/*
 * Reads and writes customer rows owned by one local user, where rows with is_sync 0 are the ones
 * selectWaitSync returns and updateByIsSync or saveOrUpdateBatchByIdentify set it to 1. The list
 * queries join USER_INFO to add the owner's USER_ID and USER_TYPE, and selectByIdentify matches a
 * record back to a local row by those two values plus the customer name.
 * saveOrUpdateBatchByIdentify relies on that match to decide, per record, between inserting a new
 * row and updating the matched one.
 */
package com.prirarix.pctool.plugins.device.dao;

import com.beust.jcommander.internal.Maps;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.device.pojo.bo.CustomerDTO;
import com.prirarix.pctool.plugins.device.pojo.bo.SyncCustomerDTO;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户dao
 *
 */
@Creatable
public class CustomerDao extends BaseDao<Customer> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerDao.class);

    /**
     * 根据客户名称查询客户
     *
     * @param name 客户名称
     * @return 客户
     */
    public Customer getByName(String name) {
        // Restricts the select to a single row and returns it, or null when no customer has that
        // name; if several share the name, whichever row the database returns first is used.
        return getSQLManager().lambdaQuery(Customer.class) //
            .andEq(Customer::getName, name) //
            .limit(1, 1).select() //
            .stream().findFirst().orElse(null);
    }

    /**
     * 根据客户名称及当前账号查询客户
     *
     * @param name 客户名称
     * @return 客户
     */
    public Customer getByNameWithUser(String name) {
        // Same lookup as getByName but also scoped to the logged-in user's id, so equal names
        // under other users are ignored.
        return getSQLManager().lambdaQuery(Customer.class) //
            .andEq(Customer::getName, name) //
            .andEq(Customer::getUserId, UserUtils.getUserId()) //
            .limit(1, 1).select() //
            .stream().findFirst().orElse(null);
    }

    /**
     * 查询待同步的用户分组
     *
     * @param userId 用户id
     * @return 待同步的用户分组dto
     */
    public List<SyncCustomerDTO> selectWaitSync(String userId) {
        // The #userId# placeholder is bound from the map and compared with CUSTOMER.USER_ID, which
        // the join treats as USER_INFO.ID; the added user_id and user_type columns are the
        // identity that selectByIdentify later matches on.
        return getSQLManager().execute(
            "select c.*,ui.USER_ID user_id,ui.USER_TYPE user_type from CUSTOMER c LEFT JOIN USER_INFO ui ON ui.ID=c.USER_ID where c.user_id=#userId# and c.is_sync=0",
            SyncCustomerDTO.class, Maps.newHashMap("userId", userId));
    }

    /**
     * 物理删除
     *
     * @param ids 客户id
     * @return 删除数量
     */
    public Integer batchDeleteByPrimaryKeysWithPhysics(List<String> ids) {
        // Rows are removed from the table, not flagged as deleted; the ids feed an IN condition on
        // the id column.
        return this.createLambdaQuery().andIn("id", ids).delete();
    }

    /**
     * 更新同步标志
     *
     * @param id 客户id
     * @param isSync 同步标志
     */
    public void updateByIsSync(String id, Integer isSync) {
        // Only id, is_sync and possibly version_date are set, so the template update writes just
        // those columns and leaves the rest of the row untouched.
        Customer customer = new Customer();
        customer.setId(id);
        customer.setIsSync(isSync);
        // Marking a row synced stamps version_date with the current time; setting 0 keeps the
        // stored date.
        if (isSync == 1) {
            customer.setVersionDate(new Date());
        }
        this.updateTemplateById(customer);
    }

    /**
     * 查询所有用户分组
     *
     * @param userId 用户id
     * @return 所有用户分组
     */
    public List<CustomerDTO> selectAllIdentify(String userId) {
        return getSQLManager().execute(
            "select c.*,ui.USER_ID user_id,ui.USER_TYPE user_type from CUSTOMER c\r\n"
                + "LEFT JOIN USER_INFO ui ON ui.ID=c.USER_ID where c.user_id=#userId#",
            CustomerDTO.class, Maps.newHashMap("userId", userId));
    }

    /**
     * 通过身份标识获取用户分组
     *
     * @param customerDto 用户分组dto
     * @return 用户分组
     */
    public Customer selectByIdentify(SyncCustomerDTO customerDto) {
        // The DTO itself supplies the bound parameters userId, userType and name.
        List<Customer> list = getSQLManager().execute(
            "select c.* from CUSTOMER c \r\n"
                + "LEFT JOIN USER_INFO ui ON ui.ID=c.USER_ID \r\n"
                + "where ui.USER_ID=#userId# AND ui.USER_TYPE=#userType# and c.name=#name#",
            Customer.class, customerDto);
        // When more than one customer matches, the first returned row is taken; the warning is
        // logged on any match.
        if (CollectionUtils.isNotEmpty(list)) {
            LOGGER.warn("userid:{}, exist same customer name, get the first one", customerDto.getUserId());
            return list.get(0);
        }
        // Null tells saveOrUpdateBatchByIdentify to insert instead of update.
        return null;
    }

    /**
     * 保存或更新
     *
     * @param userId 用户id
     * @param customerDtoList 用户分组dto列表
     */
    public void saveOrUpdateBatchByIdentify(String userId, List<SyncCustomerDTO> customerDtoList) {
        for (SyncCustomerDTO customerDto : customerDtoList) {
            Customer dbCustomer = selectByIdentify(customerDto);
            Customer newCustomer = new Customer();
            // DTO fields are copied first, then the owner and sync flag are overridden so every
            // saved row belongs to the userId argument and counts as synced.
            BeanUtilsExt.copyProperties(newCustomer, customerDto);
            newCustomer.setUserId(userId);
            newCustomer.setIsSync(1);

            if (Objects.isNull(dbCustomer)) { // 数据不存在则插入
                // Clearing the copied id keeps the DTO's id from being written as the new row's
                // key.
                newCustomer.setId(null);
                this.insert(newCustomer);
            } else { // 否则更新
                // Reuses the id of the row matched by identity, so the update hits that local row
                // even when the DTO carries a different id.
                newCustomer.setId(dbCustomer.getId());
                this.updateTemplateById(newCustomer);
            }
        }
    }
}
