/*
 * Registers the product-materials entry in the workbench bottom menu. Once its page has loaded, it
 * stores that page in the FXML loader cache and records a page view with the statistics service.
 */
package com.prirarix.pctool.knowl.extension;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.knowl.ui.page.KnowledgeMainPage;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractBottomMenuExtension;

import javax.inject.Inject;

/**
 * 工作台的应用入口抽象类继承类
 *
 * @Description: 电子资料的应用入口
 */
public class KnowlBottomMenu extends AbstractBottomMenuExtension {

    public static final String NAME = "产品资料";

    @Inject
    private StatService statService;

    public KnowlBottomMenu() {
        // The arguments are the display name, the menu icon's plugin path, the value 4 and the
        // page class the workbench builds for this entry.
        super(NAME, "platform:/plugin/com.prirarix.pctool.knowledge/image/menu-knowledge.png",
                4, KnowledgeMainPage.class);
    }

    /**
     * 按fxml路径缓存页面
     */
    @Override
    public void afterLoading() {
        // page is inherited from the base class, and it is put into the loader's cache map under
        // its FXML path.
        FxmlLoaderUtils.getCacheMap().put("platform:/plugin/com.prirarix.pctool.knowledge/fxml/knowledge-main.fxml", page);

        //增加统计
        String id = "pctool/com.prirarix.pctool.ui.workbench/bottom-menu/knowledge-page";
        // A page view is recorded every time afterLoading runs.
        statService.pv(id,"用户点击了产品资料");
    }

}
