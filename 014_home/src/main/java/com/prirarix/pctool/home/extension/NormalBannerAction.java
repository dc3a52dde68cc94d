package com.prirarix.pctool.home.extension;

import com.prirarix.pctool.common.dao.CommonUserDao;
import com.prirarix.pctool.common.domain.CommonUser;
import com.prirarix.pctool.common.util.lang.StringUtilsExt;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.home.dto.BannerDto;
import com.prirarix.pctool.home.extensionpoint.IBannerAction;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NormalBannerAction implements IBannerAction {

    private Logger LOGGER = LoggerFactory.getLogger(NormalBannerAction.class);
    @Inject
    private CommonUserDao userDao;
    @Override
    public void action(BannerDto bannerDto) {
        String bannerType = bannerDto.getType();
        // Banners of any other type do nothing.
        if ("1".equals(bannerType)) {
            openExternalUrl(bannerDto.getDestinationPageUrl());
        }
    }

    private void openExternalUrl(String url) {
        if (StringUtilsExt.isBlank(url)) {
            return;
        }
        if (StringUtilsExt.isNotBlank(url) && !(url.startsWith("http://") || url.startsWith("https://"))) {
            url = new StringBuilder("http://").append(url).toString();
        }
        List<CommonUser> listUser = userDao.getLoginUser();
        // Only the first logged-in user is used; with none, the URL opens without parameters.
        if (listUser.size() > 0) {
            CommonUser user =  listUser.get(0);
            String params = new StringBuilder("token=").append(user.getToken())
                    .append("&userId=").append(user.getUserId())
                    .append("&userName=").append(encode(user.getUserName()))
                    .append("&userType=").append(user.getUserType().getValue()).toString();
            if (url.contains("?")) {
                url = new StringBuilder(url).append("&").append(params).toString();
            } else {
                url = new StringBuilder(url).append("?").append(params).toString();
            }
        }
        try {
            // new URI rejects characters that are illegal in a URI, such as spaces; that failure
            // is caught and logged with the full URL.
            DesktopUtils.browse(new URI(url));
        } catch (Exception e) {
            LOGGER.error(new StringBuilder("打开目标页面失败：").append(url).toString(), e);
        }
    }

    private static String encode(String value) {
        try {
            // String.valueOf makes a null name encode as "null" instead of failing.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the Java platform, so this exception is not expected
            // here.
            throw new IllegalStateException(e);
        }
    }

}
