/*
 * Backs the system preference page shown in the embedded browser, and each @CefMethod here is
 * callable from that page. The page loads its form with initData. On save it calls apply, which
 * writes the values to system preferences, saves the function toggles, records the
 * improvement-plan choice and dispatches refresh events to other modules. The model type stored
 * under "pctool.modelType" decides several things: the value "2" turns on the customer fields,
 * causes a logout when it is left, and sets the result of offlineModel. The dialog field is shared
 * by all the show methods, so requestClose and improveClose act on the dialog opened last.
 */
package com.prirarix.pctool.setting.controller.jshandler;

import com.google.common.collect.Maps;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.properties.PreferenceUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.home.constants.HomeSettingConstant;
import com.prirarix.pctool.home.dto.FunctionSettingDto;
import com.prirarix.pctool.home.entity.FunctionSetting;
import com.prirarix.pctool.home.service.FunctionSettingService;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.service.OnlineLoginService;
import com.prirarix.pctool.login.service.UserService;
import com.prirarix.pctool.setting.i18n.SettingNLSMessage;
import com.prirarix.pctool.setting.pojo.dto.SystemPreferenceDto;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class SystemPreferenceJsHandler extends AbstractSettingJsHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(SystemPreferenceJsHandler.class);

  @Inject private OnlineLoginService onlineLoginService;

  @Inject private UserService userService;

  /**
   * Holds the dialog opened most recently by a show method and is null until one runs.
   */
  private CefDialog dialog;

  @Inject private FunctionSettingService functionSettingService;

  @Override
  public Object getCefJavaField(String filedName) {
    return JfxCefUtils.getFieldFinder(filedName);
  }

  @CefMethod
  public void apply(
      @CefParam("systemPreferenceDto") SystemPreferenceDto systemPreferenceDto,
      @CefParam("settingList") List<FunctionSettingDto> settingList) {
    // Each value is stored at once, so a failure partway through (for example a null count
    // reaching toString) leaves the earlier keys already written.
    SystemPreferenceUtils.putAsBoolean("pctool.debug",
        systemPreferenceDto.isPctoolDebugIsSelect());
    SystemPreferenceUtils.putAsBoolean("pctool.basic.plugin.update",
        systemPreferenceDto.isPluginUpdateIsSelect());
    SystemPreferenceUtils.putAsString("pctool.basic.connectTestConcurrentNumbers",
        systemPreferenceDto.getTestConcurrentCount().toString());
    SystemPreferenceUtils.putAsString("pctool.basic.connectTestConcurrentPeriod",
        systemPreferenceDto.getTestConcurrentPeriod().toString());
    SystemPreferenceUtils.putAsString("pctool.inspect.collectThread",
        systemPreferenceDto.getCollectThreadCount().toString());
    SystemPreferenceUtils.putAsString("pctool.inspect.ruleThread",
        systemPreferenceDto.getRuleThreadCount().toString());
    SystemPreferenceUtils.putAsBoolean("app.exit.setting",
        systemPreferenceDto.isAppExitSetting());
	// The stored model type has to be read before it is overwritten below, because the logout rule
	// compares the old value with the new one: a stored "2" with a submitted 1 logs out, while a
	// stored "1" with a submitted 2 does not.
	String modelType = SystemPreferenceUtils.getAsString("pctool.modelType", "");
    if("2".equals(modelType) && !"2".equals(systemPreferenceDto.getModelType().toString())){
    	onlineLoginService.logout();
    }
    SystemPreferenceUtils.putAsString("pctool.modelType",
        systemPreferenceDto.getModelType().toString());	
    // Customer details are written only for model type 2. In other model types the previously
    // stored values stay untouched, and getLastOfflineUser can still return them.
    if("2".equals(systemPreferenceDto.getModelType().toString())){
      SystemPreferenceUtils.putAsString("pctool.customerName",
          systemPreferenceDto.getCustomerName());
      SystemPreferenceUtils.putAsString("pctool.customerContactPerson",
          systemPreferenceDto.getCustomerContactPerson());
      SystemPreferenceUtils.putAsString("pctool.customerContactPhone",
          systemPreferenceDto.getCustomerContactPhone());
    }
    // Each DTO becomes a new FunctionSetting that carries only its title and an OPEN or CLOSE
    // status value derived from the boolean. An empty list is passed to saveAll as an empty list.
    functionSettingService.saveAll(
        settingList.stream().map(s -> {
          FunctionSetting func = new FunctionSetting();
          func.setTitle(s.getTitle());
          func.setStatus(
              s.isStatus() ? HomeSettingConstant.SettingStatus.OPEN.getValue()
                  : HomeSettingConstant.SettingStatus.CLOSE.getValue());
          return func;
        }).collect(Collectors.toList()));
    // Besides saving the user's flag, this call also runs the login handler's requestClose query.
    improveConfirm(systemPreferenceDto.isJoinImprove());
    // Both events are sent after the settings are saved, so any listener that reloads on them
    // reads the new values.
    JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow().getEngine(),
        new CustomEvent().setModule("home").setEvent("functionSetting")
            .setDetail(null));
    JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow().getEngine(),
        new CustomEvent().setModule("functionSetting")
            .setEvent("update").setDetail(null));
  }

  @CefMethod
  public SystemPreferenceDto initData() {
    SystemPreferenceDto systemPreferenceDto = new SystemPreferenceDto();
    systemPreferenceDto.setCollectThreadCount(SystemPreferenceUtils.getCollectThreadCount());
    systemPreferenceDto.setRuleThreadCount(SystemPreferenceUtils.getRuleThreadCount());
    systemPreferenceDto.setTestConcurrentCount(SystemPreferenceUtils.getTestConcurrentCount());
    systemPreferenceDto.setTestConcurrentPeriod(SystemPreferenceUtils.getTestConcurrentPeriod());
    systemPreferenceDto.setPluginUpdateIsSelect(SystemPreferenceUtils.getPluginUpdate());
    systemPreferenceDto.setPctoolDebugIsSelect(SystemPreferenceUtils.getPctoolDebug());
    systemPreferenceDto.setAppExitSetting(SystemPreferenceUtils.getAppExitSetting());
    // An unset model type defaults to 1, so a fresh install shows blank customer fields.
    Integer modelType =
        SystemPreferenceUtils.getAsInt("pctool.modelType", 1); 
    systemPreferenceDto.setModelType(modelType);
    if("2".equals(modelType.toString())){
       systemPreferenceDto.setCustomerName(
            SystemPreferenceUtils.getAsString("pctool.customerName", ""));
        systemPreferenceDto.setCustomerContactPerson(
            SystemPreferenceUtils.getAsString("pctool.customerContactPerson",
                ""));
        systemPreferenceDto.setCustomerContactPhone(SystemPreferenceUtils
            .getAsString("pctool.customerContactPhone", ""));
    }
    else {
       systemPreferenceDto.setCustomerName("");
       systemPreferenceDto.setCustomerContactPerson("");
       systemPreferenceDto.setCustomerContactPhone("");
    }
    // The stored flag is the string "1" for joined, and any other value, including null, reads as
    // false.
    com.prirarix.pctool.login.entity.User loginUser = userService.getLoginUserOrDefault();
    systemPreferenceDto.setJoinImprove("1".equals(loginUser.getJoinImprove()));
    systemPreferenceDto.setUserType(loginUser.getUserType());
    return systemPreferenceDto;
  }
  
  @CefMethod
  public Integer exitSetting(@CefParam("tipCheckBox") Boolean tipCheckBox,
      @CefParam("appExitSetting") Boolean appExitSetting) {
    // Whatever is written here is replaced by the putAsBoolean call below, which stores the page's
    // appExitSetting value.
    SystemPreferenceUtils.putAsBoolean("app.exit.setting",
        SystemPreferenceUtils.getAppExitSetting());
    // A null tipCheckBox is treated like false and clears the no-tips flag by storing an empty
    // string.
    if (Boolean.TRUE.equals(tipCheckBox)) {
      PreferenceUtils.put(SystemPreferenceUtils.GROUP, SystemPreferenceUtils.APP_EXIT_NOT_TIPS,
          "true");
    } else {
      PreferenceUtils.put(SystemPreferenceUtils.GROUP, SystemPreferenceUtils.APP_EXIT_NOT_TIPS,
          "");
    }
    SystemPreferenceUtils.putAsBoolean("app.exit.setting", appExitSetting);
    // The value is unboxed here, so a null appExitSetting throws; otherwise true gives 1 and false
    // gives 0.
    return appExitSetting ? 1 : 0;
  }

  @CefMethod
  public void showUserJoinImprovePage() {
    // The dialog is owned by baseDialog and uses this handler as its controller, so the page can
    // call requestClose or improveConfirm on it.
    dialog = CefDialogUtils.openDialog(baseDialog, true, new Rect(600, 446),
        SettingNLSMessage.setting_improve_plan,
        "http://platform/plugin/com.prirarix.pctool.setting/web/system_preference/component/user-protocol.vue",
        this, null);
  }

  @CefMethod
  public void showImprovePage() {
    dialog = CefDialogUtils.openIframe(baseDialog, true, new Rect(1200, 700),
        SettingNLSMessage.setting_improve_plan,
        "http://platform/plugin/com.prirarix.pctool.setting/web/system_preference/component/user-improvement.html",
        this);
	}

	@CefMethod
	public void showPrivacyPolicy() {
		// Unlike the two methods above, this dialog is owned by the main window instead of
		// baseDialog.
		dialog = CefDialogUtils.openIframe(JfxCefUtils.getMainWindow(), true, new Rect(1200, 700),
				SettingNLSMessage.setting_privacy_policy,
				"http://platform/plugin/com.prirarix.pctool.setting/web/system_preference/component/privacy-policy.html",
				this);
	}

  /**
   * The user's choice is persisted first. If the user declines and baseDialog exists, the settings
   * page is told to refresh with type "notImprove", and in every case the login handler's
   * requestClose is invoked. The method always returns true.
   */
  @CefMethod
  public boolean improveConfirm(boolean joinImprove) {
    toImproveConfirm(joinImprove);
    if (!joinImprove && null != baseDialog) {
      JfxCefUtils.dispatchEvent(baseDialog, new CustomEvent().setModule("systemPreference")
          .setEvent("dataRefresh").setDetail(Collections.singletonMap("type", "notImprove")));
    }
    JfxCefUtils.invokeQuery(
        "com.prirarix.pctool.login.controller.jshandler.LoginJsHandler#requestClose", null);
    return true;
  }

  /**
   * The choice is stored on the user record as "1" or "0" and saved by primary key, and nothing is
   * written when no user is returned.
   */
  private void toImproveConfirm(boolean joinImprove) {
    User loginUser = userService.getLoginUserOrDefault();
    if (loginUser != null) {
      loginUser.setJoinImprove(joinImprove ? "1" : "0");
      userService.updateByPrimaryKey(loginUser);
    }
  }

  @CefMethod
  public void requestClose() {
    // There is no null check here, so calling this before any show method throws a
    // NullPointerException; improveClose is the checked form.
    dialog.requestClose();
  }

  @CefMethod
  public void improveClose() {
    if (null != dialog) {
      dialog.requestClose();
    }
  }

  @CefMethod
  public int offlineModel() {
    // Only the stored string "2" gives 1, while an unset key (read as "") or any other value gives
    // 0.
    String modelType = SystemPreferenceUtils.getAsString("pctool.modelType", ""); 
	return "2".equals(modelType) ? 1 : 0;
  }
  
  @CefMethod
  public Map<String, String> getLastOfflineUser() {
    String company =
        SystemPreferenceUtils.getAsString("pctool.customerName", "");
    String person =
        SystemPreferenceUtils.getAsString("pctool.customerContactPerson", "");
    String phone =
        SystemPreferenceUtils.getAsString("pctool.customerContactPhone", "");
    // The keys are renamed for the page: customer name to "company", contact person to "account"
    // and phone to "mobilePhone", with each defaulting to "".
    Map<String, String> user = Maps.newHashMap();
    user.put("company", company);
    user.put("account", person);
    user.put("mobilePhone", phone);
    return user;
  }
  
  @CefMethod
  public void showUserProtocolEx() {
    dialog = CefDialogUtils.openIframe(JfxCefUtils.getMainWindow(), true, new Rect(1200, 700),
        SettingNLSMessage.setting_user_protocol,
        "http://platform/plugin/com.prirarix.pctool.setting/web/system_preference/component/user-protocol-ex.html",
        this);
  }
}
