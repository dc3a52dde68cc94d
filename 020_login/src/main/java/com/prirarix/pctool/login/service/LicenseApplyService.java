/*
 * Logs a user in from a license file. getLicenseApplyDto reads and decrypts the file and remembers
 * it, and validate compares its ESN with this machine's ESN. login then upserts the user record
 * and copies the remembered file to <workspace>/<customerName>/license/license.lic. It then sets
 * the thread user, posts a LOGIN event and sends a statusRefresh event to the front end. Because
 * login copies the file stored by getLicenseApplyDto, that method must be called first.
 */
package com.prirarix.pctool.login.service;

import com.google.common.io.Files;
import com.prirarix.pctool.datasource.util.RsaUtils;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.misc.event.LoginEvent;
import com.prirarix.pctool.common.misc.event.enums.LoginEventType;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.lang.BeanUtilsExt;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.properties.PathUtils;
import com.prirarix.pctool.framework.util.rt.EventBusUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.login.dto.LicenseApplyDto;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.esn.EsnManager;
import com.prirarix.pctool.login.esn.EsnObj;
import com.prirarix.pctool.login.i18n.LoginNLSMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.bind.ValidationException;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 安全砖授权申请Service <br>
 * 
 *
 */
@Creatable
@Singleton
public class LicenseApplyService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseApplyService.class);

    @Inject
    private UserService userService;

    @Inject
    private IEventBroker eventBroker;// 事件总线

    /**
     * 本机ESN
     */
    private String esnNumber = "";

    /**
     * Set by getLicenseApplyDto and read by login as the copy source.
     */
    private File licenseFile;

    @PostConstruct
    public void postConstruct() {
        // The ESN is collected off the calling thread so that injection does not wait on it.
        // Failures are only logged.
        ThreadUtils.run(() -> {
            try {
                // 初始化esn
                EsnManager esnManager = EsnManager.getInstance();
                EsnObj collectEsn = esnManager.collectEsn();
                esnNumber = collectEsn.toString();
                LOGGER.info("esnNumber = {}", esnNumber);
            } catch (Exception e) {
                LOGGER.error(LoginNLSMessage.login_esn_get_failed, e);
            }
        });
    }

    /**
     * 根据授权文件获取对应的申请对象 <br>
     * 
     */
    public LicenseApplyDto getLicenseApplyDto(File file) throws IOException, GeneralSecurityException {
        licenseFile = file;
        // Both \n and \r\n breaks are removed so the wrapped ciphertext is decrypted as one
        // string, and the result is parsed as JSON.
        String result = Files.toString(file, StandardCharsets.UTF_8).replaceAll("\r?\n", "");
        String json = RsaUtils.decrypt(result);
        return JsonUtils.toBean(json, LicenseApplyDto.class);
    }

    /**
     * 验证授权申请是否合法
     */
    public void validate(LicenseApplyDto licenseApplyDto) throws ValidationException, IOException, BusinessException {
        EsnManager esnManager = EsnManager.getInstance();
        // The ESN is collected afresh here instead of using the cached esnNumber. A null result
        // throws a NullPointerException.
        String s = Objects.requireNonNull(esnManager.collectEsn()).toString();
        //验证esn是否匹配
        if (!licenseApplyDto.getEsn().equals(s)) {
            CefDialogUtils.showInnerMessage(LoginNLSMessage.login_license_error, "error");
            throw new BusinessException(LoginNLSMessage.login_license_error);
        }
    }

    /**
     * 授权用户登录 <br>
     * 
     */
    public void login(LicenseApplyDto licenseApplyDto) throws IOException {
        User user = defaultDataHandle(licenseApplyDto);
        // For customer name "abc" the target becomes <workspace>/abc/license/license.lic.
        String path = PathUtils.getWorkspaceDir() + File.separator + licenseApplyDto.getCustomerName() + File.separator + "license";
        File localLicenseFile = new File(path + "/license.lic");
        // The check runs before any directory is created, so a path outside the workspace creates
        // nothing.
        checkInsideWorkspace(localLicenseFile);
        Files.createParentDirs(localLicenseFile);
        Files.copy(licenseFile, localLicenseFile);

        UserDto userDto = this.userConvertUserDto(user);
        // 设置后台线程读取的用户信息
        UserUtils.setUser(userDto);

        // 用户登录操作
        EventBusUtils.post(new LoginEvent(LoginEventType.LOGIN, userDto));

        // 前端状态更新
        JfxCefUtils.dispatchEvent(new CustomEvent().setModule("login").setEvent("statusRefresh").setDetail(userDto));
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. The added separator keeps a
     * sibling such as <workspace>x from matching <workspace>. Example: with workspace C:\ws and
     * customer "..\other", the target is C:\other\license\license.lic, which lacks the prefix
     * "C:\ws\", so an IOException is thrown.
     */
    private static void checkInsideWorkspace(File file) throws IOException {
        String base = new File(String.valueOf(PathUtils.getWorkspaceDir())).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.startsWith(prefix)) {
            throw new IOException(LoginNLSMessage.login_license_error);
        }
    }

    private UserDto userConvertUserDto(User user) {
        UserDto userDto = new UserDto();
        BeanUtilsExt.copyProperties(userDto, user);
        userDto.setUserType(user.getUserType());
        // Only ORIGINAL_ENGINEER users get an email, built from their user id and a fixed domain.
        if (user.getUserType() == UserType.ORIGINAL_ENGINEER) {
            userDto.setEmail(userDto.getUserId() + "@vendor.example");
        }
        return userDto;
    }

    /**
     * 基础数据处理 <br>
     * 
     */
    private User defaultDataHandle(LicenseApplyDto licenseApplyDto) {
        String userId = licenseApplyDto.getUserId();
        User user = userService.selectByUserId(userId);
        // An existing user has only the login flag, token and modified date refreshed, and keeps
        // its stored name, type and phone. resetUserLoginStatus is called only on this branch.
        if (Objects.nonNull(user)) {
            // 更新用户登陆状态
            userService.resetUserLoginStatus();
            user.setIsLogin("1");
            user.setToken(licenseApplyDto.getToken());
            user.setModifiedDate(new Date());
            userService.updateByPrimaryKey(user);
        } else {
            // 用户保存
            user = new User();
            user.setUserName(licenseApplyDto.getCustomerName());
            user.setUserId(licenseApplyDto.getUserId());
            user.setToken(licenseApplyDto.getToken());
            // The user type arrives as a string. A non-numeric value throws NumberFormatException
            // before anything is saved.
            user.setUserType(UserType.get(Integer.valueOf(licenseApplyDto.getUserType())));
            user.setCreatedDate(new Date());
            user.setIsLogin("1");
            user.setMobilePhone(licenseApplyDto.getCustomerContactPhone());
            user = userService.saveOrUpdateUser(user);
        }
        return user;
    }

    public String getEsnNumber() {
        return esnNumber;
    }
}
