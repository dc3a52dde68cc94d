/*
 * Handles the ACL tool. When the toolkit selects it by id, it opens a single 900x700 web dialog
 * bound to this handler. That page calls the two CEF methods, which pass their string parameters
 * straight to static AclConentService methods and return the resulting text.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.AclConentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * acl工具采集处理器
 *
 */
public class AclContentHandle extends DefaultCefWindowBinder<CefDialog> implements ToolkitHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(AclContentHandle.class);

    @Override
    public boolean useful(String toolId) {
        // Matches only this exact id, and because the comparison starts from the literal, a null
        // id gives false.
        return "acl_toolkit_collection_java_version".equals(toolId);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        CefDialog dialog = getCurrentWindow();
        // A dialog already bound here means the tool is open, so a repeat launch returns without
        // opening a second window.
        if (dialog != null) { return; }

        // Registers this handler as the target of the page's CEF calls, so the page can reach
        // aclFlowCount and aclContent.
        dialog = CefDialogUtils.openDialog(null, false, Rect.of(900, 700),
                "ACL工具集",
                "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/acl_content/index.vue", this, CefDialogUtils.PARAM_WIN_MIN_CLOSE_BTN);
        // Storing the dialog is what lets the guard above stop later launches.
        setCurrentWindow(dialog);
    }

    /**
     * 根据协议类型,源地址,目的地址;起始端口/终端端口及速率关系进行下发防火墙规则
     *
     * @param agreement 协议类型
     * @param sourceAddress 源地址
     * @param aimAddress 目的地址
     * @param input 下发输入流量限速进行控制
     * @param output 下发输出流量限速进行控制
     * @return 返回错误信息
     */
    @CefMethod
    public String aclFlowCount(@CefParam("agreement") String agreement, @CefParam("sourceAddress") String sourceAddress, @CefParam("aimAddress") String aimAddress, @CefParam("input") String input, @CefParam("output") String output) {
        // All five values reach this method as strings from the page, with no checks here, and the
        // service's returned string goes back to the page unchanged.
        return AclConentService.aciOut(agreement, sourceAddress, aimAddress, input, output);
    }

    /**
     * 根据收集到的协议,源地址端口/终端端口及地址进行日志格式化
     *
     * @param text 输入日志
     * @param xieyi 协议类型
     * @param sourceIp 源地址
     * @param sourcePort 源端口
     * @param desIp 目的地址
     * @param desPort 目的端口
     * @return 返回格式化结果
     */
    @CefMethod
    public String aclContent(@CefParam("text") String text, @CefParam("xieyi") String xieyi, @CefParam("sourceIp") String sourceIp, @CefParam("sourcePort") String sourcePort, @CefParam("desIp") String desIp, @CefParam("desPort") String desPort) {
        // Returns whatever text the service builds from the raw log and the protocol, address and
        // port filters, without checking any of them here.
        return AclConentService.pattern(text, xieyi, sourceIp, sourcePort, desIp, desPort);
    }
}
