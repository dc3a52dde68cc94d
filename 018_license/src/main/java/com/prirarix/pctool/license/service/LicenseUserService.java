/*
 * Answers questions about the offline licence user. getOfflineUser rebuilds a LicenseApplyDto from
 * the licence file that LicenseApplyService.login copied to
 * workspace/userName/license/license.lic, decrypting it the same way. isLicenseUser decides
 * whether the offline-login path applies. The offlineUser field holds the result of the last
 * successful read.
 */
package com.prirarix.pctool.license.service;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.prirarix.pctool.basic.entity.Customer;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.entity.enums.CustomerType;
import com.prirarix.pctool.basic.service.CustomerService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.util.io.PathUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.datasource.util.RsaUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;
import com.prirarix.pctool.login.dto.LicenseApplyDto;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 授权用户服务类.
 */
@Creatable
@Singleton
public class LicenseUserService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseUserService.class);

    @Inject
    private UserService userService;
    @Inject
    private CustomerService customerService;

    /**
     * Not cleared when a read fails, so a failed read returns the previously loaded value, or null
     * if none was ever loaded.
     */
    private LicenseApplyDto offlineUser;

    /**
     * 获取离线授权用户信息
     *
     * @return 离线授权用户信息
     */
    public LicenseApplyDto getOfflineUser() {
        try {
            // 工作空间下登录用户的授权文件路径
            User user = userService.getLoginUser();
            // The path is built from the current login user's name, and any failure here or below,
            // such as a missing file, is caught and logged.
            String path = PathUtils.getWorkspaceDir() + File.separator + user.getUserName() + File.separator + "license";
            File localLicenseFile = new File(path + "/license.lic");

            String result = Files.toString(localLicenseFile, Charsets.UTF_8).replaceAll("\r?\n", "");
            String json = RsaUtils.decrypt(result);
            LicenseApplyDto dto = GsonUtils.fromJsonObject(json, LicenseApplyDto.class);
            offlineUser = dto;
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        return offlineUser;
    }

    /**
     * 是否是离线授权用户
     *
     * @return 已登录时看客户类型是否为离线，未登录时看是否无网络连接
     */
    public boolean isLicenseUser() {
        boolean isLicense;
        // 已有登录用户
        if (userService.isLogin()) {
            // 获取用户的客户信息，是否存在离线场景的客户，只会存在一个离线客户
            List<Customer> customerList = customerService.selectAllWithLoginUser();
            // A logged-in user counts only when there is exactly one customer. Zero customers,
            // several customers or a null list give false.
            if (customerList == null || customerList.size() != 1) {
                return false;
            }

            // 判断客户的类型
            isLicense = customerList.get(0).getType().equals(CustomerType.OFFLIENT);

            return isLicense;
        }

        // 本地签证用户，无网络时
        isLicense = !NetUtils.getNetStatus();

        return isLicense;
    }
}
