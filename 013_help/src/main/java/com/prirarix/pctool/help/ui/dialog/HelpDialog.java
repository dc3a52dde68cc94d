package com.prirarix.pctool.help.ui.dialog;

import com.prirarix.pctool.common.ui.base.BaseDialog;
import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;

import io.jfxcef.web.ChromeWebView;

import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * 帮助说明弹窗：在浏览器视图中显示本bundle的帮助文件，目录id（如help_3_1_2）是帮助文件中章节的锚点
 */
public class HelpDialog extends BaseDialog {

    /**
     * 帮助文件
     */
    public static final String HELP_FILE = "platform:/plugin/com.prirarix.pctool.help/web/help.html";

    // 在父类构造中由initUi赋值，不能带初始值
    private ChromeWebView webView;

    public HelpDialog(IEclipseContext context, Stage ownerStage, String catalogId) {
        super(context, ownerStage);
        initWebView(catalogId);
    }

    @Override
    public void initUi(StackPane root) {
        title = "帮助说明";
        webView = WebViewFactory.getWebView();
        root.getChildren().add(webView);
    }

    /**
     * 加载帮助文件并定位到目录id所在章节，目录id为空时显示帮助文件开头
     */
    public void initWebView(String catalogId) {
        webView.getEngine().load(getHelpUrl(catalogId));
    }

    static String getHelpUrl(String catalogId) {
        return StringUtils.isBlank(catalogId) ? HELP_FILE : HELP_FILE + "#" + catalogId;
    }
}
