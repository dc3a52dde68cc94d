/*
 * Supplies the toolkit's navigation entry and, each time that entry is built, schedules background
 * work. A toolkit update check runs after 15 seconds. After 30 seconds a single task runs four
 * steps in sequence: upload batch upgrade records, upload offline records, refresh the locally
 * supported devices, then push the supported devices to the cloud. The refresh call comes before
 * the cloud push within that same task.
 */
package com.prirarix.pctool.plugins.toolkit.extensionpoint.impl;

import com.prirarix.pctool.extensionpoint.definition.items.navigation.AbstractNavigationExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.NavigateUrlWrapper;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.plugins.toolkit.i18n.ToolkitNLSMessage;
import com.prirarix.pctool.plugins.toolkit.service.PatchUpgradeService;
import com.prirarix.pctool.plugins.toolkit.service.ToolkitService;
import com.prirarix.pctool.plugins.toolkit.service.UpgradeRecordService;
import com.prirarix.pctool.plugins.toolkit.service.UpgradeSupportDeviceService;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolkitExtensionPointImpl extends AbstractNavigationExtensionPoint<ToolkitExtensionPointImpl> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ToolkitExtensionPointImpl.class);

    @Inject
    private UpgradeRecordService upgradeRecordService;
    @Inject
    private UpgradeSupportDeviceService upgradeSupportDeviceService;
    @Inject
    private PatchUpgradeService patchUpgradeService;
    @Inject
    private ToolkitService toolkitService;

    /**
     * The delayed jobs are scheduled on every call and the entry is returned before they run, so
     * building the entry twice schedules every job twice.
     */
    @Override
    public NavigateUrlWrapper createNavigate() {
        // 检查工具箱更新
        ThreadUtils.runLater(() -> toolkitService.checkForToolkitUpdate(), 15, TimeUnit.SECONDS);

        //开启各种数据收集的线程，30s后开始执行
        ThreadUtils.runLater(() -> {
            // 收集批量升级记录
            patchUpgradeService.uploadUpgradeRecords();
            // 补丁升级记录收集
            upgradeRecordService.uploadOfflineRecord();
            // 刷新本地支持升级的设备
            upgradeSupportDeviceService.refreshLocalSupportDevice();
            // 收集所有支持升级的产品型号
            upgradeSupportDeviceService.localSupportDeviceToCloud();
        }, 30, TimeUnit.SECONDS);


        // The title comes from the i18n message, and the page path is the plugin prefix resolved
        // from this class plus the toolkit page.
        NavigateUrlWrapper toolkitNav = new NavigateUrlWrapper(
                ToolkitNLSMessage.toolkit_common_toolbox,
                buildPlatformPrefixPlugin(getClass()) + "/web/component/toolkit.vue");
        // Using the bundle symbolic name as the key ties the entry to this plugin.
        toolkitNav.setKey(getBundleSymbolicName(getClass()));
        // The sort value sets where this entry falls among the other navigation entries.
        toolkitNav.setSort(6);

        return toolkitNav;
    }

    /**
     * Returns the runtime class, which is the class the base class uses when it looks up the
     * bundle.
     */
    @Override
    public Class<?> getBundleSymbolicNameClass() {
        return getClass();
    }
}
