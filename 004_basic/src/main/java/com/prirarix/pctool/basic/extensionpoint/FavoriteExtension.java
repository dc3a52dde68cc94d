/*
 * Base for favorite-trigger contributions: the container injects pane, context and stage, and
 * subclasses override the no-op trigger.
 */
package com.prirarix.pctool.basic.extensionpoint;

import com.prirarix.pctool.basic.dto.UserFavoriteDto;

import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class FavoriteExtension {

    @Inject
    protected StackPane contentPane;

    @Inject
    protected IEclipseContext context;

    @Inject
    protected Stage primaryStage;

    public void trigger(StackPane parentPane, UserFavoriteDto userFavoriteDto) {
    }

}
