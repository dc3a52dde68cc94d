/*
 * Holds the localized text of the p2 update feature as public static String fields, one per
 * message, which stay null until they are filled. P2Activator fills them when the bundle starts by
 * passing this class to initializeMessages. Other classes, such as the tray entry and the JS
 * handler, then read the fields directly. Some texts carry {0} and {1} placeholders that callers
 * must format with arguments; the others are used as they are.
 */
package com.prirarix.pctool.p2.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

/**
 * The fields are public, static and non-final, which lets initializeMessages assign them after
 * class loading; reading one before the activator has run gives null. The names fall into groups:
 * p2_enum_* texts name the sources of a check (launcher, manual, timed) and the update statuses.
 * p2_update_ui_* texts are the titles, messages and buttons of the update dialogs. p2_task_* texts
 * report the outcomes of an update task, such as download retries, cancellation and failures.
 * p2_utils_* texts report errors while preparing provisioning, such as a missing agent, profile
 * registry or repository, or a failed XML parse.
 */
public class P2NLSMessage extends AbstractNlsMessage {

    /**
     * 获取最新版本失败
     */
    public static String p2_error_get_latest_version;

    /**
     * 自动启动检测
     */
    public static String p2_enum_source_launcher;

    /**
     * 手动检测
     */
    public static String p2_enum_source_manual_check;

    /**
     * 定时检测
     */
    public static String p2_enum_source_auto_check;

    /**
     * 未安装更新
     */
    public static String p2_enum_status_none;

    /**
     * 更新成功
     */
    public static String p2_enum_status_success;

    /**
     * 更新失败
     */
    public static String p2_enum_status_fail;

    /**
     * 正在更新
     */
    public static String p2_enum_status_updating;

    /**
     * 更新助手
     */
    public static String p2_extension_label;

    /**
     * 修复已知问题
     */
    public static String p2_update_fix_known_issue;

    /**
     * 优化用户体验
     */
    public static String p2_update_optimize;

    /**
     * 无版本信息
     */
    public static String p2_update_no_version_info;

    /**
     * 您的客户端已是最新版本
     */
    public static String p2_update_ui_latest_version;

    /**
     * 您的客户端已是最新版本，当前版本为{0}
     */
    public static String p2_update_ui_latest_version_with_num;

    /**
     * 发现新版本
     */
    public static String p2_update_ui_update_title;

    /**
     * 您已更新成功，请在下列日志中查看具体的内容
     */
    public static String p2_update_ui_update_success;

    /**
     * 稍后提醒
     */
    public static String p2_update_ui_btn_later;

    /**
     * 立即更新
     */
    public static String p2_update_ui_btn_now;

    /**
     * 取消更新
     */
    public static String p2_update_ui_btn_cancel;

    /**
     * 升级
     */
    public static String p2_update_ui_btn_update;

    /**
     * 立即重启
     */
    public static String p2_update_ui_btn_restart;

    /**
     * 版本升级
     */
    public static String p2_update_ui_progress_title;

    /**
     * 更新程序版本{0}下载完成，更新好后点击右上角的“立即重启”
     */
    public static String p2_update_ui_success_msg;

    /**
     * 解析包信息版本服务器返回的GetUpdateDataDto到JAXBElement过程出现异常,错误详情为:{0}
     */
    public static String p2_gupdto_error_jaxb;

    /**
     * 发现新版本 !
     */
    public static String p2_module_gup_name;

    /**
     * 获取版本信息失败
     */
    public static String p2_update_get_version_failed;

    /**
     * 当前已是最新版本。
     */
    public static String p2_update_no_new_version;

    /**
     * 未找到更新包，请查看更新地址是否正确。
     */
    public static String p2_task_no_update_package;

    /**
     * 更新失败，请查看错误日志。
     */
    public static String p2_task_update_fail;

    /**
     * {0} {1} 有新版本，正在更新，请稍候。
     */
    public static String p2_task_update_in_progress;

    /**
     * 取消更新任务成功。
     */
    public static String p2_task_update_cancel_success;

    /**
     * {0}尝试更新时发生异常。
     */
    public static String p2_task_update_error;

    /**
     * 下载{0}失败，将进行重试。
     */
    public static String p2_task_download_retry;

    /**
     * IDE更新错误。
     */
    public static String p2_task_ide_update_error;

    /**
     * Ide检查更新失败
     */
    public static String p2_task_check_update_fail;

    /**
     * 更新{0}失败，请检查网络是否畅通。
     */
    public static String p2_task_update_fail_download;

    /**
     * 更新包列表为空，忽略。
     */
    public static String p2_task_update_nothing;

    /**
     * 获取IProvisioningAgent失败 ,无法进行自更新
     */
    public static String p2_utils_agent_empty;

    /**
     * 获取IProfileRegistry信息失败 ,无法进行自更新
     */
    public static String p2_utils_profile_registry_error;

    /**
     * 生成自更新策略失败 ,无法进行自更新
     */
    public static String p2_utils_self_profile_error;
    
    /**
	 * 创建p2入口的URL失败
	 */
    public static String p2_utils_parse_p2_url_error;

	/**
	 * 装载p2更新包仓库错误
	 */
    public static String p2_utils_load_p2_repo_error;

    /**
	 * 在仓库中未找到项目 {0}
     */
    public static String p2_utils_no_iu_found;
    
    /**
     * APP版本升级解析错误
     */
    public static String p2_utils_convert_xml_error;
    
    /**
     *  APP版本升级XML解析错误
     */
    public static String p2_utils_parse_xml_error;
}
