/*
 * Reads every customer and every device from an H2 database under a given workspace directory,
 * mapping rows to RiipCustomer and Device beans. The data source is a static field configured by
 * the first constructor call; later instances reuse it and ignore their own workspace argument.
 * The database file is chosen by the default locale's language, and both queries let SQLException
 * reach the caller.
 */
package com.prirarix.pctool.basic.dao;

import com.prirarix.pctool.basic.entity.Device;
import com.prirarix.pctool.basic.entity.RiipCustomer;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.h2.jdbcx.JdbcDataSource;

public class RiipDao {

  /**
   * Shared by every instance; null until the first constructor call configures it.
   */
  private static JdbcDataSource dataSource = null;

  public RiipDao(String riipWorkspace) {
    if (dataSource == null) {
      dataSource = new JdbcDataSource();
      // 匹配当前语言的健康助手数据库：中文用health，其他语言若存在health_<语言>则用之，否则用health_en
      String language = Locale.getDefault().getLanguage();
      String url = "";
      if ("zh".equals(language)) {
        // mode=mysql makes H2 accept MySQL-style SQL.
        url = "jdbc:h2:" + riipWorkspace + "/workspace/db/health;mode=mysql;";
      } else {
        // 如果存在health_<语言> 用health_<语言>,否则用health_en
        File dbFile = new File(riipWorkspace + "\\workspace\\db\\health_" + language + ".mv.db");
        // Example: language fr opens health_fr when health_fr.mv.db exists under workspace/db,
        // otherwise health_en.
        if (dbFile.exists()) {
          url = "jdbc:h2:" + riipWorkspace + "/workspace/db/health_" + language + ";mode=mysql;";
        } else {
          url = "jdbc:h2:" + riipWorkspace + "/workspace/db/health_en;mode=mysql;";
        }
      }
      dataSource.setURL(url);

      dataSource.setUser("itshealth");
      dataSource.setPassword("DB_PASSWORD_PLACEHOLDER");
    }
  }

  /**
   * Description:查询所有客户信息<br>
   *
   * @return List<RiipCustomer>
   */
  public List<RiipCustomer> selectAllCustomer() throws SQLException {
    QueryRunner queryRunner = new QueryRunner(dataSource);
    StringBuilder l_oSql = new StringBuilder();
    l_oSql.append("select * from customer");
    String sql = l_oSql.toString();
    BeanListHandler<RiipCustomer> handler = new BeanListHandler<>(RiipCustomer.class,
        new BasicRowProcessor(new GenerousBeanProcessor()));
    List<RiipCustomer> records = new ArrayList<>();
    records = queryRunner.query(sql, handler);
    return records;
  }

  /**
   * Description:  查询所有的设备信息<br>
   *
   * @return List<Device>
   */
  public List<Device> selectAllDevice() throws SQLException {
    QueryRunner queryRunner = new QueryRunner(dataSource);
    StringBuilder l_oSql = new StringBuilder();
    l_oSql.append("select * from device");
    String sql = l_oSql.toString();
    BeanListHandler<Device> handler = new BeanListHandler<>(Device.class,
        new BasicRowProcessor(new GenerousBeanProcessor()));
    List<Device> records = new ArrayList<>();
    records = queryRunner.query(sql, handler);
    return records;
  }
}
