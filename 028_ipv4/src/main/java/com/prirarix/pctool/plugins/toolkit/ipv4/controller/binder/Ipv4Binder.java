/*
 * Exposes methods that the page script can call. stat forwards a shortened usage statistic to
 * StatisticsService. downloadSubnetData asks the user where to save an xlsx file and hands the
 * chosen file, address and prefix to Ipv4Service, which does the writing.
 */
package com.prirarix.pctool.plugins.toolkit.ipv4.controller.binder;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.plugins.toolkit.ipv4.i18n.Ipv4NLSMessage;
import com.prirarix.pctool.plugins.toolkit.ipv4.service.Ipv4Service;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class Ipv4Binder extends DefaultCefWindowBinder<CefDialog> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Ipv4Binder.class);

    @Inject
    private Ipv4Service ipv4Service;

    @Inject
    private StatisticsService statisticsService;

    @CefMethod
    public void stat(@CefParam("statName") String statName, @CefParam("data") String data) {
        // Keeps at most the first 255 characters of data; shorter strings pass through unchanged.
        data = CharSequenceUtil.sub(data, 0, 255);
        this.statisticsService.func("pctool/com.prirarix.pctool.ipv4", data, statName);
    }

    /**
     * 下载子网表格
     */
    @CefMethod
    public String downloadSubnetData(@CefParam.BrowserId long browserId, @CefParam("ipv4Val") String ipv4Val,
                                     @CefParam("subnetPrefix") String subnetPrefix) {
        // The window behind the calling browser becomes the owner of the save dialog.
        final CefWindow cefWindow = CefWindow.getByBrowserId(browserId);
        // Limits the save dialog to *.xlsx files. The suggested file name fills the localized
        // record template with a digits-only date-time stamp of the current moment.
        Map<String, List<String>> typeMap = FileDialogUtils.getFileTypeMap(new String[]{"*.xlsx"}, "XLSX");
        // 打开 文件保存窗口
        String fileName =
                CharSequenceUtil.format(Ipv4NLSMessage.ipv4_ipv4_subnet_calculation_record, DateUtil.format(new Date(), DatePattern.PURE_DATETIME_FORMAT));
        File file =
                FileDialogUtils.openSaveDialog(fileName, Ipv4NLSMessage.ipv4_select_download_path, typeMap, cefWindow);
        // A null file means the user cancelled the dialog. The page then gets the localized cancel
        // message and no file is written.
        if (file == null) {
            return Ipv4NLSMessage.ipv4_cancel_download;
        }
        // Whatever string the service returns goes straight back to the page.
        return ipv4Service.downloadSubnetData(file, ipv4Val, subnetPrefix);
    }

}
