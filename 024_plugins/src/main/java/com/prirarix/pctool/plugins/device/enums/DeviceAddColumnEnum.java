/*
 * Numbers the columns of the device-add table: each constant pairs a localized title from
 * DeviceNLSMessage with a number from 0 to 21. getValue maps a title back to its number, and
 * headerMap maps device field names to numbers. The static block builds headerMap once after the
 * constants exist. Both lookups read through getNum, so changing a constant's number moves that
 * column in both.
 */
package com.prirarix.pctool.plugins.device.enums;

import com.google.common.collect.Maps;
import com.prirarix.pctool.plugins.device.i18n.DeviceNLSMessage;

import java.util.LinkedHashMap;

public enum DeviceAddColumnEnum {
    /**
     * 设备名称
     */
    DEVICE_NAME(DeviceNLSMessage.device_name,0),
    /**
     * 设备IP
     */
    IP(DeviceNLSMessage.device_ip,1),
    /**
     * 链接方式
     */
    LINK_TYPE(DeviceNLSMessage.device_connect_type,2),
    /**
     * 端口
     */
    PORT(DeviceNLSMessage.device_port,3),
    /**
     * 用户名
     */
    USERNAME(DeviceNLSMessage.device_username,4),
    /**
     * 密码
     */
    PASSWORD(DeviceNLSMessage.device_password,5),
    /**
     * 特权用户
     */
    PRIVILEGE_USER(DeviceNLSMessage.device_privilege_user,6),
    /**
     * 特权密码
     */
    PRIVILEGE_PWD(DeviceNLSMessage.device_privilege_pwd,7),
    /**
     * 编码格式
     */
    ENCODE(DeviceNLSMessage.device_encode,8),
    /**
     * 插件ID
     */
    PLUGIN_ID(DeviceNLSMessage.device_plugin_id,9),
    /**
     * 设备类别
     */
    DEVICE_TYPE(DeviceNLSMessage.device_type,10),
    /**
     * 设备型号
     */
    DEVICE_NUM(DeviceNLSMessage.device_num,11),
    /**
     * 设备序列号
     */
    SERI_NUM(DeviceNLSMessage.device_seri_num,12),
    /**
     * 硬件版本
     */
    HW_VERSION(DeviceNLSMessage.device_hw_version,13),
    /**
     * 软件版本
     */
    SOFT_VERSION(DeviceNLSMessage.device_soft_version,14),
    /**
     * 厂商
     */
    COMPANY(DeviceNLSMessage.device_company,15),
    /**
     * 节点组
     */
    DEVICE_GROUP(DeviceNLSMessage.device_group,16),
    /**
     * 关键节点
     */
    KEY_NODE(DeviceNLSMessage.device_key_node,17),
    /**
     * 最近状态信息
     */
    LAST_STATE(DeviceNLSMessage.device_last_state,18),
    /**
     * 补丁版本
     */
    PATCH_VERSION(DeviceNLSMessage.device_patch_version,19),
    /**
     * 是否上传
     */
    IS_UPLOAD(DeviceNLSMessage.device_is_upload,20),
    /**
     * 设备角色名称
     */
    DEVICE_ROLE_NAME(DeviceNLSMessage.device_role_name,21);
    private final String title;
    private final int num;
    /**
     * Takes an Integer but stores an int, so the value is unboxed here; every constant passes a
     * literal.
     */
    private DeviceAddColumnEnum(String title,Integer num) {
        this.title = title;
        this.num = num;
    }

    /**
     * Narrowed to short; the values 0 to 21 fit without loss.
     */
    public short getNum() {
        return (short) num;
    }
    /**
     * Linear search on exact title equality. An unmatched or null title returns 0, the same number
     * as DEVICE_NAME, so a miss cannot be told apart from the first column.
     */
    public static short getValue(String title){
        for (DeviceAddColumnEnum ele :
                values()) {
            if(ele.getTitle().equals(title)){
                return ele.getNum();
            }
        }
        return 0;
    }

    /**
     * Field names mapped to column numbers. The LinkedHashMap makes iteration follow the put order
     * below, not the numbers.
     */
    private static LinkedHashMap<String, Short> headerMap = null;

    static {
        // Eighteen of the twenty-two constants get an entry; DEVICE_TYPE, DEVICE_GROUP, LAST_STATE
        // and PATCH_VERSION have none. KEY_NODE (17) is put fourth, between port and protocol.
        headerMap = Maps.newLinkedHashMap();
        headerMap.put("name",DEVICE_NAME.getNum());
        headerMap.put("ip",IP.getNum());
        headerMap.put("port",PORT.getNum());
        headerMap.put("isNetNode",KEY_NODE.getNum());
        headerMap.put("protocol",LINK_TYPE.getNum());
        headerMap.put("username",USERNAME.getNum());
        headerMap.put("password",PASSWORD.getNum());
        headerMap.put("superUsername",PRIVILEGE_USER.getNum());
        headerMap.put("superPassword",PRIVILEGE_PWD.getNum());
        headerMap.put("encoding",ENCODE.getNum());
        headerMap.put("pluginId",PLUGIN_ID.getNum());
        headerMap.put("model",DEVICE_NUM.getNum());
        headerMap.put("serialNumber",SERI_NUM.getNum());
        headerMap.put("hardwareVersion",HW_VERSION.getNum());
        headerMap.put("softwareVersion",SOFT_VERSION.getNum());
        headerMap.put("vendorId",COMPANY.getNum());
        headerMap.put("isUpload",IS_UPLOAD.getNum());
        headerMap.put("deviceRoleName",DEVICE_ROLE_NAME.getNum());
    }

    /**
     * Hands out the shared map itself, so any put or remove by a caller changes it for every other
     * user.
     */
    public static LinkedHashMap<String, Short> getHeaderMap() {
        return headerMap;
    }

    public String getTitle() {
        return title;
    }
}
