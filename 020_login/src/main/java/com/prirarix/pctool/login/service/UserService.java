/*
 * Reads and writes locally stored user rows through UserDao and derives the current user from
 * them. The first row returned by getLoginUser() counts as logged in. When there is none, the
 * lookups throw NoPermissionException, return null or fall back to an empty User. saveOrUpdateUser
 * clears all login flags before marking the saving user, so that user replaces any earlier login.
 * A UserDto copy of the current user is placed in UserUtils at construction and on
 * refreshUserValue, and two account lookups are fetched over HTTP with the stored token.
 */
package com.prirarix.pctool.login.service;

import com.google.gson.JsonObject;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.datasource.entity.BaseEntity;
import com.prirarix.pctool.framework.exception.NoPermissionException;

import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.login.dao.UserDao;
import com.prirarix.pctool.login.entity.BaseUser;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.i18n.LoginNLSMessage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description user API 操作
 */
@Creatable
@Singleton
public class UserService {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserService.class);

    @Inject
    private UserDao userDao;

    @Inject
    private IEclipseContext context;

    @PostConstruct
    public void postConstruct() {
        // Seeds UserUtils only when it holds no user yet, so a DTO that is already set is not
        // overwritten when the service is created.
        if (Objects.isNull(UserUtils.get())) {
            UserUtils.setUser(userConvertUserDto());
        }
    }

    /**
     * 查询用户信息（若未登录，则查询本地离线用户）
     *
     * @return 用户信息
     */
    public UserDto userConvertUserDto() {
        // With nobody logged in this converts an empty User into an empty DTO. userType is set
        // explicitly after the bean copy, and original engineers get an email built from their
        // userId.
        User loginUserOrDefault = getLoginUserOrDefault();
        UserDto userDto = new UserDto();
        BeanUtilsExt.copyProperties(userDto, loginUserOrDefault);
        userDto.setUserType(loginUserOrDefault.getUserType());
        if (loginUserOrDefault.getUserType() == UserType.ORIGINAL_ENGINEER) {
            userDto.setEmail(userDto.getUserId() + "@vendor.example");
        }
        return userDto;
    }

    public void refreshUserValue() {
        UserUtils.setUser(userConvertUserDto());
    }

    public static String toMD5(String text) {
        // Returns the lowercase 32-character hex form of the digest.
        return DigestUtils.md5Hex(text);
    }

    public boolean updateByPrimaryKey(User user) {
        int i = userDao.updateById(user);
        // True only when exactly one row was updated.
        return i == 1;
    }

    public User selectTimeOutUser() {
        // A timed-out user is marked logged out and its token emptied in the database before it is
        // returned.
        User user = userDao.selectTimeOutUser();
        if (user != null) {
            user.setIsLogin("0");
            user.setToken("");
            userDao.updateById(user);
        }
        return user;
    }

    public User selectByPrimaryKey(String id) {
        return userDao.getById(id);
    }

    public User selectByUserId(String userId) {
        return userDao.getById("user_id", userId);
    }

    public List<User> selectAll() {
        return userDao.all();
    }

    private void validateDomain(User user) {
        Validate.notNull(user.getId(), LoginNLSMessage.login_id_not_empty);
    }

    /**
     * 当前用户是否登录
     *
     * @return true:已登录/false:未登录
     */
    public boolean isLogin() {
        boolean isLogin = true;
        try {
            // Login state comes from whether getLoginUser throws, not from a separate flag.
            getLoginUser();
        } catch (NoPermissionException e) {
            isLogin = false;
        }
        return isLogin;
    }

    /**
     * 获取当前登录用户信息
     */
    public User getLoginUser() throws NoPermissionException {
        List<User> listUser = userDao.getLoginUser();
        if (!listUser.isEmpty()) {
            // If several rows are flagged as logged in, the first in the DAO's order is used.
            return listUser.get(0);
        }
        throw new NoPermissionException(LoginNLSMessage.login_user_not_login);
    }

    /**
     * 获取登录或离线用户
     */
    public User getLoginUserOrDefault() {
        List<User> listUser = userDao.getLoginUser();
        if (!listUser.isEmpty()) {
            return listUser.get(0);
        }
        // An empty User stands for the offline case instead of null, so callers get unset fields
        // rather than a null check.
        return new User();
    }

    public User getOfflineUser(String company) {
        List<User> userList = userDao.createLambdaQuery()
                .andEq(User::getCompany, company)
                .andEq(BaseUser::getUserType, UserType.XIAO_RUI.name())
                .select();
        if (CollectionUtils.isEmpty(userList)) {
            return null;
        }
        // Keeps the first matching row and deletes every other row with the same company and type;
        // for example three matches leave only the first, and one delete query removes the other
        // two.
        User user = userList.get(0);
        if (userList.size() > 1) {
            List<String> delList = userList.stream().map(BaseEntity::getId)
                    .filter(id -> !id.equals(user.getId())).collect(Collectors.toList());
            userDao.createLambdaQuery().andIn(BaseEntity::getId, delList).delete();
        }
        return user;
    }

    /**
     * 重置所有用户的登录状态
     *
     * @return 是否成功
     */
    public boolean resetUserLoginStatus() {
        return userDao.resetUserLoginStatus();
    }

    /**
     * 重置指定用户的登录状态
     *
     * @param userDto 用户信息
     * @return 是否成功
     */
    public boolean resetUserLoginStatus(UserDto userDto) {
        return userDao.resetUserLoginStatus(userDto);
    }

    /**
     * 重置用户登录状态，保存或更新用户信息
     *
     * @param loginUser 登录用户
     * @return 保存或更新后的用户，重置失败时为 null
     */
    public User saveOrUpdateUser(User loginUser) {
        // All login flags are cleared first; if that reports failure nothing is saved and null is
        // returned.
        boolean suc = userDao.resetUserLoginStatus();
        if (suc) {
            // An existing row is matched on userId plus type name, so the same userId under
            // another type gets its own row.
            User user = selectByUserIdAndType(loginUser.getUserId(), loginUser.getUserType().name());
            if (user == null) {
                // A new user is inserted as given, keeping the isLogin value set by the caller.
                userDao.insert(loginUser);
                return loginUser;
            }
            // For a known user only the login flag, modified date, department, post, token, sync
            // switch and user name are refreshed; other stored fields keep their values.
            user.setIsLogin("1");
            user.setModifiedDate(new Date());
            user.setDepartmentCode(loginUser.getDepartmentCode());
            user.setDepartmentName(loginUser.getDepartmentName());
            user.setPostCode(loginUser.getPostCode());
            user.setPostName(loginUser.getPostName());
            user.setToken(loginUser.getToken());
            user.setSyncSwitch(loginUser.getSyncSwitch());
            user.setUserName(loginUser.getUserName());
            userDao.updateById(user);
            // The stored row's id is written into the argument's userId field, and the stored row,
            // not the argument, is returned.
            loginUser.setUserId(user.getId());
            return user;
        } else {
            return null;
        }
    }

    public User selectByUserIdAndType(String userId, String userType) {
        return userDao.selectByUserIdAndType(userId, userType);
    }

    private String getUserInfoByType(String type) {
        StringBuilder buffer = new StringBuilder();
        // Any failure, including having no logged-in user, is logged and yields whatever was read
        // so far, usually an empty string.
        try {
            User user = getLoginUser();
            URL url = new URL(Constants.BASE_URL + "/" + type);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // The token, the URL-encoded userId and userName, and the numeric user type are sent
            // as request headers; no form body is written.
            conn.setRequestProperty("token", user.getToken());
            conn.setRequestProperty("userId", URLEncoder.encode(user.getUserId(), StandardCharsets.UTF_8.name()));
            conn.setRequestProperty("userName", URLEncoder.encode(user.getUserName(), StandardCharsets.UTF_8.name()));
            conn.setRequestProperty("userType", user.getUserType().getValue().toString());
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            conn.connect();
            try (InputStream is = conn.getInputStream()) {
                InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators, so the response is returned as one
                    // line.
                    buffer.append(line);
                }
            }
        } catch (Exception e) {
            LOGGER.error("getUserInfoByType [" + type + "] error：", e);
        }

        return buffer.toString();
    }

    public Map<String, JsonObject> getUserInfo() {
        Map<String, JsonObject> infoMap = new HashMap<>();
        String pointStr = getUserInfoByType("getUserPoint");
        JsonObject pointObject = parseStrToRet(pointStr);
        // Each key is present only when its call returned an "ok" response, so the map may be
        // empty.
        if (pointObject != null) {
            infoMap.put("pointObject", pointObject);
        }
        String infoStr = getUserInfoByType("getUserInfo");
        JsonObject infoObject = parseStrToRet(infoStr);
        if (infoObject != null) {
            infoMap.put("infoObject", infoObject);
        }
        return infoMap;
    }

    private JsonObject parseStrToRet(String retStr) {
        try {
            // A blank body, a code other than "ok", or any parse error or missing field gives
            // null.
            if (!StringUtils.isNotBlank(retStr)) {
                return null;
            }
            JsonObject retObj = JsonUtils.toBean(retStr, JsonObject.class);
            if (!"ok".equals(retObj.get("code").getAsString())) {
                return null;
            }
            return retObj.get("data").getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 是否是自己
     * @param memberId  被判断人id
     * @return  true/false
     */
    public boolean isSelf(String memberId) {
        User user = getLoginUserOrDefault();
        // Member ids take the form typeValue_userId; for example a user whose type value is 2 and
        // userId is u01 matches "2_u01".
        String userId = user.getUserType().getValue() + "_" + user.getUserId();

        return userId.equals(memberId);
    }

    public String getLoginUserUniqueId() {
        User user;
        try {
            user = getLoginUser();
        } catch (NoPermissionException e) {
            // Returns null rather than throwing when nobody is logged in.
            return null;
        }
        return user.getUserType().getValue() + "_" + user.getUserId();
    }
    
    public boolean isOriginal() {
        User user = getLoginUserOrDefault();
        return user.getUserType() == UserType.ORIGINAL_ENGINEER;
    }
}
