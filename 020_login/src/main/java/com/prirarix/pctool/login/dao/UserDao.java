/*
 * Reads and updates user_info rows for login handling through the BeetlSQL SQLManager inherited
 * from BaseDao. Every query catches its exception, logs it and returns a fallback instead of
 * throwing. Lookups return the first matching User or null, and the list query returns an empty
 * list. The two reset methods clear is_login and token, either for every row or for one id, and
 * report success as a boolean.
 */
package com.prirarix.pctool.login.dao;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.login.entity.BaseUser;
import com.prirarix.pctool.login.entity.User;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateFormatUtils;
import org.beetl.sql.core.SQLReady;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class UserDao extends BaseDao<User> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserDao.class);

    /**
     * 查询已登录且修改时间超过30天的原厂人员
     */
    public User selectTimeOutUser() {
        // Today's date as yyyy-MM-dd, spliced into the appended SQL as the end point of the day
        // difference.
        String date = DateFormatUtils.format(new Date(), "yyyy-MM-dd");

        try {
            List<User> users = getSQLManager().lambdaQuery(getTargetEntity())
                    .andEq(User::getIsLogin, "1")
                    .andEq(BaseUser::getUserType,
                    "ORIGINAL_ENGINEER")
                    .appendSql("and (SELECT DATEDIFF(day,MODIFED_DATE,'" + date + "') as diff_date)>30")
                    .select();
            if (users == null || users.isEmpty()) {
                return null;
            }
            // Only the first match is returned, and any further matching rows are ignored.
            return users.get(0);
        } catch (Exception e) {
            LOGGER.error("select user failed", e);
            return null;
        }
    }

    /**
     * 查询已经登录了用户
     */
    public List<User> getLoginUser() {
        // Both branches require is_login='1'. Together they match logged-in rows whose user_type
        // equals ORIGINAL_ENGINEER or any other non-null value.
        String sql = "select * from user_info where (is_login='1' and user_type!='ORIGINAL_ENGINEER')"
                + " or (is_login='1' and user_type='ORIGINAL_ENGINEER')";
        try {
            return getSQLManager().execute(new SQLReady(sql), User.class);
        } catch (Exception e) {
            LOGGER.error("select all user failed", e);
            return Collections.emptyList();
        }
    }

    /**
     * 查询用户信息
     */
    public User selectByUserIdAndType(String userId, String userType) {
        try {
            List<User> users = getSQLManager().lambdaQuery(getTargetEntity())
                    .andEq(BaseUser::getUserId, userId)
                    .andEq(BaseUser::getUserType, userType)
                    .select();
            return users != null && !users.isEmpty() ? users.get(0) : null;
        } catch (Exception e) {
            LOGGER.error("select user failed", e);
            return null;
        }
    }

    /**
     * 还原所有用户为未登录状态
     *
     */
    public boolean resetUserLoginStatus() {
        String sql = "update user_info set is_login='0',token=''";
        try {
            // The statement has no placeholders, so it gets an empty parameter array and updates
            // every row of the table.
            Object[] params = new Object[0];
            getSQLManager().executeUpdate(sql, params);
            return true;
        } catch (Exception e) {
            LOGGER.error("update updateUserToLoginOut failed", e);
            return false;
        }
    }

    /**
     * 还原指定用户为未登录状态
     *
     */
    public boolean resetUserLoginStatus(UserDto userDto) {
        String sql = "update user_info set is_login='0',token='' WHERE id = #id#";
        try {
            // The #id# placeholder is bound from this map. A null userDto throws inside the try
            // and so yields false.
            getSQLManager().executeUpdate(sql, Collections.singletonMap("id", userDto.getId()));
            return true;
        } catch (Exception e) {
            LOGGER.error("update updateUserToLoginOut failed", e);
            return false;
        }
    }
}
