/*
 * Opens a saved favorite inside the product-materials page. It fires a click on the bottom-menu
 * node, gets the page from the injection context and brings the main window forward, then previews
 * the item on a background thread. A URL ending in .pdf is previewed by the numeric id taken from
 * its path, and any other URL is previewed as HTML.
 */
package com.prirarix.pctool.knowl.extension;

import com.prirarix.pctool.basic.dto.UserFavoriteDto;
import com.prirarix.pctool.basic.extensionpoint.FavoriteExtension;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.knowl.ui.page.KnowledgeMainPage;
import com.prirarix.pctool.knowl.util.KnowledgeUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;

public class KnowlFavoriteExtension extends FavoriteExtension {

    /**
     * find() takes the first slash-digits-.pdf run; for "/docs/12345.pdf", group 1 is "12345".
     */
    private static Pattern PDF_PATTERN = Pattern.compile("\\/(\\d+)\\.pdf");


    @Override
    public void trigger(StackPane parentPane, UserFavoriteDto userFavoriteDto) {

        VBox bottomVbox = (VBox)primaryStage.getScene().lookup("#knowlBottomMenu");

        // A synthetic single primary-button click lets the node's click handlers run as they would
        // for a user click.
        Event.fireEvent(bottomVbox, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0.0, 0.0, 0.0, 0.0,
                MouseButton.PRIMARY, 1, true, true, true, true,true,
                true, true, true, true, true, null));

        //获取产品资料页面
        KnowledgeMainPage page = (KnowledgeMainPage) ContextInjectionFactory.make(KnowledgeMainPage.class, context);

        //激活主窗口，先设置窗口置顶再取消
        primaryStage.setAlwaysOnTop(true);
        // Setting and then clearing always-on-top raises the window without leaving it pinned
        // above other windows.
        primaryStage.setAlwaysOnTop(false);

        //启动一个线程去获取数据和渲染页面
        ThreadUtils.run(()->{
            KnowledgeUtils knowledgeUtils = page.getKnowledgeUtils();

            if (userFavoriteDto.getFavUrl().endsWith(".pdf")){
                //提取id，打开文档预览
                Matcher matcher = PDF_PATTERN.matcher(userFavoriteDto.getFavUrl());
                // A .pdf URL without a slash-digits segment, such as "/doc/a.pdf", opens no
                // preview.
                if (matcher.find()){
                    String pdfId = matcher.group(1);
                    knowledgeUtils.previewPdfFile(userFavoriteDto.getFavTitle(), pdfId);
                }
            }else {
                knowledgeUtils.previewHtmlFile(userFavoriteDto.getFavTitle(), userFavoriteDto.getFavUrl());
            }
        });
    }
}
