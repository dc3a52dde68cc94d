/*
 * Holds the SQL text for customer lookups, with #name# marking bound parameters; each query joins
 * USER_INFO to tie a customer to its owning user.
 */
package com.prirarix.pctool.plugins.device.dao.sql;

public class CustomerSql {

    private CustomerSql(){}

    /**
     * Because the WHERE tests ui columns, a customer without a matching USER_INFO row never
     * matches, despite the LEFT JOIN.
     */
    public static final String SELECT_BY_IDENTIFY = "select c.* from CUSTOMER c \r\n" +
            "LEFT JOIN USER_INFO ui ON ui.ID=c.USER_ID \r\n" +
            "where ui.USER_ID=#userId# AND ui.USER_TYPE=#userType# and c.name=#name#";

    /**
     * Here #userId# is compared with c.user_id, the key that joins to USER_INFO.ID, not with
     * ui.USER_ID.
     */
    public static final String SELECT_ALL_IDENTIFY = "select c.*,ui.USER_ID user_id,ui.USER_TYPE user_type from CUSTOMER c\r\n" +
            "LEFT JOIN USER_INFO ui ON ui.ID=c.USER_ID where c.user_id=#userId#";

    public static final String SELECT_WAIT_SYNC = "select c.*,ui.USER_ID user_id,ui.USER_TYPE user_type from CUSTOMER c" +
            " LEFT JOIN USER_INFO ui ON ui.ID=c.USER_ID" +
            " where c.user_id=#userId# and c.is_sync=0";
}
