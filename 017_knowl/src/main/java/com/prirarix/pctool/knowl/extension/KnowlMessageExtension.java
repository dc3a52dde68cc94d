/*
 * Handles pushed document messages. Types other than DOC are ignored, non-PDF URLs open in the
 * external browser, and PDF URLs are shown in the product-materials page. For a PDF, it fires a
 * click on the bottom-menu node and raises the main window, then previews on a background thread.
 * The optional docType field chooses the preview: if it is absent, the id is taken from the URL
 * path; if it is "1", the docID field is opened as a document.
 */
package com.prirarix.pctool.knowl.extension;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirarix.pctool.basic.extensionpoint.MessageExtension;
import com.prirarix.pctool.common.enums.MessagePushType;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;
import com.prirarix.pctool.knowl.ui.page.KnowledgeMainPage;
import com.prirarix.pctool.knowl.util.KnowledgeUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnowlMessageExtension extends MessageExtension {

    private static final Logger LOGGER = LoggerFactory.getLogger(KnowlMessageExtension.class);

    @Override
    public void trigger(StackPane parentPane, MessagePushType pushType, String json) {
        if (!pushType.equals(MessagePushType.DOC)){
            return;
        }

        // The message is parsed once, and the lambda below reads this object on the background
        // thread.
        JsonObject jsonObject = GsonUtils.fromJsonObject(json, JsonObject.class);

        //文档类型
        JsonElement element = jsonObject.get("docType");

        // docUrl is required. If it is absent, get returns null and getAsString throws before
        // anything is opened.
        String url = jsonObject.get("docUrl").getAsString();

        // 非pdf文档直接使用外部浏览器打开
        if (!url.endsWith(".pdf")){
            try {
                DesktopUtils.browse(new URI(url));
            } catch (URISyntaxException e) {
                // A malformed URL is only logged, and the method returns without opening anything.
                LOGGER.error("",e);
            }
            return;
        }


        // Only PDF URLs reach this point. The click switches the view in the same way as
        // KnowlFavoriteExtension.
        VBox bottomVbox = (VBox)primaryStage.getScene().lookup("#knowlBottomMenu");

        Event.fireEvent(bottomVbox, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0.0, 0.0, 0.0, 0.0,
                MouseButton.PRIMARY, 1, true, true, true, true,true,
                true, true, true, true, true, null));

        //获取产品资料页面
        KnowledgeMainPage page = (KnowledgeMainPage) ContextInjectionFactory.make(KnowledgeMainPage.class, context);

        //激活主窗口，先设置窗口置顶再取消
        primaryStage.setAlwaysOnTop(true);
        // Toggling always-on-top raises the window without keeping it above others.
        primaryStage.setAlwaysOnTop(false);

        //启动一个线程去获取数据和渲染页面
        ThreadUtils.run(()->{
            KnowledgeUtils knowledgeUtils = page.getKnowledgeUtils();

            // 没有"docType"参数时，直接从文档地址拿ID
            if (Objects.isNull(element)){
                String title = jsonObject.get("docTitle").getAsString();

                //提取id，打开文档预览
                if (url.endsWith(".pdf")){

                    // For ".../files/678.pdf", group 1 is "678"; a URL with no digits before .pdf
                    // gives no preview.
                    Pattern pattern = Pattern.compile("\\/(\\d+)\\.pdf");
                    Matcher matcher = pattern.matcher(url);
                    if (matcher.find()){
                        String pdfId = matcher.group(1);
                        knowledgeUtils.previewPdfFile(title,pdfId);
                    }
                }

            }else {
                // docType为1时按文档ID打开
                if (element.getAsString().equals("1")){
                    //获取文档ID和文档名字，打开文档阅读页面
                    String id = jsonObject.get("docID").getAsString();
                    String title = jsonObject.get("docTitle").getAsString();

                    // Any docType other than "1" falls through, and no preview opens.
                    knowledgeUtils.previewEbentonFile(title,id);
                }
            }
        });
    }
}
