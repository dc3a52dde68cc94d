/*
 * Handles a home banner click only when the banner type is "2", passing the banner's destination
 * URL value to playerVideo as the video to play; any other type is ignored.
 */
package com.prirarix.pctool.elearning.extension;

import com.prirarix.pctool.elearning.service.ElearningExtensionService;
import com.prirarix.pctool.home.dto.BannerDto;
import com.prirarix.pctool.home.extensionpoint.IBannerAction;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 移动学习轮播图跳转处理类
 */
public class ElearningBannerAction implements IBannerAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(ElearningBannerAction.class);

    @Inject
    private ElearningExtensionService playerVideoService;

    /**
     * 轮播图类型为移动学习，跳转到视频播放界面, 根据视频ID播放视频
     *
     * @param bannerDto 轮播图信息
     */
    @Override
    public void action(BannerDto bannerDto) {
        // 类型判断
        if (!"2".equals(bannerDto.getType())) {
            // The literal is the receiver of equals, so a banner with a null type lands here too
            // instead of throwing.
            return;
        }
        // 类型是学习平台，跳转播放视频
        playerVideoService.playerVideo(bannerDto.getDestinationPageUrl());
    }
}
