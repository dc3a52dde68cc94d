package com.prirarix.pctool.basic.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * 用户收藏（云端收藏列表的一项）：收藏 id、标题、地址、收藏时间
 */
@Getter
@Setter
public class UserFavoriteDto {

    private String id;

    private String favTitle;

    private String favUrl;

    private String createTime;
}
