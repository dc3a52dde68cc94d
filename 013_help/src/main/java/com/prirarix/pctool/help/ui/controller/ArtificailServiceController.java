/*
 * Wires the feedback button. Each click opens a confirm dialog from feedback.fxml through the
 * injected FXMLLoader. The "send" callback reads the form from the FeedbackController behind that
 * dialog, checks it, posts it through FeedbackService and tells the user the result. Every failed
 * check returns before the dialog is closed, so the user can correct the form. A page view is
 * recorded on each click.
 */
package com.prirarix.pctool.help.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.help.service.FeedbackService;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 人工服务
 * </pre>
 */
public class ArtificailServiceController extends BaseFxController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArtificailServiceController.class);
    @FXML
    private JFXButton feedbackBtn;
    @Inject
    @LocalInstance
    private FXMLLoader loader;
    @Inject
    private FeedbackService feedBackService;
    @Inject
    private StatService statService;

    @Override
    public void init(URL location, ResourceBundle resources) {
        feedbackBtn.setOnAction(event -> {

            DialogUtils.confirmWithFxmlAndCallback(loader, "意见反馈", "发送", "platform:/plugin/com.prirarix.pctool.help/fxml/feedback.fxml", dialog -> {
                // The controller comes from the same loader passed in for the fxml, so it is the
                // instance backing the dialog being shown.
                FeedbackController feedbackController = loader.getController();
                try {

                    // Field validation runs first, so a red-marked field is reported before any of
                    // the emptiness checks below.
                    boolean validatePass = feedbackController.validateForm();
                    if (!validatePass) {
                        DialogUtils.info("字段不合法，请检查页面红色输入框！");
                        return;
                    }
                    List<File> imgFilePathList = feedbackController.getImgPathList();

                    String contactWay = feedbackController.getcontactWay();
                    String feedbackContent = feedbackController.getfeedbackContent();
                    // Checks run in a fixed order: at least one image, then contact, then content.
                    // The user sees only the first failing message, for example "select images"
                    // even when contact is also empty.
                    if (imgFilePathList.size() == 0) {
                        DialogUtils.info("请选择上传图片！");
                        return;
                    } else if (contactWay.isEmpty()) {
                        DialogUtils.info("联系方式不能为空");
                        return;
                    } else if (feedbackContent.isEmpty()) {
                        DialogUtils.info("反馈意见不能为空");
                        return;
                    }
                    boolean suc = feedBackService.postFeedBackData(contactWay, feedbackContent, imgFilePathList);
                    // The dialog closes after any completed post attempt, whether it succeeded or
                    // failed.
                    dialog.close();
                    if (suc) {

                        DialogUtils.info("发送成功");

                    } else {
                        DialogUtils.info("发送失败！");

                    }
                } catch (Exception e) {
                    LOGGER.error("", e);
                }
            });

            // The statistic is recorded for every click, whether or not feedback is then sent.
            final String id = "pctool/com.prirarix.pctool.ui.workbench/top-setting/feed-back";
            statService.pv(id, "用户打开系统设置中的意见反馈");

        });
    }

}
