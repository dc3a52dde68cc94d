/*
 * Adds a home quick entry for the current hot activity. validate fetches the news item and stores
 * it, and getIcon, getName and open read that stored item, so validate must succeed before they
 * are called. When opening, the logged-in user's token, id, name and type are appended to the
 * activity URL. The URL then opens in the desktop browser, and the use is recorded.
 */
package com.prirarix.pctool.home.extension;

import com.prirarix.pctool.common.dao.CommonUserDao;
import com.prirarix.pctool.common.domain.CommonUser;
import com.prirarix.pctool.common.exception.NetworkException;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.home.dto.SysNewsDto;
import com.prirarix.pctool.home.extensionpoint.IHomeQuickEntry;
import com.prirarix.pctool.home.service.SysNewsService;

import java.util.List;
import java.util.Objects;

import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotActivitiesQuickEntry implements IHomeQuickEntry {

    private static final Logger LOGGER = LoggerFactory.getLogger(HotActivitiesQuickEntry.class);
    @Inject
    private StatService statService;

    @Inject
    private SysNewsService sysNewsService;

    /**
     * Left null until validate runs, and replaced on each later validate call.
     */
    private SysNewsDto newsDto;
    
    @Inject
    private CommonUserDao userDao;

    @Override
    public String getIcon() {
        return this.newsDto.getBannerUrl();
    }

    @Override
    public String getName() {
        return this.newsDto.getTitle();
    }

    @Override
    public int getOrder() {
        return 6;
    }

    @Override
    public boolean validate() {
        try {
            // Fetches the news item for argument 1; a null result hides the entry.
            newsDto = sysNewsService.getSysNewsDto(1);
            return Objects.nonNull(newsDto);
        } catch (NetworkException e) {
            return false;
        } catch (PctoolException e) {
            LOGGER.error("获取热门活动失败", e);
            return false;
        }
    }

    @Override
    public void open(StackPane containerPane, IEclipseContext context) {
        String url = this.newsDto.getUrl();
        List<CommonUser> listUser = userDao.getLoginUser();
        // Only the first logged-in user is used; if no user is logged in, the URL opens unchanged.
        if (listUser.size() > 0) {
            CommonUser user =  listUser.get(0);
            String params = new StringBuilder("token=").append(user.getToken())
                    .append("&userId=").append(user.getUserId())
                    .append("&userName=").append(user.getUserName())
                    .append("&userType=").append(user.getUserType().getValue()).toString();
            if (url.contains("?")) {
                url = new StringBuilder(String.valueOf(url)).append("&").append(params).toString();
            } else {
                url = new StringBuilder(String.valueOf(url)).append("?").append(params).toString();
            }
        }
        DesktopUtils.browse(url);
        String id = "pctool/com.prirarix.pctool.home/quick-entry/hot-activities";
        statService.func(id, "用户从首页打开了热门活动入口");
    }
}
