/*
 * Puts an always-enabled 意见反馈 entry at order 5 in the settings menu; it opens a feedback form
 * dialog with a 发送 button and records a page view. When the button is pressed, the callback reads
 * the form through the FeedbackController from the shared loader and checks it. It then posts the
 * contact, content and image files through FeedbackService, closes the dialog and reports the
 * outcome.
 */
package com.prirarix.pctool.help.extension;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.help.service.FeedbackService;
import com.prirarix.pctool.help.ui.controller.FeedbackController;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractSettingMenuExtension;

import java.io.File;
import java.util.List;

import javafx.fxml.FXMLLoader;

import javax.inject.Inject;

import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackSettingMenu extends AbstractSettingMenuExtension {

	private static final Logger LOGGER = LoggerFactory.getLogger(FeedbackSettingMenu.class);

	@Inject
	@LocalInstance
	private FXMLLoader loader;
	@Inject
	private FeedbackService feedBackService;
	@Inject
	private StatService statService;

	@Override
	public String getName() {
		return "意见反馈";
	}

	@Override
	public int getOrder() {
		return 5;
	}

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public void open() {
		DialogUtils.confirmWithFxmlAndCallback(loader, "意见反馈", "发送", "platform:/plugin/com.prirarix.pctool.help/fxml/feedback.fxml",
				(JFXAlert<Void> dialog) -> {
					// The controller comes from the FXML loaded into this same loader, so it is
					// read inside the callback.
					FeedbackController feedbackController = loader.getController();
					try {
						/*
						 * 1.判断表单是否合法 2.获取表单所有数据 3.发送反馈数据 4.关闭弹窗 5.判断是否成功发送，进行prompt
						 */
						// 判断表单是否合法
						boolean validatePass = feedbackController.validateForm();
						// Each failed check shows a message and returns with the dialog still
						// open, so the user can correct the form. Checks run in order, so a form
						// with no image and an empty contact shows only the image message.
						if (!validatePass) {
							DialogUtils.info("字段不合法，请检查页面红色输入框！");
							return;
						}

						List<File> imgFilePathList = feedbackController.getImgPathList();
						String contactWay = feedbackController.getcontactWay();
						String feedbackContent = feedbackController.getfeedbackContent();
						if (imgFilePathList.size() == 0) {
							DialogUtils.info("请选择上传图片！");
							return;
						}
						if (contactWay.isEmpty()) {
							DialogUtils.info("联系方式不能为空");
							return;
						}
						if (feedbackContent.isEmpty()) {
							DialogUtils.info("反馈意见不能为空");
							return;
						}

						// 发送反馈数据
						boolean suc = feedBackService.postFeedBackData(contactWay, feedbackContent, imgFilePathList);
						// The dialog closes whether or not the post succeeded, and suc only picks
						// the message that follows. An exception before this point is logged and
						// leaves the dialog open.
						dialog.close();

						// 进行prompt提示
						if (suc) {
							DialogUtils.info("发送成功");
						} else {
							DialogUtils.info("发送失败！");
						}
					} catch (Exception e) {
						LOGGER.error("", e);
					}
				});

		// The page view is recorded as soon as the dialog opens, whether or not feedback is later
		// sent.
		String id = "pctool/com.prirarix.pctool.ui.workbench/top-setting/feed-back";
		statService.pv(id, "用户打开系统设置中的意见反馈");
	}

}
