package com.prirarix.pctool.common.util.app;

import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 功能描述: 当前登录用户的存取工具类
 */
public class UserUtils {

    /**
     * Held in an AtomicReference so a user set on one thread is seen by all others.
     */
    private static final AtomicReference<UserDto> USER = new AtomicReference<>();

    /**
     * get user
     *
     * @return current user, null if not set
     */
    public static UserDto get() {
        return USER.get();
    }

    /**
     * set user
     *
     * @param user user, must not be null
     */
    public static void setUser(UserDto user) {
        if (user == null) {
            // A user can be replaced but never cleared, since null is rejected here.
            throw new NullPointerException(FrameworkNLSMessage.framework_error_user_empty);
        }
        USER.set(user);
    }

    /**
     * get user id
     *
     * @return user id
     */
    public static String getId() {
        // This and the other accessors below throw NullPointerException when no user has been set
        // yet; use get() to check first.
        return USER.get().getId();
    }

    /**
     * get user no
     *
     * @return user user no
     */
    public static String getUserId() {
        return USER.get().getUserId();
    }

    /**
     * @return user name
     */
    public static String getUserName() {
        return USER.get().getUserName();
    }

    /**
     * @return user type
     */
    public static UserType getUserType() {
        return USER.get().getUserType();
    }

    public static boolean isGuest() {
        return UserType.GUEST.equals(USER.get().getUserType());
    }

    /**
     * 获取当前用户token
     *
     * @return user token
     */
    public static String getUserToken() {
        return USER.get().getToken();
    }

    private UserUtils() {
    }
}
