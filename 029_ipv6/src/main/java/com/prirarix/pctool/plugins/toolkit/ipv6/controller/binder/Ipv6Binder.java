/*
 * Exposes three CefMethod calls to the IPv6 web page. Two record usage statistics under one fixed
 * function key. The third asks the user for an .xlsx save path and hands the chosen file and the
 * page's inputs to Ipv6Service, which writes the subnet report. The statistic name switches
 * between calculation and division depending on whether a subnet prefix was sent.
 */
package com.prirarix.pctool.plugins.toolkit.ipv6.controller.binder;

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
import com.prirarix.pctool.plugins.toolkit.ipv6.i18n.Ipv6NLSMessage;
import com.prirarix.pctool.plugins.toolkit.ipv6.service.Ipv6Service;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Ipv6Binder.
 */
@Creatable
public class Ipv6Binder extends DefaultCefWindowBinder<CefDialog> {

  /**
   * Writes the report file chosen in downSubnetData and supplies its result text.
   */
  @Inject
  private Ipv6Service ipv6Service;
  /**
   * Receives each usage record from stat and aggregationStat, always under the same function key.
   */
  @Inject
  private StatisticsService statisticsService;

  /**
   * 统计子网划分和计算.
   *
   * @param ipv6Val      ipv6值
   * @param subnetPrefix 子网数前缀值
   */
  @CefMethod
  public void stat(@CefParam("ipv6Val") String ipv6Val,
                   @CefParam("subnetPrefix") String subnetPrefix) {
    // Without a prefix the record holds only the address and counts as a subnet calculation; a
    // non-blank prefix, e.g. ipv6Val "2001:db8::/32" and prefix "48", gives data "2001:db8::/32 -
    // 48" and counts as a subnet division.
    String data = ipv6Val;
    String statName = Ipv6NLSMessage.ipv6_subnet_calculator_subnet_calculation;
    if (CharSequenceUtil.isNotBlank(subnetPrefix)) {
      data += " - " + subnetPrefix;
      statName = Ipv6NLSMessage.ipv6_subnet_calculator_subnet_division;
    }
    statisticsService.func("pctool/com.prirarix.pctool.ipv6", data, statName);
  }

  /**
   * 地址扩展压缩的转换聚合统计.
   *
   * @param statName 统计名
   * @param data     统计数据，截取至前255个字符
   */
  @CefMethod
  public void aggregationStat(@CefParam("statName") String statName,
                              @CefParam("data") String data) {
    // Clips data to its first 255 characters; hutool clamps the end index to the length, so
    // shorter input passes unchanged.
    data = CharSequenceUtil.sub(data, 0, 255);
    statisticsService.func("pctool/com.prirarix.pctool.ipv6", data, statName);
  }

  /**
   * 下载报表.
   *
   * @param browserId    浏览器ID
   * @param ipv6Val      ipv6值
   * @param subnetPrefix 子网数前缀值
   * @return 下载结果
   */
  @CefMethod
  public String downSubnetData(@CefParam.BrowserId long browserId,
                               @CefParam("ipv6Val") String ipv6Val,
                               @CefParam("subnetPrefix") String subnetPrefix) {
    // Finds the window that made the call so the save dialog opens attached to it.
    CefWindow cefWindow = CefWindow.getByBrowserId(browserId);

    Map<String, List<String>> typeMap =
        FileDialogUtils.getFileTypeMap(new String[]{"*.xlsx"}, "XLSX");
    // The suggested file name fills the localized template with the current time as
    // yyyyMMddHHmmss.
    String filename = CharSequenceUtil.format(Ipv6NLSMessage.ipv6_subnet_calculation_record,
        DateUtil.format(new Date(), DatePattern.PURE_DATETIME_FORMAT));
    File file = FileDialogUtils.openSaveDialog(filename,
        Ipv6NLSMessage.ipv6_select_download_path, typeMap, cefWindow);
    // A null file means the user dismissed the dialog, so the localized cancel text is returned
    // and no report is written.
    if (file == null) {
      return Ipv6NLSMessage.ipv6_cancel_download;
    }

    // The service's returned string goes back to the page as the download result.
    return ipv6Service.downSubnetData(file, ipv6Val, subnetPrefix);
  }

}
