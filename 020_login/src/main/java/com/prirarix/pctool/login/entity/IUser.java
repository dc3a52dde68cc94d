/*
 * Read-only view of a user: its id, name and type enum.
 */
package com.prirarix.pctool.login.entity;

import com.prirarix.pctool.common.enums.UserType;

public interface IUser {

    String getUserId();

    String getUserName();

    UserType getUserType();
}
