/*
 * Supplies SQL for device queries as template text, with #...# marking bound parameters and @if
 * lines as conditionals on those parameters. Fixed constants resolve one device by owner,
 * customer, group and IP, list a user's devices or the unsynced ones, and map ids to group names.
 * #join(ids)# expands a collection named ids into an IN list. getDevice assembles a full select
 * from the private column list, a join to DEVICE_GROUP and the optional filter template.
 */
package com.prirarix.pctool.plugins.device.dao.sql;

public class DeviceSql {

    private DeviceSql(){}

    /**
     * The WHERE tests ui, c and dg columns, so a device lacking a customer, group or USER_INFO row
     * cannot match. The no-group variant below covers devices without a group.
     */
    public static final String SELECT_BY_IDENTIFY = "select d.*,c.name customer_name,dg.name group_name," +
            "ui.user_id,ui.user_type from device d \r\n" +
            "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID \r\n" +
            "LEFT JOIN DEVICE_GROUP dg ON dg.id=d.group_id \r\n" +
            "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID \r\n" +
            "where ui.USER_ID=#userId# AND ui.USER_TYPE=#userType# AND c.NAME=#customerName# AND dg.NAME=#groupName# AND d.IP=#ip#";

    /**
     * #userId# is matched against d.user_id, the key joining to USER_INFO.ID. Customer and group
     * names come back NULL when those rows are missing.
     */
    public static final String SELECT_ALL_IDENTIFY = "select d.*,c.NAME customer_name,dg.NAME group_name,ui.USER_TYPE user_type,ui.USER_ID" +
            " user_id from device d \r\n" +
            "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID \r\n" +
            "LEFT JOIN DEVICE_GROUP dg ON dg.id=d.GROUP_ID \r\n" +
            "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID \r\n" +
            "where d.user_id=#userId#";

    /**
     * This matches devices without a group, where an empty GROUP_ID and a NULL one both count. dg
     * then finds no row, so group_name is NULL.
     */
    public static final String SELECT_BY_IDENTIFY_NO_GROUP_NAME = "select d.*,c.name customer_name,dg.name group_name," +
            "ui.user_id,ui.user_type from device d \r\n" +
            "LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID \r\n" +
            "LEFT JOIN DEVICE_GROUP dg ON dg.id=d.group_id \r\n" +
            "LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID \r\n" +
            "where ui.USER_ID=#userId# AND ui.USER_TYPE=#userType# AND c.NAME=#customerName# AND (d.GROUP_ID='' or d.GROUP_ID is null) AND d.IP=#ip#";

    /**
     * Only rows whose is_sync is 0 are kept, with the same joined names as the full list.
     */
    public static final String SELECT_WAIT_SYNC = "select d.*,c.NAME customer_name,dg.NAME group_name,ui.user_type,ui.user_id" +
            " from device d LEFT JOIN CUSTOMER c ON d.CUSTOMER_ID=c.ID LEFT JOIN DEVICE_GROUP dg ON dg.id=d.GROUP_ID " +
            " LEFT JOIN USER_INFO ui ON ui.ID=d.USER_ID" +
            " where d.user_id=#userId# and d.is_sync=0";


    /**
     * Returns each TASK_PACKAGE_HISTORY id with its stored GROUP_NAME; ids with no row are absent
     * from the result.
     */
    public static final String SELECT_DEVICE_GROUP = "SELECT tph.ID ,tph.GROUP_NAME \n" +
            "FROM TASK_PACKAGE_HISTORY tph\n" +
            "WHERE tph.ID in (#join(ids)#)";

    public static final String SELECT_DEVICE_GROUP_BY_TASK_PACKAGE_ID = "SELECT tph.ID ,tph.GROUP_NAME \n" +
            "FROM TASK_PACKAGE_HISTORY tph\n" +
            "WHERE tph.ID in (#join(ids)#)";

    /**
     * Maps device ids to their group's name; the LEFT JOIN keeps ungrouped devices, whose
     * group_name is NULL.
     */
    public static final String SELECT_DEVICE_GROUP_BY_DEVICE_ID = "SELECT d.ID,dg.NAME group_name \n" +
            "FROM DEVICE d \n" +
            "LEFT JOIN DEVICE_GROUP dg \n" +
            "ON d.GROUP_ID = dg.ID\n" +
            "WHERE d.ID in (#join(ids)#)";

    /**
     * Explicit device columns shared by both builders. The CASE returns the same fixed literal for
     * IS_NET_NODE whether it is an empty string or NULL, and passes other values through.
     */
    private static final String dCols = "d.database_name,d.ID,d.patch_version,d.PLUGIN_ID,d.NAME,d.VENDOR_ID,d.MODEL," +
            "d.SERIAL_NUMBER,d.HARDWARE_VERSION,d.SOFTWARE_VERSION,d.TYPE,d.LAST_STATE,d.CUSTOMER_ID,d.PROJECT_CODE," +
            "d.GROUP_ID,d.CREATED_DATE,d.PROTOCOL,d.COM_PORT,d.PORT,d.IP,d.ENCODING,d.USERNAME,d.SUPER_USERNAME," +
            "d.PASSWORD,d.SUPER_PASSWORD,d.USER_ID,d.STATE_REMARK,d.IS_SYNC,d.IS_DELETED,d.VERSION_DATE,d.version," +
            "d.machine_agent_id,d.device_role,d.device_role_name,CASE WHEN d.IS_NET_NODE='' THEN '否' " +
            " WHEN d.IS_NET_NODE is NULL THEN '否' " +
            "ELSE d.IS_NET_NODE END AS IS_NET_NODE,d.is_upload,d.SNMP_STATUS,d.READ_COMMUNITY,d.WRITE_COMMUNITY,d.enable_mode ";

    private static final String dConditions = " where 1 = 1\n" +
            "    @if(!isEmpty(id)){\n" +
            "     and d.ID=#id#\n" +
            "    @}\n" +
            "    @if(!isEmpty(pluginId)){\n" +
            "     and d.PLUGIN_ID=#pluginId#\n" +
            "    @}\n" +
            "    @if(!isEmpty(name)){\n" +
            "     and d.NAME=#name#\n" +
            "    @}\n" +
            "    @if(!isEmpty(vendorId)){\n" +
            "     and d.VENDOR_ID=#vendorId#\n" +
            "    @}\n" +
            "    @if(!isEmpty(model)){\n" +
            "     and d.MODEL=#model#\n" +
            "    @}\n" +
            "    @if(!isEmpty(serialNumber)){\n" +
            "     and d.SERIAL_NUMBER=#serialNumber#\n" +
            "    @}\n" +
            "    @if(!isEmpty(hardwareVersion)){\n" +
            "     and d.HARDWARE_VERSION=#hardwareVersion#\n" +
            "    @}\n" +
            "    @if(!isEmpty(softwareVersion)){\n" +
            "     and d.SOFTWARE_VERSION=#softwareVersion#\n" +
            "    @}\n" +
            "    @if(!isEmpty(type)){\n" +
            "     and d.TYPE=#type#\n" +
            "    @}\n" +
            "    @if(!isEmpty(lastState)){\n" +
            "     and d.LAST_STATE=#lastState#\n" +
            "    @}\n" +
            "    @if(!isEmpty(customerId)){\n" +
            "     and d.CUSTOMER_ID=#customerId#\n" +
            "    @}\n" +
            "    @if(!isEmpty(projectCode)){\n" +
            "     and d.PROJECT_CODE=#projectCode#\n" +
            "    @}\n" +
            "    @if(!isEmpty(groupId)){\n" +
            "     and d.GROUP_ID=#groupId#\n" +
            "    @}\n" +
            "    @if(!isEmpty(createdDate)){\n" +
            "     and d.CREATED_DATE=#createdDate#\n" +
            "    @}\n" +
            "    @if(!isEmpty(protocol)){\n" +
            "     and d.PROTOCOL=#protocol#\n" +
            "    @}\n" +
            "    @if(!isEmpty(comPort)){\n" +
            "     and d.COM_PORT=#comPort#\n" +
            "    @}\n" +
            "    @if(!isEmpty(port)){\n" +
            "     and d.PORT=#port#\n" +
            "    @}\n" +
            "    @if(!isEmpty(ip)){\n" +
            "     and d.IP=#ip#\n" +
            "    @}\n" +
            "    @if(!isEmpty(encoding)){\n" +
            "     and d.ENCODING=#encoding#\n" +
            "    @}\n" +
            "    @if(!isEmpty(username)){\n" +
            "     and d.USERNAME=#username#\n" +
            "    @}\n" +
            "    @if(!isEmpty(superUsername)){\n" +
            "     and d.SUPER_USERNAME=#superUsername#\n" +
            "    @}\n" +
            "    @if(!isEmpty(password)){\n" +
            "     and d.PASSWORD=#password#\n" +
            "    @}\n" +
            "    @if(!isEmpty(superPassword)){\n" +
            "     and d.SUPER_PASSWORD=#superPassword#\n" +
            "    @}\n" +
            "    @if(!isEmpty(userId)){\n" +
            "     and d.USER_ID=#userId#\n" +
            "    @}\n" +
            "    @if(!isEmpty(stateRemark)){\n" +
            "     and d.STATE_REMARK=#stateRemark#\n" +
            "    @}\n" +
            "    @if(!isEmpty(isSync)){\n" +
            "     and d.IS_SYNC=#isSync#\n" +
            "    @}\n" +
            "    @if(!isEmpty(isDeleted)){\n" +
            "     and d.IS_DELETED=#isDeleted#\n" +
            "    @} else{\n" +
            "        and d.IS_DELETED= '0'\n" +
            "    @}\n" +
            "    @if(!isEmpty(versionDate)){\n" +
            "     and d.VERSION_DATE=#versionDate#\n" +
            "    @}\n" +
            "    @if(!isEmpty(isNetNode)){\n" +
            "     and d.IS_NET_NODE=#isNetNode#\n" +
            "    @}\n" +
            "    @if(!isEmpty(keywords)){\n" +
            "     and (d.name like #'%'+keywords+'%'#" +
            " or d.ip like #'%'+keywords+'%'#" +
            " or d.PORT like #'%'+keywords+'%'# " +
            " or d.SERIAL_NUMBER like #'%'+keywords+'%'# " +
            " or d.HARDWARE_VERSION like #'%'+keywords+'%'#" +
            " or d.SOFTWARE_VERSION like #'%'+keywords+'%'#" +
            " or d.MODEL like #'%'+keywords+'%'# )\n" +
            "    @}";

    /**
     * Returns filtered devices with their group name as groupName, keeping ungrouped devices
     * through the LEFT JOIN. Newest created_date comes first, and id breaks ties so equal dates
     * keep a repeatable order.
     */
    public static String getDevice() {
        return "select " + dCols + ",dg.name groupName" +
                " from DEVICE d left join DEVICE_GROUP dg on dg.id=d.GROUP_ID " +
                dConditions +
                "\n order by d.created_date desc, d.id asc";
    }

    /**
     * Skips the filter template, so no IS_DELETED default applies and deleted devices among the
     * ids are returned too.
     */
    public static String getDeviceByIds() {
        return "select " + dCols + ",dg.name groupName" +
                " from DEVICE d left join DEVICE_GROUP dg on dg.id=d.GROUP_ID where d.id in (#join(ids)#)";
    }
}
