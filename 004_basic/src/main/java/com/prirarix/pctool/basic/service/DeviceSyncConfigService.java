/*
 * Keeps two sync switches, general sync and password sync, in the preference group PREF_SYNC_GROUP
 * through PreferenceUtils, stored as the strings true and false. Defaults are written once after
 * injection, and each getter falls back to true when its key is absent.
 */
package com.prirarix.pctool.basic.service;

import com.prirarix.pctool.framework.util.properties.PreferenceUtils;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 设备同步配置
 *
 */
@Creatable
public class DeviceSyncConfigService {
	
	/** 同步配置集合 */
    public static final String PREF_SYNC_GROUP = "com.prirarix.pctool.basic.sync";

    /** 同步开关 */
    public static final String PREF_SYNC_TOGGLE = "syncToggle";

  //网络设备同步密码开关
    public static final String PREF_SYNC_PASSWORD_TOGGLE = "syncPassword";

    @Inject
    private UserService userService;

    /**
     * 未保存过同步配置时写入默认值：没有任何用户时关闭同步及密码同步，否则都开启
     */
    @PostConstruct
    public void newUserDefaultConfig() {
    	    	 //如果原有软件设置中带有设置内容，则存在，返回
        if (PreferenceUtils.containsKey(PREF_SYNC_GROUP, PREF_SYNC_TOGGLE)) {
            // Only the general sync key is checked. Stored settings are therefore left alone, and
            // both defaults are written together the first time.
            return;
        }
        // When no users are stored yet, both switches start off; with at least one user, both
        // start on.
        if (userService.selectAll().size() == 0) {
        	setSyncToggle(false);
        	setSyncPasswordToggle(false);
        }else{
        	setSyncToggle(true);
        	setSyncPasswordToggle(true);
        }        
    }

    /**
     * 获取同步开关状态
     * @return 默认为 true
     */
    public boolean getSyncToggle() {
        String value = PreferenceUtils.get(PREF_SYNC_GROUP, PREF_SYNC_TOGGLE, "true");
        // Boolean.valueOf yields true only for the string true, in any letter case, so any other
        // stored string reads as off.
        boolean syncToggle = Boolean.valueOf(value);
        return syncToggle;
    }

    /**
     * 设置同步开关
     * @param toggle 设置状态
     */
    public void setSyncToggle(boolean toggle) {
        PreferenceUtils.put(PREF_SYNC_GROUP, PREF_SYNC_TOGGLE, Boolean.toString(toggle));
    }
    
 // 获取网络设备同步密码的开关状态
	public boolean getSyncPasswordToggle() {
		String value = PreferenceUtils.get(PREF_SYNC_GROUP, PREF_SYNC_PASSWORD_TOGGLE, "true");
		boolean syncPassword = Boolean.valueOf(value);
		return syncPassword;
	}

	// 设置网络设备同步密码的状态
	public void setSyncPasswordToggle(boolean toggle) {
		PreferenceUtils.put(PREF_SYNC_GROUP,PREF_SYNC_PASSWORD_TOGGLE, Boolean.toString(toggle));
	}

}
