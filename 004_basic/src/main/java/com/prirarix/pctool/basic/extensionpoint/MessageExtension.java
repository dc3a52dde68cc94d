/*
 * Base for message-push contributions: trigger receives a push type and JSON payload, and does
 * nothing unless a subclass overrides it.
 */
package com.prirarix.pctool.basic.extensionpoint;

import com.prirarix.pctool.common.enums.MessagePushType;

import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * 消息推送扩展点
 */
public class MessageExtension {

    @Inject
    protected StackPane contentPane;

    @Inject
    protected IEclipseContext context;

    @Inject
    protected Stage primaryStage;

    public void trigger(StackPane parentPane, MessagePushType pushType, String json) {

    }
}
