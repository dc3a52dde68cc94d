/*
 * Bridges the knowledge-base web pages and the JavaFX desktop app through one shared instance.
 * Scripts in web views that are handed this object through WebViewUtils.javaMethodHandle call its
 * public methods, and the methods reply by running scripts such as vm.previewFile or
 * vm.downLoadSuccess in the main web view. Batch downloads turn a JSON array of document entries
 * into CloudDownloadTask items under the per-user download folder, pass them to one
 * DocDownloadManager, and follow them through Guava EventBus events inside a JavaFX Task shown in
 * a progress dialog. PDF and search pages open in extra web views stacked on the main pane, and
 * disposePage removes them. The main pane, user and web view must be set before the methods that
 * use them are called.
 */
package com.prirarix.pctool.knowl.util;

import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.basic.entity.User;
import com.prirarix.pctool.basic.service.downloader.CloudDownloadTask;
import com.prirarix.pctool.basic.ui.component.webview.BaseWebViewContextFunction;
import com.prirarix.pctool.basic.ui.component.webview.BaseWebViewContextParams;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.ui.component.maskerpane.LoadingUtils;
import com.prirarix.pctool.common.ui.component.webview.WebViewFactory;
import com.prirarix.pctool.common.util.fx.WebViewUtils;
import com.prirarix.pctool.common.util.io.PathUtils;
import com.prirarix.pctool.common.util.lang.SystemExt;
import com.prirarix.pctool.common.util.misc.EventBusUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;
import com.prirarix.pctool.knowl.Activator;
import com.prirarix.pctool.knowl.dto.PdfJsParams;
import com.prirarix.pctool.knowl.service.download.DocDownloadManager;
import com.prirarix.pctool.knowl.service.download.event.AllDownloadFinishedEvent;
import com.prirarix.pctool.knowl.service.download.event.CancelDownloadEvent;
import com.prirarix.pctool.knowl.service.download.event.DownloadProgressEvent;
import com.prirarix.pctool.knowl.service.download.event.SingleDownloadFinishedEvent;
import com.prirarix.pctool.knowl.ui.page.KnowledgeMainPage;

import io.jfxcef.web.ChromeWebEngine;
import io.jfxcef.web.ChromeWebView;
import io.jfxcef.web.event.downlaad.DownloadEvent;
import io.jfxcef.web.event.downlaad.DownloadEventAdapter;
import io.jfxcef.web.event.lifespan.PopupEvent;
import io.jfxcef.web.event.lifespan.PopupEventAdapter;
import io.jfxcef.web.event.request.BrowserEvent;
import io.jfxcef.web.event.request.BrowserEventAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.control.Label;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnowledgeUtils extends BaseWebViewContextFunction {

    Logger LOGGER = LoggerFactory.getLogger(KnowledgeUtils.class);

    private KnowledgeUtils() {
	
    }

    /**
     * Created eagerly when the class loads; with the private constructor, getInstance always
     * returns this one object, so all pages share its fields.
     */
    private static final KnowledgeUtils KNOWLEDGE_UTILS = new KnowledgeUtils();

    public static KnowledgeUtils getInstance() {
	return KNOWLEDGE_UTILS;
    }

    /**
     * content must be a JSON array of objects with title, docType, source, fileId and
     * thirdDimension to sixthDimension keys. A new batch is refused while the manager still
     * reports tasks, so only one batch runs at a time.
     */
    public void batchDownloadDoc(String content) {
	if (docDownloadManager.getTotal() > 0) {
	    DialogUtils.info("你还有正在下载的任务，请先等待现有任务完成！");
	    return;
	}

	Gson gson = new Gson();
	JsonArray array = gson.fromJson(content, JsonArray.class);
	if (array.size() == 0) {
	    DialogUtils.info("无下载项！");
	    return;
	}
	// Tasks are queued before the Task below is built, because its total field reads the manager's
	// count when it is created.
	List<CloudDownloadTask> downloadTasks = parseArrayToTask(array);
	downloadTasks.forEach(task -> docDownloadManager.addTask(task));

	// For several entries this is the first entry's folder; for one entry it is the full file
	// path, e.g. dimensions A, B, C, D with title x and docType pdf give "A//B//C//D//x.pdf".
	String dirPath = getDirPath(array.get(0).getAsJsonObject(), array.size());
	// No tasks means every file already exists or was skipped, so the location is opened at once.
	if (downloadTasks.size() == 0) {
	    openDocLocation(dirPath);
	    return;
	}

	final Task<Void> docDownloadTask = new Task<Void>() {

	    // These counters are updated by the handler methods below and read by the poll loop in
	    // call() and by complete().
	    volatile int completeCount = 0;
	    volatile int failCount = 0;
	    volatile int cancelCount = 0;
	    volatile int sucCount = 0;
	    int total = docDownloadManager.getTotal() == 1 ? 1 : docDownloadManager.getTotal();
	    boolean isComplete = false;

	    @Override
	    protected Void call() throws Exception {
		EventBusUtils.getEventBus().register(docDownloadHandler);
		// The downloads start once the handler is registered, so none of their events is missed.
		docDownloadManager.start();
		try {
		    updateMessage("下载任务创建中...");
		    updateProgress(0, 100);
		    // Polls every 500 ms until AllDownloadFinishedEvent sets isComplete or finished plus
		    // cancelled downloads reach total; e.g. with total 3, two finished and one cancelled
		    // give completeCount 3 and the loop ends. The finally block unregisters the handler
		    // even if the sleep is interrupted.
		    do {
			Thread.sleep(500);
		    } while (!isComplete && completeCount < total);
		} finally {
		    EventBusUtils.getEventBus().unregister(docDownloadHandler);
		}

		return null;
	    }

	    @Override
	    protected void succeeded() {
		super.succeeded();
		// The summary is shown only when call() returns normally.
		complete();
	    }

	    @Override
	    protected void cancelled() {

	    }

	    @Override
	    protected void failed() {
		super.failed();
		DialogUtils.info("下载失败");
	    }

	    private void complete() {
		Platform.runLater(() -> {
		    // A single failed file only gets a failure notice; the list refresh and the summary
		    // are skipped.
		    if (total == 1 && failCount == 1) {
			DialogUtils.info("文件下载失败");
			docDownloadManager.clearTask();
			return;
		    }

		    // The count of completed items always appears, and the success, failure and cancel
		    // parts only when they are non-zero; e.g. 3 completed, 2 succeeded, 1 failed.
		    String msg = "下载完成\n总任务数：" + completeCount + "个";
		    if (sucCount > 0) {
			msg += ",成功" + sucCount + "个";
		    }
		    if (failCount > 0) {
			msg += ",失败" + failCount + "个";
		    }
		    if (cancelCount > 0) {
			msg += ",取消" + cancelCount + "个";
		    }

		    // 文件下载完成后刷新列表页
		    webView.getEngine().executeScript("vm.downLoadSuccess()");
		    
		    // When nothing succeeded there is nothing to open, so a plain notice is shown;
		    // otherwise the dialog offers a button that opens dirPath.
		    if (failCount + cancelCount == completeCount) {
			DialogUtils.info(msg);
		    } else {
			DialogUtils.confirmWithCallback("提示", msg, "打开文件位置", Modality.NONE, (confirmDialog) -> {
			    openDocLocation(dirPath);
			    ((JFXAlert<?>) confirmDialog).close();
			});
		    }
		    
		    // Tasks are cleared on both paths of complete(), because batchDownloadDoc refuses to
		    // start while the manager reports a non-zero total.
		    docDownloadManager.clearTask();
		});
	    }

	    // Guava's EventBus calls each @Subscribe method for events of its parameter type once this
	    // object is registered in call().
	    private Object docDownloadHandler = new Object() {

		@Subscribe
		public void handleDownloadEndEvent(SingleDownloadFinishedEvent event) {
		    completeCount++;
		    if (!event.getSuc()) {
			failCount++;
			LOGGER.info("下载失败：" + failCount);
		    } else {
			sucCount++;
		    }
		}

		@Subscribe
		public void handleCancelDownloadEvent(CancelDownloadEvent event) {
		    // A cancelled download counts as completed so the poll loop can still reach total.
		    updateMessage("取消中...");
		    completeCount++;
		    cancelCount++;
		}

		@Subscribe
		public void handleAllDownloadEndEvent(AllDownloadFinishedEvent event) {
		    isComplete = true;
		}

		@Subscribe
		public void handleProgressEvent(DownloadProgressEvent event) {
		    String fileName = event.getFileName();
		    int progress = event.getProgress();
		    // progress is a percentage, passed to the dialog's bar against a maximum of 100.
		    if (total == 1) {
			updateMessage("正在下载：" + fileName);
		    } else {
			updateMessage("已下载数/总下载数        " + completeCount + "/" + total
				+ "\n正在下载：" + fileName);
		    }
		    updateProgress(progress, 100);
		}
	    };
	};

	// The title depends on the number of entries requested, not on how many tasks were created.
	JFXAlert<Void> dialog = DialogUtils.progress(
		array.size() == 1 ? "文件下载" : "批量文件下载",
			loader, docDownloadTask, Modality.NONE);

	// The cancel button is found by its id in the dialog pane. It is disabled after the first
	// click so the manager is asked to cancel only once.
	final JFXButton cancleBtn = (JFXButton) dialog.getDialogPane().lookup("#cancleBtn");
	cancleBtn.setOnAction(event -> {
	    cancleBtn.setDisable(true);
	    docDownloadManager.cancel();
	});

	// The Task runs on a separate thread because call() blocks in its sleep loop.
	ThreadUtils.run(docDownloadTask);
    }

    private String getDirPath(JsonObject json, int size) {
	if (size > 1) {
	    return json.get("thirdDimension").getAsString() + "//"
		    + json.get("fourthDimension").getAsString() + "//"
		    + json.get("fifthDimension").getAsString();
	}
	return json.get("thirdDimension").getAsString() + "//"
		+ json.get("fourthDimension").getAsString() + "//"
		+ json.get("fifthDimension").getAsString() + "//"
		+ json.get("sixthDimension").getAsString() + "//"
		+ json.get("title").getAsString() + "."
		+ json.get("docType").getAsString();
    }

    /**
     * Builds one task per entry whose file does not exist yet. The dimension fields and file name
     * form a path relative to the user's download folder.
     */
    private List<CloudDownloadTask> parseArrayToTask(JsonArray array) {
	List<CloudDownloadTask> list = new ArrayList<>();
	for (int i = 0; i < array.size(); i++) {
	    JsonObject json = array.get(i).getAsJsonObject();
	    String fileName = json.get("title").getAsString();
	    String docType = json.get("docType").getAsString();
	    String source = json.get("source").getAsString();
	    String fileId = json.get("fileId").getAsString();
	    String filePath = json.get("thirdDimension").getAsString() + "//"
		    + json.get("fourthDimension").getAsString() + "//"
		    + json.get("fifthDimension").getAsString() + "//"
		    + json.get("sixthDimension").getAsString() + "//"
		    + fileName + "." + docType;
	    File file = getDestFile(filePath);
	    // Entry fields are joined into the path as they are, so segments such as ".." could
	    // resolve outside the download folder; such entries are logged and skipped.
	    if (!isInsideDir(getDestDir(), file)) {
		LOGGER.warn("下载路径不在下载目录内，已跳过：" + filePath);
		continue;
	    }
	    // Files already on disk are not downloaded again and do not count toward the batch total.
	    if (!file.exists()) {
		CloudDownloadTask docDownloadTask = new CloudDownloadTask(source, fileId, file, user);
		list.add(docDownloadTask);
	    }
	}
	return list;
    }

    /**
     * Both paths are made absolute and normalized before the comparison. Path.startsWith matches
     * whole name elements, so "doc2" is not inside "doc", and the folder itself is excluded. E.g.
     * base /w/u/download/doc and file /w/u/download/doc/A/../../x normalize to /w/u/download/x,
     * which gives false.
     */
    private static boolean isInsideDir(File dir, File file) {
	java.nio.file.Path base = dir.getAbsoluteFile().toPath().normalize();
	java.nio.file.Path target = file.getAbsoluteFile().toPath().normalize();
	return target.startsWith(base) && !target.equals(base);
    }

    public void downloadSearchDoc(String url) {
	// Passes the URL to the inherited download with an empty second argument.
	super.download(url, "");
    }

    public void showDialog(String msg) {
	DialogUtils.info(msg);
    }

    /**
     * 页面初始化完成，关闭转圈
     */
    public void initPageSuccess() {
	// A hidden label with id lblFlag is added to the main pane when the loading mask closes. Both
	// changes run through Platform.runLater because the scene graph may only be changed on the
	// JavaFX thread.
	Label label = new Label();
	label.setId("lblFlag");
	label.setVisible(false);

	Platform.runLater(() -> {
	    mainPane.getChildren().add(label);
	    LoadingUtils.close(mainPane);
	});
    }

    /**
     * 关闭转圈
     */
    public void closeLoading() {
	Platform.runLater(() -> {
	    LoadingUtils.close(mainPane);
	});
    }

    /**
     * One manager serves every batch of this shared instance.
     */
    DocDownloadManager docDownloadManager = new DocDownloadManager();

    /**
     * Blank user names fall back to the guest folder. This must match getDestFile, or isInsideDir
     * would reject every entry.
     */
    private File getDestDir() {
	File destDir = null;
	File workSpaceDir = PathUtils.getWorkspaceDir();

	if (StringUtils.isBlank(user.getUserName())) {
	    destDir = new File(workSpaceDir + "/" + "游客" + "/download/doc");
	} else {
	    destDir = new File(workSpaceDir + "/" + user.getUserName() + "/download/doc");
	}
	return destDir;
    }

    /**
     * docName is appended as given, so it may hold subfolders, e.g. "A//B//C//D//x.pdf" for the
     * user's folder.
     */
    public File getDestFile(String docName) {
	File destDir = null;
	File workSpaceDir = PathUtils.getWorkspaceDir();

	if (StringUtils.isBlank(user.getUserName())) {
	    destDir = new File(workSpaceDir + "/游客/download/doc/" + docName);
	} else {
	    destDir = new File(workSpaceDir + "/" + user.getUserName() + "/download/doc/" + docName);
	}
	return destDir;
    }

    /**
     * Passed to the search page's init() after it loads; setPageIndex changes it.
     */
    private String fastPageIndex = "1";        //默认加载第一页
    private KnowledgeMainPage mainPane;
    /**
     * previewFile waits until this becomes exactly 1 through setLoadProgress.
     */
    private double loadProgress = 0;
    ChromeWebView webView;
    private ChromeWebView pdfWebView;
    private ChromeWebView searchWebView;

    public Stage getPrimaryStage() {
	return primaryStage;
    }

    public void setPrimaryStage(Stage primaryStage) {
	this.primaryStage = primaryStage;
    }

    private Stage primaryStage;

    public ChromeWebView getWebView() {
	return webView;
    }

    public void setWebView(ChromeWebView webView) {
	this.webView = webView;
    }

    private User user;

    /**
     * Requires setUser first. Gson turns the user into a JSON object, and userType is added as the
     * string form of its value, so the scripts receive one JSON text.
     */
    public String getUser() {
	Gson gson = new Gson();
	String userStr = gson.toJson(user);
	JsonObject userObj = gson.fromJson(userStr, JsonObject.class);
	userObj.addProperty("userType", user.getUserType().getValue().toString());
	return userObj.toString();
    }

    public void setUser(User user) {
	this.user = user;
    }

    public void previewPdfFile(String name, String id) {
	previewFile("pdf", name, id);
    }

    public void previewEbentonFile(String name, String id) {
	previewFile("一本通", name, id);
    }

    public void previewHtmlFile(String name, String url) {
	previewFile("html", name, url);
    }

    /**
     * Blocks the calling thread, checking every 100 ms, until the load progress is exactly 1.0. An
     * interruption is only logged and the wait continues. The script then runs on the JavaFX
     * thread.
     */
    private void previewFile(String type, String name, String docId) {
	while (Double.doubleToLongBits(loadProgress) != Double.doubleToLongBits(1)) {
	    try {
		Thread.sleep(100);
	    } catch (InterruptedException e) {
		LOGGER.error("", e);
	    }
	}

	Platform.runLater(() -> webView.getEngine().executeScript("vm.previewFile('" + escapeJs(type) + "','" + escapeJs(name) + "','" + escapeJs(docId) + "')"));
    }

    /**
     * 转义JS单引号字符串中的反斜杠和单引号
     */
    private static String escapeJs(String value) {
	// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	// not doubled again; e.g. a'b\c becomes a\'b\\c.
	return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 展示PDF预览内容
     * @param pdfUrl 下载地址
     * @param previewTitle 文件标题
     * @param row 文件种类
     * @param filePath
     */
    public void showPdfWebView(String pdfUrl, String previewTitle, String row, String filePath) {
	// Only one PDF view is kept; an earlier one is removed and disposed first.
	if (Objects.nonNull(pdfWebView)) {
	    disposePdfWebView();
	}

	pdfWebView = WebViewFactory.getWebView();
	ChromeWebEngine webEngine = pdfWebView.getEngine();
	WebViewUtils.javaMethodHandle(webEngine, this);
	mainPane.getChildren().add(pdfWebView);

	try {
	    // FileLocator resolves the bundled page to a file URL that the web view can load.
	    String pdfViewerUrl = FileLocator.toFileURL(getClass().getResource("/web/pdf-preview.html").toURI().toURL()).toString();
	    webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
		@Override
		public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
		    // Parameters are injected only after the page has loaded, as a global paramsObj, and
		    // initPage() runs after that.
		    if (newValue == Worker.State.SUCCEEDED) {
			PdfJsParams params = new PdfJsParams()
				.setPdfUrl(pdfUrl)
				.setPreviewTitle(previewTitle)
				.setRow(row)
				.setFilePath(filePath);
			String paramsJson = GsonUtils.getGson().toJson(params);
			webEngine.executeScript("var paramsObj = " + paramsJson);
			webEngine.executeScript("initPage()");
		    }
		}
	    });

	    // Download requests from the PDF page are handled by the page's own download button
	    // script.
	    webEngine.setDownloadListener(new DownloadEventAdapter() {
		public void handle(DownloadEvent event) {
		    LOGGER.info("pdf下载地址：" + event);
		    webEngine.executeScript("fireDownloadBtn();");
		}
	    });
	    // Popups are consumed, so no extra window opens.
	    webEngine.setPopupListener(new PopupEventAdapter() {
		public void handle(PopupEvent event) {
		    LOGGER.info("pdf popup event = " + event);
		    event.consume();
		}
	    });
	    webEngine.setBrowserListener(new BrowserEventAdapter() {
		public void handle(BrowserEvent event) {
		    // Any navigation that is neither a local file nor pdfUrl itself opens in the system
		    // browser instead, e.g. an http link inside the PDF.
		    boolean isDownload = (event.getUrl().startsWith("file:") == false) && (event.getUrl().equals(pdfUrl) == false);

		    if (isDownload) {
			DesktopUtils.browse(event.getUrl());
			event.consume();
		    }
		}
	    });

	    // The listeners are attached before loading so the first SUCCEEDED state is not missed.
	    webEngine.load(pdfViewerUrl);
	    pdfWebView.toFront();
	} catch (IOException | URISyntaxException e) {
	    LOGGER.error("初始化pdfWebView失败", e);
	}
    }

    /**
     * 展示搜索内容
     * @param searchUrl
     */
    public void showSearchWebView(String searchUrl) {
	// After the search page loads, this object is exposed to its scripts, a context parameters
	// script runs, and init() receives the current page index.
	searchWebView = WebViewFactory.getWebView();
	mainPane.getChildren().add(searchWebView);
	ChromeWebEngine webEngine = searchWebView.getEngine();

	webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
	    @Override
	    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
		if (newValue == Worker.State.SUCCEEDED) {
		    WebViewUtils.javaMethodHandle(webEngine, KnowledgeUtils.this);
		    BaseWebViewContextParams params = new BaseWebViewContextParams();
		    String paramsObj = params.toJsParamsObj();
		    webEngine.executeScript(paramsObj);
		    webEngine.executeScript("init(" + fastPageIndex + ")");
		}
	    }
	});

	webEngine.setDownloadListener(new DownloadEventAdapter() {
	    public void handle(DownloadEvent event) {
		LOGGER.info("pdf下载地址：" + event);
		webEngine.executeScript("fireDownloadBtn();");
	    }
	});

	webEngine.load(searchUrl, true);
	searchWebView.toFront();
    }

    public void disposePage() {
	Platform.runLater(() -> {
	    // When both views exist only the PDF view is removed, and the search view is removed only
	    // when no PDF view is left, so repeated calls close the PDF first and then the search
	    // view.
	    if (Objects.nonNull(pdfWebView) && Objects.nonNull(searchWebView)) {
		disposePdfWebView();
    	} else if (Objects.isNull(pdfWebView) && Objects.nonNull(searchWebView)) {
    	    mainPane.getChildren().remove(searchWebView);

    	    searchWebView.dispose();
    	    searchWebView = null;
    	} else if (Objects.nonNull(pdfWebView)) {
    	    disposePdfWebView();
    	}

	    SystemExt.gc();
	});
    }

    /**
     * Requires pdfWebView to be non-null; the field is cleared so a later showPdfWebView or
     * disposePage does not dispose it again.
     */
    private void disposePdfWebView() {
	mainPane.getChildren().remove(pdfWebView);

	pdfWebView.dispose();
	pdfWebView = null;
    }

    public String getVersion() {
	// Only major, minor and micro are used, so a version 1.2.3.qualifier gives "1.2.3".
	Version bundleVersion = Activator.getContext().getBundle().getVersion();
	String versionStr = bundleVersion.getMajor() + "." +
		bundleVersion.getMinor() +
		"." + bundleVersion.getMicro();
	return versionStr;
    }

    public void setPageIndex(String pageIndex) {
	fastPageIndex = pageIndex;
    }

    public void removeFavorite(String favoriteId) {
	mainPane.removeFavorite(favoriteId);
    }

    public void addFavorite() {
	mainPane.addFavorite();
    }

    /**
     * Setting 1 releases any previewFile call that is waiting.
     */
    public void setLoadProgress(double loadProgress) {
	this.loadProgress = loadProgress;
    }

    public void setKonwledgeMainPane(KnowledgeMainPage konwledgeMainPane) {
	this.mainPane = konwledgeMainPane;
    }
}
