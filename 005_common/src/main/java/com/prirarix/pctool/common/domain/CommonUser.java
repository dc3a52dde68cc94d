package com.prirarix.pctool.common.domain;

import com.prirarix.pctool.common.enums.UserType;

import lombok.Data;

/**
 * The logged-in user as the common services see it (a row of user_info). A new instance stands
 * for a guest.
 */
@Data
public class CommonUser {

    private String id;

    private String userId;

    private String userName;

    private String token;

    private UserType userType = UserType.GUEST;
}
