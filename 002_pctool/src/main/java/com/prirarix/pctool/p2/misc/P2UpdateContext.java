/*
 * Holds the state of a plugin update in static fields shared across the update classes: status,
 * retry count, progress counters, change logs, update addresses, dialogs and the latest version.
 * There is no instance, and any thread can read or replace these fields. reset returns most of
 * them to their starting values before a new check.
 */
package com.prirarix.pctool.p2.misc;

import com.google.common.util.concurrent.AtomicDouble;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefProgressDialog;
import com.prirarix.pctool.p2.entity.ModuleChangeLog;
import com.prirarix.pctool.p2.entity.enums.P2UpdateStatusEnum;
import com.prirarix.pctool.p2.pojo.bo.P2UpdateUrl;
import com.prirarix.pctool.p2.task.BaseUpdateTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.Version;

/**
 * 用于存储P2升级时候的上下文信息
 *
 */
public class P2UpdateContext {

    private P2UpdateContext() {
    }

    /**
     * 升级状态
     */
    public static P2UpdateStatusEnum updateStatus = P2UpdateStatusEnum.NONE;

    /**
     * 失败后重试次数
     */
    public static AtomicInteger tryCount = new AtomicInteger(1);

    /**
     * 最大重试次数
     */
    public static final int MAX_TRY_COUNT = 4;

    /**
     * agent 下载进度
     */
    public static AtomicDouble updateCount = new AtomicDouble(0);

    /**
     * agent 插件总数进度
     */
    public static AtomicInteger updateTotalWork = new AtomicInteger(0);

    /**
     * 下载插件变化日志
     */
    public static List<ModuleChangeLog> changeLogs = new ArrayList<>();

    /**
     * 插件升级地址
     */
    public static List<P2UpdateUrl> p2UpdateUrl = null;

    /**
     * 升级进度界面
     */
    public static CefProgressDialog<Double> updateProgressDialog = null;

    /**
     * 标志是否是强制升级
     */
    public static boolean isForceUpdate = false;

    /**
     * 之前的升级任务
     */
    public static BaseUpdateTask preUpdateTask = null;

    /**
     * 标志是否是手动检查更新
     */
    public static boolean isManualCheck = false;

    /**
     * 是否已将升级进度界面以模态方式显示
     */
    public static boolean isUpdateNow = false;

    /**
     * 最新版本
     */
    public static Version latestVersion;

    /**
     * Dialog for update tips; reset sets it back to null.
     */
    public static CefDialog updateTipsDialog = null;

    /**
     * reset does not change updateProgressDialog, isUpdateNow or latestVersion. The counters are
     * replaced with new objects rather than set to zero, so code that still holds the old objects
     * keeps their old values.
     */
    public static void reset() {
        updateStatus = P2UpdateStatusEnum.NONE;
        tryCount = new AtomicInteger(1);
        updateCount = new AtomicDouble(0);
        updateTotalWork = new AtomicInteger(0);
        isManualCheck = false;
        isForceUpdate = false;
        preUpdateTask = null;
        updateTipsDialog = null;
        p2UpdateUrl = null;
        clearChangeLogs();
    }

    /**
     * Assigns a new list instead of clearing the old one, so a list already captured elsewhere,
     * such as by a reminder countdown, keeps its entries.
     */
    public static void clearChangeLogs() {
        changeLogs = new ArrayList<>();
    }

}
