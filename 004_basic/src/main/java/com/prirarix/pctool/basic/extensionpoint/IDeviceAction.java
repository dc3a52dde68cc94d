/*
 * A device action implementation; DeviceActionExtensionService returns these sorted ascending by
 * getOrder.
 */
package com.prirarix.pctool.basic.extensionpoint;

import com.prirarix.pctool.basic.dto.DeviceVo;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * 设备Action扩展接口
 */
public interface IDeviceAction {

    String getIcon();

    String getTooltip();

    int getOrder();

    boolean validate(DeviceVo deviceVo);

    void action(DeviceVo deviceVo, IEclipseContext context);
}
