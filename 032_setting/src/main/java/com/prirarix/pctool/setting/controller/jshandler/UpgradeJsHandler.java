/*
 * Lets the settings page start a manual update check. checkForUpdate first records a page-view
 * statistic under a fixed id, then asks the p2 update service to check with the MANUAL_CHECK
 * source.
 */
package com.prirarix.pctool.setting.controller.jshandler;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CreatableSingleton;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.p2.entity.enums.P2UpdateSourceEnum;
import com.prirarix.pctool.p2.service.P2UpdateService;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CreatableSingleton
public class UpgradeJsHandler implements CefJavaController {
  private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeJsHandler.class);

  @Inject
  private StatisticsService statisticsService;

  @Inject
  P2UpdateService p2UpdateService;

  @CefMethod
  public void checkForUpdate() {
    String id = "pctool/com.prirarix.pctool.ui.workbench/top-setting/check-update";
    // The page view is counted before the check starts, so it is recorded even if the check itself
    // fails.
    statisticsService.pv(id, SettingNLSMessage.setting_open_system_preference_page);
    p2UpdateService.checkUpdate(P2UpdateSourceEnum.MANUAL_CHECK, false);
  }

  @Override
  public Object getCefJavaField(String fieldName) {
    return JfxCefUtils.getFieldFinder(fieldName);
  }
}
