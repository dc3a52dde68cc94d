package com.prirarix.pctool.common.dao;

import com.prirarix.pctool.common.domain.CommonUser;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the logged-in user from user_info (written by 004's UserDao; user_type holds the enum name).
 */
@Creatable
public class CommonUserDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUserDao.class);

    @Inject
    private DataSource datasource;

    /**
     * Users flagged as logged in; an original engineer counts only within 30 days of the last
     * check, as in 004's UserDao. Empty on a database error.
     */
    public List<CommonUser> getLoginUser() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from user_info where (is_login='1' and user_type!='ORIGINAL_ENGINEER') or (is_login='1' and user_type='ORIGINAL_ENGINEER' and datediff(DAY,MODIFED_DATE,Now()) <=30)";
        BeanListHandler<CommonUser> handler = new BeanListHandler<>(CommonUser.class,
                new BasicRowProcessor(new GenerousBeanProcessor()));
        try {
            return queryRunner.query(sql, handler);
        } catch (Exception e) {
            LOGGER.error("select login user failed", e);
            return new ArrayList<>();
        }
    }
}
