/*
 * Builds and shows the JavaFX main window once the e4 injector calls run, then pushes the slower
 * startup work onto background threads. A static block sets up the database before any injected
 * service can read it. run puts the primary Stage and the workbench content pane into the shared
 * IEclipseContext and wraps the workbench in a CustomStage. It hands both to MainAppService for
 * asynchronous injection and shows the window kept on top. asyncRun then clears the on-top flag
 * and, fifteen seconds later, starts updates, monitoring, news and statistics reporting.
 */
package com.prirarix.pctool.app;

import com.prirarix.pctool.app.service.MainAppService;
import com.prirarix.pctool.basic.service.PluginService;
import com.prirarix.pctool.common.exception.UncaughtExceptionSupport;
import com.prirarix.pctool.common.service.AppService;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.fx.CssLoaderUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.common.util.runtime.SystemEvnMonitor;
import com.prirarix.pctool.common.util.runtime.WinInstallRegistryUtils;
import com.prirarix.pctool.dbsqls.service.InitDBService;
import com.prirarix.pctool.home.service.SysNewsService;
import com.prirarix.pctool.home.util.PerformanceUtils;
import com.prirarix.pctool.toolkit.bridge.service.ControlAppService;
import com.prirarix.pctool.ui.workbench.ui.component.CustomStage;
import com.prirarix.pctool.ui.workbench.ui.page.WorkbenchPage;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.equinox.app.IApplicationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApp {
	private static final Logger LOGGER = LoggerFactory.getLogger(MainApp.class);

	static {
		// 初始化数据库，先于注入的服务读库
		InitDBService.INIT_DB_SERVICE.initDb();
	}

	/**
	 * Supplies the rendering check, asynchronous injection, title, version and background update
	 * used during startup.
	 */
	@Inject
	private MainAppService mainService;

	@Inject
	private AppService appService;

	/**
	 * Shared context that receives Stage and StackPane and is later used to create PluginService
	 * and StatService on demand.
	 */
	@Inject
	private IEclipseContext context;

	@Inject
	private SysNewsService sysNewsService;

	@Inject
	private ControlAppService bridgeAppService;

	/**
	 * Runs after field injection, so every injected field is already set; the e4 injector resolves
	 * the three parameters from the context.
	 */
	@PostConstruct
	void run(IApplicationContext applicationContext, Application jfxApplication, Stage primaryStage)
			throws IOException {
		// 初始化全局异常处理
		new UncaughtExceptionSupport();

		// 检测渲染管道,非D3D时关闭显示特效
		mainService.d3dDetect();

		// Stage and StackPane are registered before the workbench components are injected, so
		// those components can look them up.
		context.set(Stage.class, primaryStage);
		WorkbenchPage workbenchPage = new WorkbenchPage();
		context.set(StackPane.class, workbenchPage.getContentPane());
		CustomStage customStage = new CustomStage(primaryStage, workbenchPage);

		// 异步向界面组件注入上下文
		mainService.fieldInject(workbenchPage, customStage);

		// The scene paints no background of its own, so what shows comes from CustomStage.
		Scene scene = new Scene(customStage);
		scene.setFill(Color.TRANSPARENT);
		primaryStage.setScene(scene);
		String title = mainService.getTitle();
		primaryStage.setTitle(title);
		primaryStage.show(); // 显示主界面
		// 启动时暂时置顶,在asyncRun中取消
		primaryStage.setAlwaysOnTop(true);

		// 根据eclipse的启动时间参数计算启动耗时
		long startTime = Long.parseLong(System.getProperty("eclipse.startTime"));
		// eclipse.startTime is read as milliseconds, and parseLong throws if the property is
		// missing; for example, a start of 1000 and a current time of 3500 gives 2500 ms.
		long costTime = System.currentTimeMillis() - startTime;
		LOGGER.info("启动时间: {}", costTime);
		// 设置css样式
		CssLoaderUtils.addDefaultStyle(scene.getStylesheets());

		// Later dialogs use customStage as their parent pane.
		DialogUtils.setParentPane(customStage);

		asyncRun(primaryStage, customStage, costTime);
	}

	/**
	 * 异步调用
	 */
	private void asyncRun(final Stage primaryStage, CustomStage customStage, long costTime) {
		// Runs on a worker thread so run returns at once and the FX thread stays free.
		ThreadUtils.run(() -> {
			appService.supportMinimize();
			// 获取网络监测监听
			NetUtils.getNetStatus();

			// The outer task does not wait for this: it goes straight on to clear the on-top flag
			// through runLater, because the Stage must be changed on the FX thread, while the
			// steps below run in order fifteen seconds later.
			ThreadUtils.schedule(() -> {
				// 后台更新
				mainService.backgroundUpdate(primaryStage);
				// 支持系统指标监控
				SystemEvnMonitor.startMonitor();
				// 升级监听 初始化
				PluginService pluginService = ContextInjectionFactory.make(PluginService.class, context);
				pluginService.initUpdate();
				// CPU性能评级
				PerformanceUtils.cpuRank(primaryStage);
				// 显示系统消息
				sysNewsService.showNews();
				// A new StatService is made from the context for this run instead of being
				// injected as a field.
				StatService statService = ContextInjectionFactory.make(StatService.class, context);
				String version = mainService.getVersion();
				// 上报环境信息
				statService.env(version, "");
				// The startup cost is sent both as the numeric duration and inside the message
				// text.
				statService.duration("pctool/com.prirarix.pctool.app/performance/start-time", costTime,
						"程序启动时间为：" + costTime);
				// 更新Windows安装注册表信息
				try {
					// The registry update is wrapped in try/catch so its failure is logged and
					// shown but failLogHandle still runs afterwards.
					WinInstallRegistryUtils.update("RSSP");
				} catch (Exception e) {
					LOGGER.error("", e);
					DialogUtils.error(e.getMessage());
				}
				// 处理失败的日志记录
				statService.failLogHandle();
			}, 15, TimeUnit.SECONDS);

			// 取消主窗口置顶
			Platform.runLater(() -> primaryStage.setAlwaysOnTop(false));

		});
	}

}
