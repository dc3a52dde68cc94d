/*
 * Handles a home banner click only when the banner type is "3", passing the injected content pane
 * and the banner's destination URL value to gotoMap; other types, including a null type, are
 * ignored.
 */
package com.prirarix.pctool.elearning.extension;

import com.prirarix.pctool.elearning.service.ElearningMapExtensionService;
import com.prirarix.pctool.home.dto.BannerDto;
import com.prirarix.pctool.home.extensionpoint.IBannerAction;

import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 学习地图轮播图跳转处理类
 */
public class ElearningMapBannerAction implements IBannerAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(ElearningMapBannerAction.class);

    @Inject
    private ElearningMapExtensionService elearningMapExtensionService;
    /**
     * Used as the container argument to gotoMap, the same role parentPane plays in
     * ElearningMessageExtension.
     */
    @Inject
    private StackPane contentPane;

    /**
     * 轮播图类型为学习地图，跳转到学习地图界面
     *
     * @param bannerDto 轮播图信息
     */
    @Override
    public void action(BannerDto bannerDto) {
        // 类型判断
        if (!"3".equals(bannerDto.getType())) {
            // Returning here leaves non-map banners untouched; gotoMap is reached only for type
            // "3".
            return;
        }
        // 类型是学习地图，跳转到地图
        elearningMapExtensionService.gotoMap(contentPane, bannerDto.getDestinationPageUrl());
    }
}
