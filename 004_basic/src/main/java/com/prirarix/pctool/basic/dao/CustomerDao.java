/*
 * Reads and writes the customer table through Apache Commons DbUtils. Methods either use a
 * QueryRunner built on the injected DataSource, which takes a pooled connection for each call, or
 * run on a Connection passed in by the caller, so several statements can share one transaction
 * that the caller commits. Plain deletes only mark rows (is_deleted=1), and they and plain updates
 * reset is_sync to 0 so selectWaitSync picks the change up; updateByIsSync then sets the flag. The
 * "identify" methods find a customer by USER_INFO's user id and user type plus the customer name,
 * not by primary key.
 */
package com.prirarix.pctool.basic.dao;

import com.prirarix.pctool.basic.dto.CustomerDto;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.entity.enums.ContactPersonRole;
import com.prirarix.pctool.basic.entity.enums.CustomerType;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.basic.util.BasicDtoUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the e4 injector create this DAO on demand and fill the DataSource field.
 */
@Creatable
public class CustomerDao {

  private static final Logger LOGGER = LoggerFactory.getLogger(CustomerDao.class);

  /**
   * Backs every query that is not given a Connection; each call opens and closes its own
   * connection.
   */
  @Inject
  private DataSource datasource;

  /**
   * Passing a null connection makes the overload take the DataSource path.
   */
  public boolean insert(final Customer record) {
    return insert(record, null);
  }

  /**
   * insert.
   *
   * @param record record
   * @param conn conn
   * @return result
   */
  public boolean insert(final Customer record, final Connection conn) {
    // This runner has no DataSource, so it only works with an explicit connection; the else branch
    // replaces it.
    QueryRunner queryRunner = new QueryRunner();
    String sql = "insert into customer("
        + "id,name, type, contact_person, contact_person_phone,contact_person_role, province, address,user_id,created_date"
        +
        ",remark, is_sync, is_deleted, version_date )values(?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?)";
    int i = 0;
    try {
      // contact_person_role is always stored as EMPTY, whatever the record holds; a null type
      // makes getType().name() throw, and the catch turns that into false.
      Object[] params = {
          record.getId(), record.getName(), record.getType().name(), record.getContactPerson(),
          record.getContactPersonPhone(),
          ContactPersonRole.EMPTY.name(), record.getProvince(), record.getAddress(),
          record.getUserId(), record.getCreatedDate(), record.getRemark(),
          record.getIsSync(), record.getIsDeleted(), record.getVersionDate()};
      // With a caller connection, DbUtils leaves it open, so commit and rollback stay with the
      // caller.
      if (Objects.nonNull(conn)) {
        i = queryRunner.update(conn, sql, params);
      } else {
        queryRunner = new QueryRunner(datasource);
        i = queryRunner.update(sql, params);
      }
    } catch (Exception e) {
      LOGGER.error("insert customer failed", e);
      return false;
    }
    // True only when exactly one row was written.
    return i == 1;
  }

  /**
   * batchInsert.
   *
   * @param records record
   * @return result
   */
  public boolean batchInsert(final List<Customer> records) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // created_date, remark and is_deleted are not in the column list, so those columns get
    // whatever the table defines.
    String sql = "insert into customer("
        + "id,name, type, contact_person, contact_person_phone,contact_person_role, province, address,user_id"
        + ",is_sync, version_date )values(?, ?, ?, ?, ?, ?, ?, ?,?,?,?)";
    try {
      List<Object[]> paramsList = new ArrayList<>();
      for (Customer record : records) {
        // Unlike insert, the customer type is forced to EMPTY here.
        Object[] params = {
            record.getId(), record.getName(), CustomerType.EMPTY.name(), record.getContactPerson(),
            record.getContactPersonPhone(),
            ContactPersonRole.EMPTY.name(), record.getProvince(), record.getAddress(),
            record.getUserId(), record.getIsSync(), record.getVersionDate()};
        paramsList.add(params);
      }
      // All rows go in one JDBC batch; per-row counts are not checked, so success means only that
      // no exception was thrown.
      queryRunner.batch(sql, paramsList
          .toArray(new Object[records.size()][]));
    } catch (Exception e) {
      LOGGER.error("batch insert customer failed", e);
      return false;
    }
    return true;
  }

  /**
   * Soft delete: the row stays, and is_sync=0 lets the deletion be picked up by the sync query.
   */
  public boolean deleteByPrimaryKey(final String id) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "update customer set is_sync=0,is_deleted=1 WHERE id=?";
    int i = 0;
    try {
      Object[] params = {id};
      i = queryRunner.update(sql, params);
    } catch (Exception e) {
      LOGGER.error("delete customer failed", e);
      return false;
    }
    return i == 1;
  }

  /**
   * batchDeleteByPrimaryKeys.
   *
   * @param ids id
   * @return result
   */
  public boolean batchDeleteByPrimaryKeys(final List<String> ids) {
    // Ids that match no row still count as success, because only an exception gives false.
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "update customer set is_sync=0,is_deleted=1 WHERE id=?";
    try {
      List<Object[]> paramsList = new ArrayList<>();
      for (String id : ids) {
        Object[] params = {id};
        paramsList.add(params);
      }
      queryRunner.batch(sql, paramsList
          .toArray(new Object[ids.size()][]));
    } catch (Exception e) {
      LOGGER.error("batch delete customer failed", e);
      return false;
    }
    return true;
  }

  /**
   * batchDeleteByPrimaryKeysWithPhysics.
   *
   * @param idList idList
   * @return result
   */
  public boolean batchDeleteByPrimaryKeysWithPhysics(final List<String> idList) {
    // Physical delete: rows are removed rather than marked, so they never appear in the unsynced
    // list.
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "delete from customer WHERE id=?";
    try {
      List<Object[]> paramsList = new ArrayList<>();
      for (String id : idList) {
        Object[] params = {id};
        paramsList.add(params);
      }
      queryRunner.batch(sql, paramsList
          .toArray(new Object[idList.size()][]));
    } catch (Exception e) {
      LOGGER.error("batch delete customer failed", e);
      return false;
    }
    return true;
  }

  /**
   * 根据唯一标识删除该用户下该名称的客户
   * @param customerDto 用户ID,类型，姓名
   * @param conn conn
   */
  public boolean deleteByIdentify(final CustomerDto customerDto, final Connection conn) {
    // The subquery turns the external user id and type into USER_INFO.ID; every customer of that
    // user with the given name is removed, so the count can exceed one.
    QueryRunner queryRunner = new QueryRunner();
    String sql = "delete FROM CUSTOMER where user_id=(SELECT ID FROM USER_INFO ui where ui.USER_ID=? AND ui.USER_TYPE=?) AND NAME=?";
    int i = 0;
    try {
      Object[] params = {customerDto.getUserId(),customerDto.getUserType().toString(),customerDto.getName()};
      i = queryRunner.update(conn, sql, params);
      // Any positive count is success, for example 2 when two rows share the name.
      if (i >= 1) {
        LOGGER.info("删除客户：{} {}台", customerDto.getName(), i);
        return true;
      } else {
        LOGGER.info("删除客户：{},不满足匹配条件：{}", customerDto.getName(),params);
        return false;
      }
    } catch (Exception e) {
      LOGGER.error("delete customer by identify failed", e);
      return false;
    }
  }

  /**
   * Type and role are reset to EMPTY, is_sync goes to 0 and the database stamps version_date, so
   * the edit is queued for sync.
   */
  public boolean updateByPrimaryKey(final Customer record) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql =
        "update customer set name=?, type=?, contact_person=?, contact_person_phone=?, "
            + "contact_person_role=?,  province=?,  "
            + "user_id=?,  created_date=?,  remark=?,  address=?,  is_sync=0,  version_date=CURRENT_TIMESTAMP WHERE id=?";
    try {
      Object[] params = {
          record.getName(), CustomerType.EMPTY.name(), record.getContactPerson(),
          record.getContactPersonPhone(), ContactPersonRole.EMPTY.name(),
          record.getProvince(), record.getUserId(), record.getCreatedDate(),
          record.getRemark(), record.getAddress(), record.getId()};
      int i = queryRunner.update(sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("update customer failed", e);
      return false;
    }
  }


  /**
   * Soft-deleted rows are hidden; GenerousBeanProcessor matches underscore columns such as
   * contact_person to camel-case properties. A missing row gives null, as does a failure.
   */
  public Customer selectByPrimaryKey(final String id) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "select * from customer where id=? and is_deleted=0";
    BeanHandler<Customer> handler =
        new BeanHandler<>(Customer.class,
            new BasicRowProcessor(new GenerousBeanProcessor()));
    Object[] params = {id};
    try {
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select customer failed", e);
      return null;
    }
  }

  /**
   * saveOrUpdateBatchByIdentify.
   *
   * @param user           user
   * @param customerDtoList customerList
   */
  public void saveOrUpdateBatchByIdentify(final User user, List<CustomerDto> customerDtoList, final Connection conn)
      throws InstantiationException, IllegalAccessException {
    // Each DTO is looked up by identity and then inserted or updated on the caller's connection;
    // the boolean results of insert and update are ignored.
    for (CustomerDto customerDto : customerDtoList) {
      // The lookup runs on a pooled DataSource connection, not on conn.
      Customer customer = selectByIdentify(customerDto);
      // Builds the entity for this user from the DTO before either write.
      Customer customerCloud = BasicDtoUtils.toEntity(user, Customer.class, customerDto);
      if (Objects.isNull(customer)) {
        insert(customerCloud, conn);
      } else {
        updateByIdentify(customerDto.getUserId(), customerDto.getUserType(),customerCloud, conn);
      }
    }
  }

  /**
   * updateByIdentify.
   * @param userId userId
   * @param userType userType
   * @param customer customer
   * @param conn conn
   */
  public boolean updateByIdentify(String userId,final UserType userType, final Customer customer, final Connection conn) {
    // The row is matched by the incoming name, so this path cannot rename a customer. is_sync and
    // version_date are taken from the entity rather than reset, and only a single matching row
    // gives true.
    QueryRunner queryRunner = new QueryRunner();
    String sql = "update customer set name=?, type=?, contact_person=?, contact_person_phone=?, "
        + "contact_person_role=?,  province=?,  "
        + "user_id=?,  created_date=?,  remark=?,  address=?,  is_sync=?,  version_date=?"
        + "  WHERE user_id=(SELECT ID FROM USER_INFO ui where ui.USER_ID=? AND ui.USER_TYPE=?) and name=?";
    try {
      // userType must be non-null; toString() on null throws and the method returns false.
      Object[] params = {
          customer.getName(), CustomerType.EMPTY.name(), customer.getContactPerson(),
          customer.getContactPersonPhone(), ContactPersonRole.EMPTY.name(),
          customer.getProvince(), customer.getUserId(), customer.getCreatedDate(),
          customer.getRemark(), customer.getAddress(), customer.getIsSync(),
          customer.getVersionDate(),userId,userType.toString(),customer.getName()};
      int i = queryRunner.update(conn, sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("update customer by identify failed", e);
      return false;
    }
  }

  /**
   * selectByIdentify.
   *
   * @param customerDto customer
   * @return Customer
   */
  public Customer selectByIdentify(final CustomerDto customerDto) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // The WHERE on ui columns drops unmatched rows, so this acts as an inner join. Soft-deleted
    // customers are not filtered out, so they count as existing. If several rows match,
    // BeanHandler maps only the first.
    String sql = "select c.* from CUSTOMER c \r\n"
        + "LEFT JOIN USER_INFO ui ON ui.ID=c.USER_ID \r\n"
        + "where ui.USER_ID=? AND ui.USER_TYPE=? AND c.NAME=?";
    BeanHandler<Customer> handler =
        new BeanHandler<>(Customer.class,
            new BasicRowProcessor(new GenerousBeanProcessor()));
    Object[] params = {customerDto.getUserId(), customerDto.getUserType().toString(), customerDto.getName()};
    try {
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select by identify failed", e);
      return null;
    }
  }

  /**
   * selectByName.
   *
   * @param name     name
   * @param userCode userCode
   * @return Customer
   */
  public Customer selectByName(final String name, final String userCode) {
    // userCode is compared with customer.user_id directly, the internal key, not USER_INFO's
    // external user id.
    QueryRunner queryRunner = new QueryRunner(datasource);
    String sql = "select * from customer where name=? and user_id=? and is_deleted=0";
    BeanHandler<Customer> handler =
        new BeanHandler<>(Customer.class,
            new BasicRowProcessor(new GenerousBeanProcessor()));
    try {
      Object[] params = {name, userCode};
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select customer failed", e);
      return null;
    }
  }

  /**
   * selectAll.
   *
   * @return List
   */
  public List<Customer> selectAll() {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // Newest first; a failure gives an empty list, so callers cannot tell an error from no data.
    String sql = "select * from customer where is_deleted=0 order by created_date desc";
    BeanListHandler<Customer> handler =
        new BeanListHandler<>(Customer.class,
            new BasicRowProcessor(new GenerousBeanProcessor()));
    List<Customer> records = new ArrayList<>();
    try {
      Object[] params = {};
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select all customer failed", e);
      return records;
    }
  }

  /**
   * selectAll.
   *
   * @param userCode userCode
   * @return List
   */
  public List<Customer> selectAll(final String userCode) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // Same as selectAll() but limited to one internal user key.
    String sql =
        "select * from customer where user_id=? and is_deleted=0 order by created_date desc ";
    BeanListHandler<Customer> handler =
        new BeanListHandler<>(Customer.class,
            new BasicRowProcessor(new GenerousBeanProcessor()));
    List<Customer> records = new ArrayList<>();
    try {
      Object[] params = {userCode};
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select all customer failed", e);
      return records;
    }
  }

  /**
   * selectWaitSync.
   *
   * @param userId userId
   * @return List customer
   */
  public List<CustomerDto> selectWaitSync(final String userId) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // Soft-deleted rows with is_sync=0 are included, so deletions travel with the other changes.
    // The aliased ui.USER_ID comes after c.*, so the DTO's userId ends up holding the external id.
    String sql =
        "select c.*,ui.USER_ID user_id,ui.USER_TYPE user_type from CUSTOMER c"
            + "\r\nLEFT JOIN USER_INFO ui ON ui.ID=c.USER_ID \r\nwhere c.user_id=? and c.is_sync=0";
    BeanListHandler<CustomerDto> handler =
        new BeanListHandler<>(CustomerDto.class,
            new BasicRowProcessor(new GenerousBeanProcessor()));
    List<CustomerDto> records = new ArrayList<>();
    try {
      Object[] params = {userId};
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select selectAllByUserId customer failed", e);
      return records;
    }
  }
  /**
   * selectAllIdentify.
   *
   * @param userId userId
   * @return List customer
   */
  public List<CustomerDto> selectAllIdentify(final String userId) {
    QueryRunner queryRunner = new QueryRunner(datasource);
    // Only name, version_date and the identity columns are read, which is enough to compare each
    // customer's version per identity. Deleted rows are included.
    String sql = "select c.NAME,c.version_date,ui.USER_ID user_id,ui.USER_TYPE user_type from CUSTOMER c"
        + "\r\nLEFT JOIN USER_INFO ui ON ui.ID=c.USER_ID \r\nwhere c.user_id=?";
    BeanListHandler<CustomerDto> handler =
        new BeanListHandler<>(CustomerDto.class,
            new BasicRowProcessor(new GenerousBeanProcessor()));
    List<CustomerDto> records = new ArrayList<>();
    try {
      Object[] params = {userId};
      return queryRunner.query(sql, handler, params);
    } catch (Exception e) {
      LOGGER.error("select selectAllByUserId customer failed", e);
      return records;
    }
  }


  /**
   * updateByIsSync.
   *
   * @param id     id
   * @param isSync isSync
   * @param conn   conn
   */
  public boolean updateByIsSync(final String id, final boolean isSync, final Connection conn) {
    // Clearing the flag (false) also refreshes version_date; setting it (true) uses the shorter
    // statement, so marking a row as synced leaves its timestamp unchanged.
    QueryRunner queryRunner = new QueryRunner();
    String sql =
        "update customer set is_sync=?,version_date=CURRENT_TIMESTAMP WHERE id=?";
    if (isSync) {
      sql = "update customer set is_sync=? WHERE id=?";
    }
    try {
      // The boolean is bound directly as the is_sync value, and id selects the row; one updated
      // row gives true.
      Object[] params = {isSync, id};
      int i = queryRunner.update(conn, sql, params);
      return i == 1;
    } catch (Exception e) {
      LOGGER.error("update customer by is_sync failed", e);
      return false;
    }
  }
}
