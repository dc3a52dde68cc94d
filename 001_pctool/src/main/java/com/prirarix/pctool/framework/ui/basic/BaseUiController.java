/*
 * Base for controllers that build no FXML: each instance gets the same shared empty Region as its
 * root, then initUiEvents runs.
 */
package com.prirarix.pctool.framework.ui.basic;

import javafx.scene.Parent;
import javafx.scene.layout.Region;

public abstract class BaseUiController extends UiController<BaseUiController.EmptyUiFields> {

    protected BaseUiController() {
        super();
    }

    protected BaseUiController(boolean asyncLoading) {
        super(asyncLoading);
    }

    protected static class EmptyUiFields implements UiFields {
        /**
         * Static, so every EmptyUiFields instance returns this one node.
         */
        private static final Region REGION = new Region();

        @Override
        public Parent initialize() {
            return REGION;
        }
    }

}
