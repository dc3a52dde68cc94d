/*
 * Defines the home entry of the bottom menu, which is at position 0 and selected at start. After
 * the home page loads, the entry caches the page and records a page view. It also fills the page's
 * count labels with numbers taken from the right-box extensions' texts. The extension list is read
 * on a worker thread, and the labels are then updated on the JavaFX thread.
 */
package com.prirarix.pctool.home.extension;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.home.extensionpoint.HomeRightBoxService;
import com.prirarix.pctool.home.extensionpoint.IHomeRightBox;
import com.prirarix.pctool.home.ui.page.HomeMainPage;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractBottomMenuExtension;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

public class HomeBottomMenu extends AbstractBottomMenuExtension {

    @Inject
    private HomeRightBoxService rightBoxService;

    /**
     * Group 2 is the first number or "N/A" in the text: for "Found 12 of 34", group 1 is "Found ",
     * group 2 is "12" and group 3 is " of 34".
     */
    private static final Pattern RIGHT_MSG_PATTERN = Pattern.compile("(.*?)((?:\\d+)|(?:N/A))(.*)");

    public static final String NAME = "首页";

    @Inject
    private StatService statService;

    public HomeBottomMenu() {
        super(NAME, "platform:/plugin/com.prirarix.pctool.home/image/menu-home.png", 0, HomeMainPage.class);
        super.setSelect(true);
    }

    public void afterLoading() {
        // Deferred with runLater so the refresh runs on the JavaFX thread after the current
        // loading step ends.
        Platform.runLater(() -> this.refreshRightLabelValue(this.page));
        FxmlLoaderUtils.getCacheMap()
                .put("platform:/plugin/com.prirarix.pctool.home/fxml/home-main"
                        + ".fxml", this.page);
        String id = "pctool/com.prirarix.pctool.ui.workbench/bottom-menu/home-page";
        statService.pv(id, "用户点击了首页");
    }

    private void refreshRightLabelValue(StackPane stackPane) {
        ThreadUtils.run(() -> {
            List<IHomeRightBox> extensionList = rightBoxService.getExtensionList();

            Platform.runLater(() -> {
                Set<Node> oldNodes = stackPane.lookupAll(".splitLine > .count");

                // If the page has no count labels yet, nothing is updated.
                if (oldNodes.size() == 0) {
                    return;
                }

                Iterator<Node> iterator = oldNodes.iterator();

                // Labels pair with extensions by iteration order, so the page needs at least as
                // many count labels as there are extensions.
                for (IHomeRightBox extension : extensionList) {
                    Label label = (Label)iterator.next();
                    Matcher matcher = RIGHT_MSG_PATTERN.matcher(extension.getText());
                    // A text with no digits and no "N/A" fails to match, and that label keeps its
                    // old text.
                    if (matcher.find()) {
                        String num = matcher.group(2);
                        label.setText(num);
                    }
                }
            });
        });
    }

}
