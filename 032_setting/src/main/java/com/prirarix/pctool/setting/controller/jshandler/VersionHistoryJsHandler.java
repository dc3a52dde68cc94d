/*
 * Opens a version-history dialog from the settings page. showVersionHistoryPage reads the
 * changelog of the main application feature group through the injected p2 agent and sorts its
 * items in reverse of their natural ordering. It then passes the changelog as JSON to the Vue page
 * under the "changeLog" parameter. The dialog it opens is kept in a field so that requestClose can
 * close it later.
 */
package com.prirarix.pctool.setting.controller.jshandler;

import com.google.common.collect.Maps;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.p2.entity.Changelog;
import com.prirarix.pctool.p2.entity.ChangelogItem;
import com.prirarix.pctool.p2.utils.ChangelogUtils;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class VersionHistoryJsHandler implements CefJavaController {
  private static final Logger LOGGER = LoggerFactory.getLogger(VersionHistoryJsHandler.class);

  private CefDialog dialog = null;

  @Inject
  IProvisioningAgent p2Agent;

  @Override
  public Object getCefJavaField(String filedName) {
    return JfxCefUtils.getFieldFinder(filedName);
  }

  @CefMethod
  public void showVersionHistoryPage() throws IOException {

    Changelog changelog =
        ChangelogUtils.getChangelogFromLocal(p2Agent, "com.prirarix.pctool.mainapp.feature.feature.group");
    // The items are sorted with Comparator.reverseOrder, which relies on ChangelogItem's own
    // compareTo, and the sorted copy replaces the original list.
    List<ChangelogItem> newestFirst = changelog.getChangelogItems().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
    changelog.setChangelogItems(newestFirst);
    changelog.getChangelogItems().forEach(changelogItem -> {
      changelogItem.setFormatVersion(changelogItem.getFormatVersion());
    });
    Map<String, String> params = Maps.newHashMap();
    params.put("changeLog", JsonUtils.toJson(changelog));
    // Each call replaces the stored dialog, so requestClose reaches only the most recently opened
    // one.
    dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, Rect.of(600, 500),
        SettingNLSMessage.setting_version_history,
        "http://platform/plugin/com.prirarix.pctool.setting/web/version_history/component/index.vue",
        this, params);
  }

  @CefMethod
  public void requestClose() {
    // The field stays null until showVersionHistoryPage has run, and in that case this call does
    // nothing.
    if (dialog != null) {
      dialog.requestClose();
    }
  }
}
