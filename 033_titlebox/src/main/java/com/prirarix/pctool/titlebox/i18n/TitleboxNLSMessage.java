package com.prirarix.pctool.titlebox.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

/**
 * titlebox模块国际化配置类（i18n/messages*.properties）
 */
public class TitleboxNLSMessage extends AbstractNlsMessage {

    public static String titlebox_my_certificate;
    public static String titlebox_view_certificate_detail;
    public static String titlebox_bind_new_certificate;
    public static String titlebox_open_page;
    public static String titlebox_sign_in_get_points;
    public static String titlebox_offline_login_model;
    public static String titlebox_select_avator;
    public static String titlebox_image;
    public static String titlebox_upload_avator_failed;
    public static String titlebox_my_favority;
    public static String titlebox_point_level_rule;
    public static String titlebox_point_center;
    public static String titlebox_point_rank;
    public static String titlebox_point_rule;
    public static String titlebox_point_history;
    public static String titlebox_edit_point_tel;
    public static String titlebox_bind_point_tel;
    public static String titlebox_toolkit;

}
