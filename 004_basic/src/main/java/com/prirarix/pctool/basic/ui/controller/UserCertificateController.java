/*
 * Lists the user's bound certificates as image cards in a flow pane and lets the user bind new
 * ones or unbind existing ones. On init, work is handed to the FX thread, which clears the old
 * cards and fetches the list over HTTP. Each entry becomes a card inserted just before the pane's
 * last child, so that last child stays at the end. Binding goes through a confirm dialog whose
 * form controller supplies the request fields, and unbinding goes through a detail dialog. After
 * either succeeds, the whole list is reloaded.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.basic.dto.UserCertificateDto;
import com.prirarix.pctool.basic.service.AppHttpClientService;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.http.impl.execchain.RequestAbortedException;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCertificateController extends BaseFxController {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserCertificateController.class);
	/**
	 * Path segment for page-view statistics; each event appends its own action name after it.
	 */
	private static final String STAT_PAGE = "user-info/user-certificate/";

	@FXML
	private VBox addVbox;

	@FXML
	private FlowPane certificatePane;

	@Inject
	@LocalInstance
	private FXMLLoader loader;

	@Inject
	private StatService statService;

	@Inject
	private AppHttpClientService httpClientService;

	@Override
	public void init(URL location, ResourceBundle resources) {
		// The background thread at once queues the work back onto the FX thread, so initData and
		// its HTTP request run on the FX thread.
		ThreadUtils.run(() -> {
			Platform.runLater(() -> {
				initData();
				initListener();
			});
		});
	}

	private void initListener() {
		addVbox.setOnMouseClicked(event -> {
			statService.pv("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "add-certificate",
					"用户打开绑定新证书页面");
			// The callback runs when the user presses the confirm button; the form values are read
			// from the dialog's own controller.
			DialogUtils.confirmWithFxmlAndCallback(loader, "绑定新证书", "确认绑定",
					"platform:/plugin/com.prirarix.pctool.basic/fxml/user-add-certificate.fxml", dialog -> {
						// Valid only because confirmWithFxmlAndCallback has just loaded
						// user-add-certificate.fxml through the shared loader.
						UserAddCertificateController userAddCertificateController = loader.getController();
						LoadingUtils.show("证书绑定中...", userAddCertificateController.getMainPane());
						// The bind request runs off the FX thread while the mask covers the
						// dialog's main pane.
						ThreadUtils.run(() -> {
							try {
								Map<String, String> paramMap = new HashMap<>();
								paramMap.put("code", userAddCertificateController.getCertificateId());
								paramMap.put("classCode", userAddCertificateController.getCertificateType());
								paramMap.put("belongType", userAddCertificateController.getBelongType());
								paramMap.put("certificateImg", userAddCertificateController.getImageBase64());
								try {
									httpClientService.appPost("/bindCertificate", paramMap);
									// The list reload and the dialog close happen only on success;
									// on failure the dialog stays open with its inputs.
									Platform.runLater(() -> {
										initData();
										((JFXAlert<?>) dialog).close();
									});
								} catch (RequestAbortedException e) {
									// For an aborted request its own message is shown; any other
									// failure is logged and a generic message is shown.
									DialogUtils.error(e.getMessage());
								} catch (Exception e) {
									LOGGER.error("", e);
									DialogUtils.error("证书绑定失败");
								}
							} finally {
								// The mask is removed whether the post succeeded or threw.
								LoadingUtils.close(userAddCertificateController.getMainPane());
							}
						});
					});
		});
	}

	private void initData() {
		// Keeps only the last child, which card insertion always leaves last: with 5 children,
		// remove(0, 3) leaves 2, then remove(0) leaves 1; with one child both branches are
		// skipped.
		if (certificatePane.getChildren().size() > 2) {
			certificatePane.getChildren().remove(0, certificatePane.getChildren().size() - 2);
		}
		if (certificatePane.getChildren().size() == 2) {
			certificatePane.getChildren().remove(0);
		}
		getCertificateList();
	}

	private void getCertificateList() {

		try {
			// The response is parsed as a JSON array of certificates.
			String data = httpClientService.appPost("/getCertificateList");
			List<UserCertificateDto> certificateDtoList = GsonUtils.fromJsonArray(data, UserCertificateDto.class);
			// With no cards the add tile is centred with no margin; otherwise cards start top-left
			// and the tile gets a 20 top and 123 left margin.
			if (certificateDtoList.size() == 0) {
				certificatePane.setAlignment(Pos.CENTER);
				FlowPane.setMargin(addVbox, new Insets(0, 0, 0, 0));
			} else {
				certificatePane.setAlignment(Pos.TOP_LEFT);
				FlowPane.setMargin(addVbox, new Insets(20, 0, 0, 123));
			}
			for (UserCertificateDto certificateDto : certificateDtoList) {
				// Each card is queued as its own FX task, so cards appear after this method
				// returns.
				Platform.runLater(() -> {
					createCertificateList(certificateDto);
				});
			}
		} catch (RequestAbortedException e) {
			DialogUtils.error(e.getMessage());
			((Stage) certificatePane.getScene().getWindow()).close();
		} catch (Exception e) {
			LOGGER.error("", e);
			DialogUtils.error("获取证书列表失败！");
		}
	}

	private void createCertificateList(UserCertificateDto certificateDto) {
		String imageName = "";
		// Chooses the card background from the class code; any other code leaves no file name
		// chosen.
		switch (certificateDto.getClassCode()) {
		case "C8211":
			imageName = "RCNA.png";
			break;
		case "C8311":
			imageName = "RCNP.png";
			break;
		case "C8411":
			imageName = "RCTE.png";
			break;
		case "NA":
			imageName = "NA.png";
			break;
		case "NP":
			imageName = "NP.png";
			break;
		case "IE":
			imageName = "IE.png";
			break;
		case "C9201":
			imageName = "C9201.png";
			break;
		case "C9290":
			imageName = "C9290.png";
			break;
		case "C9291":
			imageName = "C9291.png";
			break;
		default:
			break;
		}
		StackPane stackPane = new StackPane();
		stackPane.setPrefWidth(395);
		stackPane.setPrefHeight(240);
		VBox vBox = new VBox();
		Label nameLabel = new Label(certificateDto.getName());
		Label codeLabel = new Label(certificateDto.getCode());
		vBox.getChildren().addAll(nameLabel, codeLabel);
		vBox.getStyleClass().add("certificate-cover");
		stackPane.getChildren().add(vBox);

		BackgroundImage myBI = new BackgroundImage(
				new Image("/image/certificate/" + imageName, 395, 240, false, true), null, null, null, null);
		stackPane.setBackground(new Background(myBI));
		// Inserting at size minus one places the card before the last child, so that child stays
		// at the end.
		certificatePane.getChildren().add(certificatePane.getChildren().size() - 1, stackPane);
		stackPane.setCursor(Cursor.HAND);
		stackPane.setOnMouseClicked(event -> {
			statService.pv("pctool/com.prirarix.pctool.basic/" + STAT_PAGE + "certificate-detail",
					"用户查看证书详情");
			// The dialog's button callback unbinds by the certificate's id, reloads the list and
			// closes the dialog; the dialog remains open on failure.
			JFXAlert<Void> lookDialog = DialogUtils.infoWithFxmlAndCallback(loader,
					String.valueOf(certificateDto.getClassCode()) + "证书详情", "解除绑定",
					"platform:/plugin/com.prirarix.pctool.basic/fxml/certificate-detail.fxml", dialog -> {
						Map<String, String> unbindParamMap = new HashMap<>();
						unbindParamMap.put("id", certificateDto.getId());
						try {
							httpClientService.appPost("/unbindCertificate", unbindParamMap);
							initData();
							((JFXAlert<?>) dialog).close();
						} catch (RequestAbortedException e) {
							DialogUtils.error(e.getMessage());
						} catch (Exception e) {
							LOGGER.error("", e);
							DialogUtils.error("解除绑定失败！");
						}
					});

			// These lookups find nodes inside certificate-detail.fxml by the style class firstBtn
			// and the ids classCode, code and image.
			JFXButton yesBtn = (JFXButton) lookDialog.getDialogPane().lookup(".firstBtn");
			yesBtn.setText("解除绑定");
			Label classCodeLbl = (Label) lookDialog.getDialogPane().lookup("#classCode");
			classCodeLbl.setText(String.valueOf(certificateDto.getClassCode()) + "证书");
			Label codeLbl = (Label) lookDialog.getDialogPane().lookup("#code");
			codeLbl.setText(certificateDto.getCode());
			ImageView image = (ImageView) lookDialog.getDialogPane().lookup("#image");
			Map<String, String> paramMap = new HashMap<>();
			// The image URL request sends the certificate's code under the key id, while the
			// unbind request sends getId.
			paramMap.put("id", certificateDto.getCode());
			Platform.runLater(() -> {
				try {
					String data = httpClientService.appPost("/getCertificateImgUrl", paramMap);
					// The response body is used as the image's URL.
					image.setImage(new Image(data));
				} catch (Exception e) {
					LOGGER.error("", e);
					DialogUtils.error("获取证书信息失败！");
				}
			});
		});
	}
}
