/*
 * Public static string fields hold the login module's localized texts. Dialog titles, error
 * messages, tips and log text in the login services read these fields directly, and no field is
 * assigned in this class.
 */
package com.prirarix.pctool.login.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

/**
 * 国际化 <br>
 * 
 *
 */
public class LoginNLSMessage extends AbstractNlsMessage {

    public static String login_impl_class_not_found;

    public static String login_get_service_class_name_exception;

    public static String login_user_experience_improvement_plan;

    public static String login_user_protocol;

    public static String login_uso_title;

    public static String login_title;

    public static String login_esn_get_failed;

    public static String login_license_error;
    public static String login_license_not_exist;
    public static String login_id_not_empty;
    public static String login_user_not_login;
    public static String login_tips;
    public static String login_no_login_tips;
    public static String login_exit;
    public static String login_confirm;
}
