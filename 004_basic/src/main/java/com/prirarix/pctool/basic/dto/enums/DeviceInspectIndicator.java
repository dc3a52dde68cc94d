package com.prirarix.pctool.basic.dto.enums;

import com.prirarix.pctool.common.domain.enums.IEnum;

import javafx.scene.paint.Color;

/**
 * 设备能否巡检的指示：圆点颜色与提示文字（DeviceVo 按在线状态与序列号算出）。
 * A value domain like the other table enums, so that TableUtils.search can read its text.
 */
public enum DeviceInspectIndicator implements IEnum {
    OK(Color.web("#65C15D"), "设备在线，可以巡检"),

    OFFLINE(Color.web("#B0B0B0"), "设备不在线，请先进行连通性测试"),

    SN_NULL(Color.web("#F5A623"), "设备序列号为空，巡检结果将无法上传"),

    SN_NULL_FIREWALL(Color.web("#F5A623"),
            "设备序列号为空：防火墙设备请先在CRT中配置 print cliovrd enabl4e 与 exit，再用 exe oeminfo read 验证序列号"),

    SN_FORMAT_ERROR(Color.web("#E5534B"), "设备序列号含有空格，格式不正确");

    private final Color color;

    private Integer value;

    private String text;

    DeviceInspectIndicator(Color color, String text) {
        this.color = color;
        this.value = ordinal();
        this.text = text;
    }

    public Color getColor() {
        return color;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    @Override
    public void setValue(Integer value) {
        this.value = value;
    }
}
