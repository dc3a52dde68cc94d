/*
 * Contract that banner-action plug-ins implement to act on a given banner, plus three string type
 * codes.
 */
package com.prirarix.pctool.home.extensionpoint;

import com.prirarix.pctool.home.dto.BannerDto;

/**
 * 
 * @descripiton banner拓展点行为接口
 *
 */
public interface IBannerAction {

    String NORMAL_TYPE = "1";

    String ELEARNING_TYPE = "2";

    String ELEARNING_MAP_TYPE = "3";


    /**
     * 执行action
     */
    void action(BannerDto bannerDto);
}
