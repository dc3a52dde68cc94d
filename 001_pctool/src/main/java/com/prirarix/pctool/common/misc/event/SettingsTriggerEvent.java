package com.prirarix.pctool.common.misc.event;

import com.prirarix.pctool.common.misc.event.enums.SettingsTriggerEventType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设置触发事件
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SettingsTriggerEvent {
    /**
     * 触发来源
     */
    private SettingsTriggerEventType triggerType;
}
