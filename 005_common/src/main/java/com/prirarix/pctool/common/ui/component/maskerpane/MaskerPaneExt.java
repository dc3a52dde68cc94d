package com.prirarix.pctool.common.ui.component.maskerpane;

import org.controlsfx.control.MaskerPane;

/**
 * The loading mask LoadingUtils lays over a container.
 */
public class MaskerPaneExt extends MaskerPane {

    public MaskerPaneExt() {
        super();
        getStyleClass().add("masker-pane-ext");
    }
}
