package com.prirarix.pctool.elearning.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.pctool.common.enums.MessagePushType;
import com.prirarix.pctool.elearning.service.ElearningExtensionService;
import com.prirarix.pctool.elearning.service.ElearningMapExtensionService;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;

/**
 * A pushed video message with a link plays the video whose id is in the link (a link without a numeric id is
 * dropped); other push types are left to other extensions.
 */
class ElearningMessageExtensionTest {

    final List<String> calls = new ArrayList<>();

    @Test
    void videoLinkPlaysTheVideoOfItsId() {
        IEclipseContext context = EclipseContextFactory.create();
        context.set(StackPane.class, null);
        context.set(Stage.class, null);
        context.set(ElearningExtensionService.class, new ElearningExtensionService() {
            @Override
            public void playerVideo(String videoId) {
                calls.add("video " + videoId);
            }
        });
        context.set(ElearningMapExtensionService.class, new ElearningMapExtensionService() {
            @Override
            public void gotoMap(StackPane contentPane, String mapName) {
                calls.add("map " + mapName);
            }
        });
        ElearningMessageExtension extension = ContextInjectionFactory.make(ElearningMessageExtension.class, context);

        extension.trigger(null, MessagePushType.VIDEO, "{\"videoUrl\":\"http://learning/play?x=a&id=1234&s=1\"}");
        extension.trigger(null, MessagePushType.VIDEO, "{\"videoUrl\":\"http://learning/play\"}");
        extension.trigger(null, MessagePushType.TEXT, "{\"videoUrl\":\"http://learning/play?id=9\"}");

        assertEquals(List.of("video 1234"), calls);
    }
}
