/*
 * Adds a medical inspection entry to the inspect extension point. getIcon and getText supply the
 * menu icon path and label. action loads the main FXML view through the injected loader, places it
 * on top of the given pane and records a page-view statistic through StatService.
 */
package com.prirarix.pctool.toolkit.medical.extension;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.inspect.extensionpoint.AbstractInspectExt;

import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;

/**
 * 检测扩展点
 */

public class MedicalInspectExt extends AbstractInspectExt {

    @Inject
    private StatService statService;

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    public static final String BOTTOM_MENU_NAME = "医疗零漫游巡检";
    private String mFileName;
    private FileChannel mFileChannel;
    private MappedByteBuffer mMappedByteBuffer;

    public String getIcon() {
        return "platform:/plugin/com.prirarix.pctool.toolkit.medical/image/medical.png";
    }

    public String getText() {
        return BOTTOM_MENU_NAME;
    }

    /**
     * Each call loads and adds another copy of the view. toFront makes it cover whatever the
     * content pane already shows.
     */
    public void action(StackPane contentPane) {
        StackPane stackPane = FxmlLoaderUtils.load(loader,
                "platform:/plugin/com.prirarix.pctool.toolkit.medical/fxml/medical-main.fxml");
        contentPane.getChildren().add(stackPane);
        stackPane.toFront();

        // This id and the message are passed to StatService.pv as a single page view.
        String id = "pctool/com.prirarix.pctool.inspect/quality-map";
        statService.pv(id, "用户在健康巡检页面点击了医疗零漫游");
    }

    private byte[] fillByte(byte[] bytes) {
        byte[] bytestemp = new byte[2048];
        if (bytes.length < 2048) {
            for (int i = 0; i < 2048; i++) {
                if (bytes.length > i) {
                    bytestemp[i] = bytes[i];
                } else {
                    bytestemp[i] = 0x20;
                }
            }
            return bytestemp;
        } else {
            return bytestemp;
        }
    }

}
