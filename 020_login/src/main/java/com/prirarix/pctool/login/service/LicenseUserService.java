/*
 * Reloads the license saved by license login for the current logged-in user. The path is built
 * from the user's name, which new license users receive from the customer name. The file is
 * checked to lie inside the workspace and to exist, then decrypted and parsed. The last result is
 * cached in offlineUser.
 */
package com.prirarix.pctool.login.service;

import com.google.common.io.Files;
import com.prirarix.pctool.datasource.util.RsaUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.properties.PathUtils;
import com.prirarix.pctool.login.dto.LicenseApplyDto;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.i18n.LoginNLSMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 授权用户服务 <br>
 * 
 *
 */
@Creatable
@Singleton
public class LicenseUserService {

    @Inject
    private UserService userService;

    private LicenseApplyDto offlineUser;

    /**
     * 获取离线登陆账号
     */
    public LicenseApplyDto getOfflineUser() throws IOException, GeneralSecurityException {
        // A null login user causes a NullPointerException on the next line.
        User user = userService.getLoginUser();
        String path = PathUtils.getWorkspaceDir() + File.separator + user.getUserName() + File.separator + "license";
        File localLicenseFile = new File(path + "/license.lic");
        checkInsideWorkspace(localLicenseFile);
        if (!localLicenseFile.exists()) {
            throw new BusinessException(LoginNLSMessage.login_license_not_exist);
        }
        String result = Files.toString(localLicenseFile, StandardCharsets.UTF_8).replaceAll("\r?\n", "");
        String json = RsaUtils.decrypt(result);
        LicenseApplyDto dto = JsonUtils.toBean(json, LicenseApplyDto.class);
        offlineUser = dto;
        return offlineUser;
    }

    /**
     * Same rule as the license apply service: the canonical target must start with the canonical
     * workspace path followed by a separator, otherwise an IOException is thrown.
     */
    private static void checkInsideWorkspace(File file) throws IOException {
        String base = new File(String.valueOf(PathUtils.getWorkspaceDir())).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.startsWith(prefix)) {
            throw new IOException(LoginNLSMessage.login_license_error);
        }
    }

    /**
     * 是否为离线登录 <br>
     */
    public boolean isLicenseUser() {
        // License mode means the network check reports no connection.
        return !NetUtils.getNetStatus();
    }
}
