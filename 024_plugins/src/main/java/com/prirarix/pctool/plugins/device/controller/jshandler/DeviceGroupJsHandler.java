/*
 * Passes device-group actions from the web page straight to DeviceGroupService: add, delete, edit
 * and look up by id. No state is kept between calls.
 */
package com.prirarix.pctool.plugins.device.controller.jshandler;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.plugins.device.entity.DeviceGroup;
import com.prirarix.pctool.plugins.device.service.DeviceGroupService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 设备分组类
 **/

@Creatable
@Singleton
public class DeviceGroupJsHandler implements CefJavaController {
    @Inject
    private DeviceGroupService deviceGroupService;

    /**
     * 添加分组
     *
     * @param deviceGroup 设备组
     * @return {@link Integer}
     */
    @CefMethod
    public Integer addGroup(DeviceGroup deviceGroup) {
        return deviceGroupService.addGroup(deviceGroup);
    }

    /**
     * 删除组
     *
     * @param id 标识
     */
    @CefMethod
    public void delGroup(String id) {
        deviceGroupService.delGroup(id);
    }

    /**
     * 编辑组
     *
     * @param groupId 群id
     * @param customerId 客户id
     * @param groupName 群组名称
     * @param groupContactPerson 组联系人
     * @param groupContactPersonPhone 组联系人电话
     * @return {@link Integer}
     */
    @CefMethod
    public Integer editGroup(@CefParam("id") String groupId, @CefParam("customerId") String customerId,
                             @CefParam("name") String groupName, @CefParam("groupContactPerson") String groupContactPerson,
                             @CefParam("groupContactPersonPhone") String groupContactPersonPhone) {
        // The page sends the customer id before the name, but the service takes the name before
        // the customer id, so the order changes here.
        return deviceGroupService.editGroup(groupId, groupName, customerId, groupContactPerson, groupContactPersonPhone);
    }

    /**
     * 通过id查找设备组
     *
     * @param id 标识
     */
    @CefMethod
    public DeviceGroup getDeviceGroupById(@CefParam("id") String id) {
        return deviceGroupService.getById(id);
    }

    @Override
    public Object getCefJavaField(String fieldName) {
        return JfxCefUtils.getFieldFinder(fieldName);
    }
}
