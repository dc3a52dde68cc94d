/*
 * Keeps SQL constants for device-group queries; each joins the parent CUSTOMER row and the owning
 * USER_INFO row, so results carry the customer name and the user identity.
 */
package com.prirarix.pctool.plugins.device.dao.sql;

public class DeviceGroupSql {

    private DeviceGroupSql(){}

    /**
     * The WHERE tests c and ui columns, so a group without a parent customer or without a
     * USER_INFO row can never match.
     */
    public static final String SELECT_BY_IDENTIFY = "select dg.* from DEVICE_GROUP dg LEFT JOIN CUSTOMER c ON dg.PARENT_ID=c.ID" +
            " LEFT JOIN USER_INFO ui ON ui.ID=dg.USER_ID" +
            " where ui.USER_ID=#userId# AND ui.USER_TYPE=#userType# AND c.NAME=#customerName# and dg.name=#name#";

    /**
     * #userId# is matched against dg.user_id, which joins to USER_INFO.ID, so the caller passes
     * that internal key here.
     */
    public static final String SELECT_ALL_IDENTIFY = "select dg.*,c.NAME customer_name,ui.USER_ID user_id,ui.USER_TYPE user_type from DEVICE_GROUP dg\r\n" +
            "LEFT JOIN CUSTOMER c ON dg.PARENT_ID=c.ID \r\n" +
            "LEFT JOIN USER_INFO ui ON ui.ID=dg.USER_ID \r\n" +
            "where dg.user_id=#userId#";

    /**
     * Same as the full list, restricted to rows whose is_sync is 0.
     */
    public static final String SELECT_WAIT_SYNC = "select dg.*,c.NAME customer_name,ui.USER_ID user_id,ui.USER_TYPE user_type from DEVICE_GROUP dg" +
            " LEFT JOIN CUSTOMER c ON dg.PARENT_ID=c.ID LEFT JOIN USER_INFO ui ON ui.ID=dg.USER_ID" +
            " where dg.user_id=#userId# and dg.is_sync=0";
}
