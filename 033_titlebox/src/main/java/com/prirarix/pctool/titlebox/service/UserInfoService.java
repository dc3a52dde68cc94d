package com.prirarix.pctool.titlebox.service;

import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.login.entity.User;
import com.prirarix.pctool.login.service.UserService;

import java.util.Date;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 标题栏用户信息业务类
 */
@Creatable
@Singleton
public class UserInfoService {

    @Inject
    private UserService userService;

    /**
     * 以最近一次离线模式填写的客户（系统设置中的客户名称、联系人、电话）登录：已有该客户的离线用户时用它，
     * 否则新建一个离线用户（id 与 userId 相同）
     *
     * @return 登录后的用户
     */
    public User offlineUserLogin() {
        String company = SystemPreferenceUtils.getAsString(SystemPreferenceUtils.PCTOOL_CUSTOMERNAME, "");
        User user = userService.getOfflineUser(company);
        if (user == null) {
            String person = SystemPreferenceUtils.getAsString(SystemPreferenceUtils.PCTOOL_CUSTOMERCONTACTPERSON, "");
            user = new User();
            String id = UUID.randomUUID().toString().replace("-", "");
            user.setId(id);
            user.setUserId(id);
            user.setUserType(UserType.XIAO_RUI);
            user.setCompany(company);
            user.setUserName(person);
            user.setAccount(person);
            user.setMobilePhone(SystemPreferenceUtils.getAsString(SystemPreferenceUtils.PCTOOL_CUSTOMERCONTACTPHONE, ""));
            user.setCreatedDate(new Date());
        }
        user.setIsLogin("1");
        user.setModifiedDate(new Date());
        return userService.saveOrUpdateUser(user);
    }
}
