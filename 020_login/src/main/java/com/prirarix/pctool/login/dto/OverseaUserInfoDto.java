package com.prirarix.pctool.login.dto;

import lombok.Data;

/**
 * Answer of the overseas login api: code 200 with the user in data, otherwise desc tells why.
 */
@Data
public class OverseaUserInfoDto {

    private Integer code;

    private String desc;

    private UserInfo data;

    @Data
    public static class UserInfo {

        private String username;

        private String realName;

        private String email;

        private String avatar;

        private String phone;

        /** 2 = original engineer, other values partner */
        private Long userCategory;
    }
}
