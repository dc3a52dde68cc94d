/*
 * Supplies the home page's three counters for customers, task packages and devices, each read from
 * its service only when a user is logged in and null rather than zero otherwise.
 */
package com.prirarix.pctool.plugins.inspect.controller.jshandler;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.login.service.UserService;
import com.prirarix.pctool.plugins.device.service.CustomerService;
import com.prirarix.pctool.plugins.device.service.DeviceService;
import com.prirarix.pctool.plugins.inspect.enums.TaskPackageType;
import com.prirarix.pctool.plugins.inspect.service.TaskPackageHistoryService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 首界面交互controller
 *
 */
@Creatable
@Singleton
public class HomeJsHandler implements CefJavaController {
    @Inject
    private CustomerService customerService;
    @Inject
    private TaskPackageHistoryService taskPackageHistoryService;
    @Inject
    private UserService userService;
    @Inject
    private DeviceService deviceService;

    /**
     * 获取客户数量
     *
     * @return 客户数量
     */
    @CefMethod
    public Long getCustomerNumber() {
        // The service's customer count is boxed into a Long for the page.
        return this.userService.isLogin() ? Long.valueOf(this.customerService.getCustomerCount()) : null;
    }

    /**
     * 获取任务数量
     *
     * @return 任务数量
     */
    @CefMethod
    public Long getTaskNumber() {
        // Only these four package types are counted; any other TaskPackageType is left out of the
        // total.
        TaskPackageType[] types = new TaskPackageType[]{
                TaskPackageType.DEVICE,
                TaskPackageType.FILE,
                TaskPackageType.SCHEDULED,
                TaskPackageType.SERIAL
        };
        return this.userService.isLogin() ? this.taskPackageHistoryService.getTaskCount(types) : null;
    }

    /**
     * 获取设备数量
     *
     * @return 设备数量
     */
    @CefMethod
    public Long getDeviceNumber() {
        if(!this.userService.isLogin()) {
            return null;
        }
        return this.deviceService.getDeviceCount();
    }
}
