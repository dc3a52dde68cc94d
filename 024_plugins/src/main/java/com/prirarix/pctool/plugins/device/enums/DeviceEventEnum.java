/*
 * Event codes for the device module. Each pairs a number from 0 to 8 with a text key, exposed
 * through IEnum's getValue and getText.
 */
package com.prirarix.pctool.plugins.device.enums;

import com.prirarix.pctool.common.enums.IEnum;

public enum DeviceEventEnum implements IEnum {
    /**
     * 数据刷新
     */
    DEVICE_MAIN_DATA_REFRESH(0,"dataRefresh"),
    CONNECT_PLUGIN(1,"connectPluginMsg"),

    /**
     * 设备搜索界面跳转事件
     */
    DEVICE_SEARCH(2,"deviceSearch"),
    /**
     * 插件刷新事件
     */
    PLUGIN_REFRESH(3,"pluginRefresh"),
    /**
     * 数据同步事件
     */
    SYNC_EVENT(4,"syncEvent"),
    /**
     * 添加设备推送代理
     */
    ADD_AGENT(5,"addAgent"),
    /**
     * 添加设备查询客户
     */
    SEARCH_CUSTOMER(6,"search"),
    /**
     * 添加设备通过订单生成
     */
    SEARCH_ORDER(7,"addByOrder"),
    /**
     * 添加设备区检查代理连接方式
     */
    CHECK_NEW_LINK(8,"checkNewLink");
    ;

    private final Integer value;
    private final String text;

    /**
     * The values are unique and follow declaration order, so ordinal() equals getValue() for every
     * constant. Inserting or reordering constants would break that match.
     */
    DeviceEventEnum(int value, String text){
        this.value = value;
        this.text = text;
    }

    @Override
    public Integer getValue() {
        return this.value;
    }

    @Override
    public String getText() {
        return this.text;
    }

}
