package com.prirarix.pctool.basic.service;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户的消息中心
 */
@Creatable
public class UserMessageService {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserMessageService.class);

    @Inject
    private UserService userService;

    @Inject
    private AppHttpClientService httpClientService;

    public UserMessageService(){
    }

    /**
     * 查询 未读消息数量
     * @return
     */
    public int getUnreadCount(){
        if (!this.userService.isLogin()){
            return 0;
        }
        try{
            String apiPath = "/selectUnreadPushMessageCount";
            String data = httpClientService.appPost(apiPath);
            return Integer.valueOf(data);
        }catch (Exception e){
            LOGGER.error("获取未读消息失败", e);
        }
        return 0;
    }

    public boolean hasUnread(){
        if (this.getUnreadCount() > 0) {
            return true;
        }
        return false;

    }
}
