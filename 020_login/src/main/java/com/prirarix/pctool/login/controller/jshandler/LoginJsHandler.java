/*
 * Singleton controller whose CefMethod members the login and settings web pages call. It loads the
 * current user and may open the improvement-plan prompt once. It sends online or offline login and
 * logout to the service found by getQualifierInstance. It serves the region list, builds the
 * offline license QR code and opens the protocol and privacy pages. It tracks at most one prompt
 * dialog and one child dialog opened over it, and requestClose closes them in that order.
 */
package com.prirarix.pctool.login.controller.jshandler;

import cn.hutool.core.bean.BeanUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.common.util.hardware.PerformanceUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.login.dto.LicenseApplyDto;
import com.prirarix.pctool.login.entity.Region;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.esn.EsnManager;
import com.prirarix.pctool.login.esn.EsnObj;
import com.prirarix.pctool.login.i18n.LoginNLSMessage;
import com.prirarix.pctool.login.service.OfflineLoginService;
import com.prirarix.pctool.login.service.UserService;
import com.prirarix.pctool.login.util.LoginConstants;
import com.prirarix.pctool.login.util.QrCodeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.bind.ValidationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class LoginJsHandler extends AbstractLoginJsHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginJsHandler.class);

    @Inject
    private StatisticsService statisticsService;

    @Inject
    private OfflineLoginService offlineLoginService;

    @Inject
    private UserService userService;

    @Inject
    private IEclipseContext eclipseContext;

    /**
     * Read once, when the singleton is created.
     */
    private final String user_schedule_title = LoginNLSMessage.login_user_experience_improvement_plan;

    /**
     * Improvement-plan prompt opened by loadUserDto; goProtocolBrowse uses it as its parent when
     * present.
     */
    private CefDialog dialog;

    /**
     * Last iframe dialog opened by goProtocolBrowse or showPrivacyStatement; requestClose closes
     * it before dialog.
     */
    private CefDialog childrenDialog;

    @CefMethod
    public UserDto loadUserDto() {
        // The cached user is used if present; otherwise one is built from the stored user and
        // cached, so later calls skip the conversion.
        UserDto userDto = UserUtils.get();
        if (Objects.isNull(userDto)) {
            userDto = userService.userConvertUserDto();
            UserUtils.setUser(userDto);
        }
        User loginUser = userService.getLoginUserOrDefault();
        //瘦终端设备时不弹窗
        String model = PerformanceUtils.getModelType();
        // The prompt needs four things: model is not "2", there is a login user, the user is not
        // GUEST, and the tip flag is "1".
        if(!"2".equals(model) &&  loginUser != null && !loginUser.getUserType().equals(UserType.GUEST)
                && "1".equalsIgnoreCase(loginUser.getImproveTipShow())) {
            // The flag is cleared and saved before any dialog opens. So the prompt appears at most
            // once per user, even when the system property below stops it from showing.
            loginUser.setImproveTipShow("0");
            userService.updateByPrimaryKey(loginUser);
            String isUserProtocol = System.getProperty("is.user.protocol","true");
            // Boolean.valueOf ignores case, so "TRUE" shows the prompt. Any other value, such as
            // "no", skips it; the property defaults to "true".
            if( Boolean.valueOf(isUserProtocol).equals(Boolean.TRUE)){
                // The pctool product loads the protocol page from the setting plugin, other
                // products from this plugin. Passing this binds the dialog's page calls back to
                // this handler.
                if( "pctool".equals(SoftwareContext.PRODUCT_ID)){
                    dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(600, 446),
                            user_schedule_title, "http://platform/plugin/com.prirarix.pctool.setting/web/system_preference/component/user-protocol.vue", this,null);
                }else{
                    dialog = CefDialogUtils.openDialog(JfxCefUtils.getMainWindow(), true, new Rect(600, 446),
                            user_schedule_title, "http://platform/plugin/com.prirarix.pctool.login/web/login/component/user-protocol.vue", this,null);
                }
            }
        }
        if( loginUser != null ){
            UserDto dto = BeanUtil.copyProperties(loginUser, UserDto.class);
            dto.setUserType(loginUser.getUserType());
            // Original engineers get an email built from their user id on the returned DTO.
            if (loginUser.getUserType() == UserType.ORIGINAL_ENGINEER){
                userDto.setEmail(userDto.getUserId() + "@vendor.example" );
            }
        }
        return userDto;
    }

    @CefMethod
    public void logout() throws IOException {
        //调用登出接口

        UserDto userDto = UserUtils.get();
        // The service comes from getQualifierInstance and is loaded on the first call.
        getQualifierInstance(eclipseContext).logout();

        //上报登出结果
        String auditMsg = MessageFormat.format("用户{0}退出了",userDto.getUserName());
        String data = "userName= " + userDto.getUserName();
        // The logout is reported as a statistics event with the user name as data and an audit
        // message.
        this.statisticsService.func("pctool/com.prirarix.pctool.login/logout", data, auditMsg);
    }

    @CefMethod
    public void loginPageShow() {
        //判断网络是否在线
        if (NetUtils.getNetStatus()) {
            //跳转在线登录界面
            getQualifierInstance(eclipseContext).login();
        }else{
            //跳转离线登录界面
            getQualifierInstance(eclipseContext).offlineLogin();
        }
    }

    /***
     * 获取地区数据
     */
    @CefMethod
    public List<Region> getRegionData() throws IOException {
        // The bundled area.json is turned into a file URL with FileLocator so it can be read as a
        // File. The file is read as UTF-8 and mapped to Region objects.
        String json = FileUtils.readFileToString(new File(
                FileLocator.toFileURL(LoginJsHandler.class.getClassLoader().getResource("/area.json")).getPath()),
                StandardCharsets.UTF_8.name());
        return JsonUtils.toList(json, Region.class);
    }

    @CefMethod
    public String createQrcode(LicenseApplyDto licenseApplyDto) throws IOException, ValidationException {
        // The DTO is filled with today's date and the machine ESN before it becomes query
        // parameters.
        licenseApplyDto.setApplyDate(new Date());
        EsnManager esnManager = EsnManager.getInstance();
        EsnObj collectEsn = esnManager.collectEsn();
        if (collectEsn == null) {
            // A failed ESN collection returns this text instead of throwing, so callers get either
            // Base64 image data or a message.
            return "Esn failed to collect";
        }
        String esnNumber = collectEsn.toString();
        licenseApplyDto.setEsn(esnNumber);
        String applyUrl = Constants.BASE_URL + "/anno/lic/index.html";
        // Only spaces are escaped: a value "a b" goes into the URL as "a%20b", and other
        // characters pass as toGetParam returns them.
        String qrcodeText = applyUrl + "?" +  licenseApplyDto.toGetParam().replace(" ", "%20");
        try {
            // A 300 by 300 QR image is encoded and returned as a Base64 string for the page.
            byte[] imageBytes = QrCodeUtils.encodeQrCode(qrcodeText, 300, 300);
            return Base64.encodeBase64String(imageBytes);
        } catch (Exception e) {
            String errorMsg = "二维码生成失败";
            LOGGER.error(errorMsg, e);
            return errorMsg;
        }
    }

    @CefMethod
    public LicenseApplyDto parseLicense() throws Exception {
        return offlineLoginService.parseLicense();
    }

    @CefMethod
    public void licenseLogin() throws Exception {
        offlineLoginService.licenseLogin();
    }

    @CefMethod
    public void offlineModelTypeLogin() throws Exception {
        // Runs the same service call as licenseLogin.
        offlineLoginService.licenseLogin();
    }

    @CefMethod
    public void goProtocolBrowse() throws IOException {
        // The protocol page opens over the improvement prompt while it is open, otherwise over the
        // main window.
        childrenDialog = CefDialogUtils.openIframe(dialog == null ? JfxCefUtils.getMainWindow() : dialog,
                true, new Rect(1200, 700), user_schedule_title,LoginConstants.IMPROVE_PROTOCOL, this);
    }

    @CefMethod
    public void showPrivacyStatement() {
        childrenDialog = CefDialogUtils.openIframe(JfxCefUtils.getMainWindow(),
                true, new Rect(1200, 700), LoginNLSMessage.login_user_protocol, "http://platform/plugin/com.prirarix.pctool.setting/web/system_preference/component/user-protocol-ex.html", this);
    }

    @CefMethod
    public boolean improveConfirm( boolean joinImprove ){
        // The user's choice is saved as "1" or "0" when a login user exists.
        User loginUser = userService.getLoginUserOrDefault();
        if( loginUser != null ) {
            loginUser.setJoinImprove(joinImprove?"1":"0");
            userService.updateByPrimaryKey(loginUser);
        }
        if( !joinImprove ){
            // Declining tells the systemPreference module on the main window to refresh its data.
            JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow().getEngine(), new CustomEvent()
                    .setModule("systemPreference")
                    .setEvent("dataRefresh")
                    .setDetail(null));
        }
        // Always returns true, whether or not a user was updated.
        return true;
    }

    @CefMethod
    @Override
    public void requestClose() {
        // Each call closes one dialog: the child first, and the prompt only on a later call once
        // no child is open.
        if(childrenDialog != null){
            childrenDialog.requestClose();
            childrenDialog = null;
            return;
        }
        if(dialog != null){
            dialog.requestClose();
            dialog = null;
        }
    }

    @CefMethod
    public void requestOfflineLoginClose() {
        // Closes the offline login dialog held by the service.
        offlineLoginService.requestClose();
    }

    // 获取 页面服务api
    public Object getCefJavaField(String filedName) {
        return JfxCefUtils.getFieldFinder(filedName);
    }
}
