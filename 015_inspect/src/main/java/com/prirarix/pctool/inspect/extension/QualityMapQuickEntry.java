/*
 * Home quick entry with a fixed icon, name, order 3 and an always-true validate. On open it loads
 * the quality-inspect-map FXML through its own FXMLLoader, shows the result in the given
 * container, then records a page view. Any exception from loading, showing or recording is caught
 * and logged rather than passed to the caller.
 */
package com.prirarix.pctool.inspect.extension;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.home.extensionpoint.IHomeQuickEntry;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualityMapQuickEntry implements IHomeQuickEntry {
    private static final Logger LOGGER = LoggerFactory.getLogger(QualityMapQuickEntry.class);

    @Inject
    private StatService statService;
    @Inject
	@LocalInstance
	private FXMLLoader loader;

    @Override
    public String getIcon() {
        return "platform:/plugin/com.prirarix.pctool.inspect/image/quality-map.png";
    }

    @Override
    public String getName() {
        return "实施质量检查地图";
    }

    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void open(StackPane containerPane, IEclipseContext context) {
        try {
            StackPane stackPane = FxmlLoaderUtils.load(loader, "platform:/plugin/com.prirarix.pctool.inspect/fxml/task/quality-inspect-map.fxml");
            // The statistic call comes after show, so if load or show throws, no page view is
            // counted.
            FxmlLoaderUtils.show(containerPane, stackPane);
            String id = "pctool/com.prirarix.pctool.home/quick-entry/quality-map";
            statService.pv(id, "用户从首页打开了实施质量检查地图");
		} catch (Exception e) {
			LOGGER.error("打开质检表失败：", e);
		}
    }

}
