package com.prirarix.pctool.titlebox.dto;

import java.util.List;

import lombok.Data;

/**
 * 我的收藏的一页（云端 /selectUserFavorite 的 data）：总数及本页收藏
 */
@Data
public class UserFavoriteListDto {
    private int total;
    private List<Favorite> rows;

    /**
     * 一条收藏
     */
    @Data
    public static class Favorite {
        private String id;
        private String favTitle;
        private String favUrl;
        private String createTime;
    }
}
