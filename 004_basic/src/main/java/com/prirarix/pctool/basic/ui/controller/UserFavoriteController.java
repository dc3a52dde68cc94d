/*
 * Shows the user's favourite documents as a paged list inside a scroll pane, 30 rows per request.
 * Page 1 loads on init. Scrolling past 70% loads the next page while fewer rows are shown than the
 * server's total. Pages are fetched on a background thread, and the rows are built and appended on
 * the FX thread. Clicking a row passes its data to every favourite extension. Two public methods
 * keep the shown list in step when a favourite is removed or added.
 */
package com.prirarix.pctool.basic.ui.controller;

import com.google.gson.JsonObject;
import com.prirarix.pctool.basic.dto.UserFavoriteDto;
import com.prirarix.pctool.basic.extensionpoint.FavoriteExtension;
import com.prirarix.pctool.basic.extensionpoint.FavoriteExtensionService;
import com.prirarix.pctool.basic.service.AppHttpClientService;
import com.prirarix.pctool.common.ui.component.dialog.DialogParam;
import com.prirarix.pctool.common.ui.component.dialog.DialogType;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.controller.BaseFxController;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;

import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class UserFavoriteController extends BaseFxController {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserFavoriteController.class);

	@FXML
	private VBox contentVbox;

	@FXML
	private StackPane mainPane;

	@FXML
	private ScrollPane scrollPane;

	@Inject
	private FavoriteExtensionService favoriteExtensionService;

	@Inject
	private AppHttpClientService httpClientService;

	/**
	 * Fetched on the first click and reused for all later clicks.
	 */
	private List<FavoriteExtension> favoriteExtensionList;

	private static final int PAGE_SIZE = 30;

	/**
	 * One-based page number, only ever increased, by the scroll listener.
	 */
	private int pageNo = 1;

	/**
	 * Total row count reported by the server in the most recent response.
	 */
	private int total = 0;

	/**
	 * Set by the scroll listener and cleared after the page finishes, so one scroll burst cannot
	 * request several pages.
	 */
	private boolean loading = false;

	@Override
	public void init(URL location, ResourceBundle resources) {
		// Loads the first page, then starts listening for scrolls.
		initData();
		initListener();
	}

	private void initListener() {
		scrollPane.vvalueProperty().addListener((observable, oldValue, newValue) -> {
			// 滚动超过 70% 且还有未加载的数据时，加载下一页
			double limitValue = 0.7;
			// More pages load only while the row count is below total. pageNo is raised again only
			// after the previous page has arrived.
			if (newValue.doubleValue() > limitValue) {
				// Rows shown are counted as children of contentVbox: with total 45 and 30 rows
				// shown, page 2 loads; once all 45 are shown, no further request is made.
				if (!loading && total > contentVbox.getChildren().size()) {
					loading = true;
					pageNo++;
					initData();
				}
			}
		});
	}

	private void initData() {
		// The mask stays until the finally block, which runs on every path, including the early
		// return.
		LoadingUtils.show(mainPane);
		ThreadUtils.run(() -> {
			try {
				List<UserFavoriteDto> itemList = getFavoriteList();
				// An empty first page shows a notice and closes the window. A later empty page adds
				// nothing.
				if (itemList.size() == 0 && pageNo == 1) {
					DialogUtils.info("暂无收藏文档，赶快去收藏吧~");
					Platform.runLater(() -> {
						((Stage) mainPane.getScene().getWindow()).close();
					});
					return;
				}
				updateUi(itemList);
			} catch (Exception e) {
				LOGGER.error("", e);
				DialogUtils.open(new DialogParam().setType(DialogType.ERROR).setParentPane(mainPane)
						.setTextContent("获取收藏列表失败！"));
			} finally {
				LoadingUtils.close(mainPane);
				// Queued after updateUi's own runLater, so the rows are appended before the flag
				// lets the listener request another page.
				Platform.runLater(() -> loading = false);
			}
		});
	}

	private List<UserFavoriteDto> getFavoriteList() throws Exception {
		// Fetches whichever page pageNo currently holds.
		return getFavoriteList(pageNo);
	}

	private List<UserFavoriteDto> getFavoriteList(int page) throws Exception {
		String api = MessageFormat.format("/selectUserFavorite?pageNo={0}&pageSize={1}", page, PAGE_SIZE);
		String json = httpClientService.appPost(api);
		JsonObject jsonObject = GsonUtils.getGson().fromJson(json, JsonObject.class);
		// Every fetch overwrites total, including the page-1 query made by addFavorite.
		total = jsonObject.get("total").getAsInt();
		// The rows array is turned back into text so it can be parsed as a typed list.
		String rowsJson = jsonObject.get("rows").getAsJsonArray().toString();
		List<UserFavoriteDto> itemList = GsonUtils.fromJsonArray(rowsJson, UserFavoriteDto.class);
		return itemList;
	}

	private void updateUi(List<UserFavoriteDto> itemList) {
		Platform.runLater(() -> {
			// A null list shows an info notice instead of rows.
			if (Objects.isNull(itemList)) {
				DialogUtils.open(new DialogParam().setType(DialogType.INFO).setParentPane(mainPane).setTextContent("暂无消息"));
				return;
			}
			for (UserFavoriteDto messageDto : itemList) {
				HBox hBox = createHboxItem(messageDto);
				contentVbox.getChildren().add(hBox);
			}
		});
	}

	/**
	 * Builds one row with an icon column on the left and a text column holding a title-and-time
	 * header above the URL.
	 */
	private HBox createHboxItem(UserFavoriteDto userFavoriteDto) {
		HBox hBox = new HBox();
		VBox iconBox = new VBox();
		ImageView imageView = new ImageView();
		Label typeLabel = new Label();
		VBox textBox = new VBox();
		HBox headerBox = new HBox();
		Label titleLabel = new Label();
		Label timeLabel = new Label();
		HBox urlBox = new HBox();
		Label urlLabel = new Label();

		// The row's id is the favourite's id, which removeFavorite relies on to find it with a
		// lookup.
		hBox.setId(userFavoriteDto.getId());
		hBox.setMaxHeight(200.0);
		hBox.setPrefHeight(75.0);
		hBox.setPrefWidth(900);
		hBox.setMaxWidth(900.0);
		hBox.setStyle("-fx-background-color: #fff;");
		hBox.getStyleClass().add("shadow2");
		iconBox.setAlignment(javafx.geometry.Pos.CENTER);
		iconBox.setPrefHeight(200.0);
		iconBox.setPrefWidth(80.0);
		iconBox.setStyle("-fx-border-width: 0 1 0 0; -fx-border-color: #EEEEEE;");
		imageView.setFitHeight(35.0);
		imageView.setFitWidth(35.0);
		imageView.setPickOnBounds(true);
		imageView.setPreserveRatio(true);
		imageView.setImage(new Image(getClass().getResource("/image/favorite/doc.png").toExternalForm()));
		typeLabel.setStyle("-fx-text-fill: #999999;");
		typeLabel.setText("文档收藏");
		VBox.setMargin(typeLabel, new Insets(5.0, 0, 0, 0));
		HBox.setMargin(iconBox, new Insets(0, 20.0, 0, 0));
		HBox.setHgrow(textBox, javafx.scene.layout.Priority.ALWAYS);
		textBox.setPrefHeight(200.0);
		textBox.setPrefWidth(100.0);
		headerBox.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
		headerBox.setPrefHeight(100.0);
		headerBox.setPrefWidth(200.0);
		HBox.setHgrow(titleLabel, javafx.scene.layout.Priority.ALWAYS);
		titleLabel.setMaxHeight(Double.MAX_VALUE);
		titleLabel.setMaxWidth(Double.MAX_VALUE);
		titleLabel.getStyleClass().add("de-sai-hei-bold");
		titleLabel.setText(userFavoriteDto.getFavTitle());
		HBox.setMargin(titleLabel, new Insets(0.0, 20.0, 0, 0));
		timeLabel.setStyle("-fx-text-fill: #999999;");
		timeLabel.setText(userFavoriteDto.getCreateTime());
		urlBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		urlBox.setPrefHeight(100.0);
		urlBox.setPrefWidth(200.0);
		HBox.setHgrow(urlLabel, javafx.scene.layout.Priority.ALWAYS);
		urlLabel.setMaxWidth(Double.MAX_VALUE);
		urlLabel.setStyle("-fx-text-fill: #999999;");
		urlLabel.setText(userFavoriteDto.getFavUrl());
		urlLabel.setFont(new Font(14.0));
		hBox.setPadding(new Insets(5.0, 15.0, 5.0, 5.0));
		// Leaves a 10 gap below and to the right of each row within contentVbox.
		VBox.setMargin(hBox, new Insets(0, 10.0, 10.0, 0));
		hBox.setCursor(Cursor.DEFAULT);

		iconBox.getChildren().add(imageView);
		iconBox.getChildren().add(typeLabel);
		hBox.getChildren().add(iconBox);

		headerBox.getChildren().add(titleLabel);
		headerBox.getChildren().add(timeLabel);
		textBox.getChildren().add(headerBox);

		urlBox.getChildren().add(urlLabel);
		textBox.getChildren().add(urlBox);
		hBox.getChildren().add(textBox);

		hBox.setOnMouseClicked(event -> {
			goDoc(userFavoriteDto);
		});
		return hBox;
	}

	private void goDoc(UserFavoriteDto userFavoriteDto) {
		// Loaded lazily on the first click.
		if (Objects.isNull(favoriteExtensionList)) {
			favoriteExtensionList = favoriteExtensionService.getExtensions();
		}
		for (FavoriteExtension extension : favoriteExtensionList) {
			// Every extension is triggered for each click; none is chosen over another.
			extension.trigger(mainPane, userFavoriteDto);
		}
	}

	/**
	 * 取消文档收藏更新列表
	 */
	public void removeFavorite(String id) {
		// contentVbox stays null until the view's FXML has been loaded, so calls made before that
		// do nothing.
		if (Objects.isNull(contentVbox)) {
			return;
		}
		// The row is found by the id that createHboxItem set.
		Node node = contentVbox.lookup("#" + id);
		contentVbox.getChildren().remove(node);
	}

	/**
	 * 新增文档收藏更新列表
	 */
	public void addFavorite() {
		if (Objects.isNull(contentVbox)) {
			return;
		}
		// Re-queries the first page and treats its first row as the newly added favourite. An
		// empty result throws and is only logged.
		ThreadUtils.run(() -> {
			try {
				List<UserFavoriteDto> favoriteList = getFavoriteList(1);
				// The row is built on the background thread, and the FX thread only inserts it.
				HBox hBox = createHboxItem(favoriteList.get(0));
				Platform.runLater(() -> {
					// Index 0 puts the new favourite at the top, above the loaded pages.
					contentVbox.getChildren().add(0, hBox);
				});
			} catch (Exception e) {
				LOGGER.error("", e);
			}
		});
	}
}
