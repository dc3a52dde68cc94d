package com.prirarix.pctool.home.dto;

import lombok.Data;

/**
 * 系统消息（启动弹窗 type 0、热门活动 type 1）：服务器 sys/news/get 返回的内容
 */
@Data
public class SysNewsDto {

    /**
     * 标题
     */
    private String title;

    /**
     * 点击后打开的地址
     */
    private String url;

    /**
     * 图片地址
     */
    private String bannerUrl;

    /**
     * 适用版本："all" 或包含版本号（如 1.0.0）的列表
     */
    private String versions;

    /**
     * 是否启用
     */
    private boolean enable;
}
