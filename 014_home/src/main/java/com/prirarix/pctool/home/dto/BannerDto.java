package com.prirarix.pctool.home.dto;

import lombok.Data;

/**
 * 首页轮播图：服务器 banner/list 返回的一项（图片文件名、点击类型及目标地址）
 */
@Data
public class BannerDto {

    /**
     * banner id
     */
    private String id;

    /**
     * 图片文件名，下载地址为 banner/download/{imgUrl}
     */
    private String imgUrl;

    /**
     * 点击类型，见 IBannerAction：1 外部链接，2 移动学习视频，3 学习地图
     */
    private String type;

    /**
     * 点击后的目标（链接、视频id或地图id）
     */
    private String destinationPageUrl;
}
