/*
 * Builds and runs the desktop main window when the E4 context injects this class. run sets up the
 * DI context and the download handler, then builds a native CEF window with its caption hit test,
 * close handling and tray menu. It sizes the window and loads the bundled web page. It then turns
 * extension registry contributions into navigation entries, JS handler beans and RPC services,
 * stored in static maps that getCefJavaField and other code read. The window is shown or hidden
 * depending on the launch protocol query, and slower startup work runs on a background thread.
 * ClosingDialogBinder backs the close-confirmation dialog and stores the user's exit choice.
 */
package com.prirarix.pctool.mainapp;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.net.url.UrlQuery;

import com.prirarix.jfxcef.web.ChromeCore;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.common.service.UncaughtExceptionService;
import com.prirarix.pctool.common.util.app.SystemPreferenceUtils;
import com.prirarix.pctool.extensionpoint.definition.context.NavigationContext;
import com.prirarix.pctool.extensionpoint.definition.items.navigation.INavigationExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.items.tray.ISystemTrayExtensionPoint;
import com.prirarix.pctool.extensionpoint.definition.wrapper.NavigateUrlWrapper;
import com.prirarix.pctool.extensionpoint.definition.wrapper.TrayExtensionWrapper;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.annotation.CefReference;
import com.prirarix.pctool.framework.annotation.CreatableSingleton;
import com.prirarix.pctool.framework.context.DISingletonContext;
import com.prirarix.pctool.framework.context.RpcServiceContext;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.handle.CefFieldFinder;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.handle.DefaultCefWindowBinder;
import com.prirarix.pctool.framework.handle.impl.DefaultInternalDownloadHandler;
import com.prirarix.pctool.framework.jna.User32Ex;
import com.prirarix.pctool.framework.ui.jfxcef.CefConfirmationDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Menu;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.lang.DIUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.mainapp.handle.CopyDataMsgHandler;
import com.prirarix.pctool.mainapp.i18n.MainappNLSMessages;
import com.prirarix.pctool.mainapp.misc.FileProtocolChecker;
import com.prirarix.pctool.mainapp.misc.UrlProtocolChecker;
import com.prirarix.pctool.p2.entity.enums.P2UpdateSourceEnum;
import com.prirarix.pctool.p2.service.P2UpdateService;
import com.prirarix.pctool.p2.service.P2VersionService;
import com.sun.jna.platform.win32.WinDef;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.Data;
import lombok.experimental.Accessors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
@Data
@Accessors(chain = false)
public class MainApp implements AutoCloseable, CefJavaController {
	private static final Logger LOGGER = LoggerFactory.getLogger(MainApp.class);

	/**
	 * 导航拓展点
	 */
	public static final String NAVIGATION_EXTENSION_POINTS = "com.prirarix.pctool.extensionpoint.definition.navigateItems";

	/**
	 * js扩展点
	 */
	public static final String JS_HANDLER_EXTENSION_POINTS = "com.prirarix.pctool.extensionpoint.definition.jsHandlerItems";

	/**
	 * 托盘拓展点
	 */
	public static final String TRAY_EXTENSION_POINTS = "com.prirarix.pctool.extensionpoint.definition.trayItems";

	/**
	 * rpc服务扩展点
	 */
	public static final String RPC_EXTENSION_POINTS = "com.prirarix.pctool.extensionpoint.definition.rpcItems";

	/**
	 * 头部高度为 55
	 */
	private static final int HEADER_HEIGHT = 55;

	/**
	 * 窗口右上角按钮宽度
	 */
	private static final int HEADER_WINDOW_BUTTON_WIDTH = 250;
	
	/**
	 * 拖动区域：宽为右上角按钮区域宽度（从窗口宽度中扣除），高为头部高度
	 */
	private final Rect dropAreaForDpi = new Rect(HEADER_WINDOW_BUTTON_WIDTH, HEADER_HEIGHT);

	/**
	 * E4Context
	 */
	@Inject
	private IEclipseContext e4Context;

	/**
	 * E4EventBroker
	 */
	@Inject
	private IEventBroker eventBroker;

	/**
	 * extensionRegistry
	 */
	@Inject
	private IExtensionRegistry extensionRegistry;

	/**
	 * uncaughtExceptionService
	 */
	@Inject
	private UncaughtExceptionService uncaughtExceptionService;

	/**
	 * P2UpdateService
	 */
	@Inject
	private P2UpdateService p2UpdateService;

	/**
	 * IProvisioningAgent
	 */
	@Inject
	private IProvisioningAgent p2Agent;

	/**
	 * StatisticsService
	 */
	@Inject
	private StatisticsService statisticsService;

	/**
	 * E4Application
	 */
	@Inject
	private E4Application e4Application;

	/**
	 * CefWindow
	 */
	private CefWindow cefWindow;

	/**
	 * P2VersionService
	 */
	private P2VersionService p2VersionService = new P2VersionService();

	private static final int OPEN_BRIDGET = 1;
	private static final int CHECK_UPDATE = 2;
	private static final int EXIT = 3;

	/**
	 * jsHandlerConfigElementList
	 */
	private final List<IConfigurationElement> jsHandlerConfigElementList = Collections
			.synchronizedList(new ArrayList<>());

	/**
	 * rpcServiceConfigElementList
	 */
	private final List<IConfigurationElement> rpcServiceConfigElementList = Collections
			.synchronizedList(new ArrayList<>());

	/**
	 * 初始化运行环境
	 *
	 */
	@PostConstruct
	public void run(IExtensionRegistry registry) {
		// Any exception during startup is logged and swallowed, so a failure partway leaves
		// whatever was already built and skips every later step, including asyncRun.
		try {
			// The injected E4 context is handed to DIUtils before any window or extension object
			// is created.
			DIUtils.setContext(e4Context);
			uncaughtExceptionService.config();

			// A single handler instance is registered both as a download event listener and as the
			// internal download handler.
			DefaultInternalDownloadHandler downloadHandler = new DefaultInternalDownloadHandler();
			ChromeCore.getDownloadHandler().addDownloadEventListener(downloadHandler);
			ChromeCore.getDownloadHandler().setInternalDownloadHandler(downloadHandler);

			// The window is only configured here and becomes real at build(), so the hit test,
			// close, status, message and tray handlers are all attached beforehand.
			cefWindow = new CefWindow(E4Application.LP_CLASS_NAME, SoftwareContext.APPLICATION_NAME);
			cefWindow.setDbClickRestoreWindow(true);
			cefWindow.setCaptionHitTest(this::doCaptionHitTest);
			cefWindow.defaultWindowProc();
			cefWindow.addWindowCloseEventHandler(this::onClosingEvent);
			cefWindow.addWindowStatusChangedEventHandler(status -> JfxCefUtils
					.dispatchEvent(new CustomEvent("dialog", "windowStatusChange", status)));
			cefWindow.addWindowMessageHandler(new CopyDataMsgHandler());

			// 加载系统托盘
			initializeTray(registry);

			cefWindow.build();

			// 初始化窗口显示的宽高，默认为 1280 * 720
			int w = Integer.parseInt(System.getProperty("w", "1280"));
			// Size comes from the w and h system properties, defaulting to 1280 by 720; a
			// non-numeric value throws NumberFormatException and aborts startup through the outer
			// catch.
			int h = Integer.parseInt(System.getProperty("h", "720"));

			// The same width and height serve as both minimum and initial size, so the window
			// cannot be made smaller than it opens.
			cefWindow.adjustMinSizeForDpi(w, h);
			cefWindow.adjustSizeForDpi(w, h);
			cefWindow.moveCenter();

			String symbolicName = FrameworkUtil.getBundle(MainApp.class).getSymbolicName();
			cefWindow.loadUrl(Constants.MAIN_APP_LOAD_URL, "http://platform/plugin/" + symbolicName + "/web/index.html");

			cefWindow.bindJavaMethods(this);
			// Destroying the main window exits the JavaFX platform.
			cefWindow.addWindowDestroyEventHandler(event -> Platform.exit());
			JfxCefUtils.initialize(cefWindow, this);

			// 再加载拓展栏
			this.loadNavigationExtensionPoints(registry);

			// 加载jsHandle参数文件
			this.loadJsHandlerExtensionPoints(registry);

			// 加载rpc服务文件
			this.loadRpcServiceExtensionPoints(registry);

			// The window is hidden only when the protocol query has isHideMainWindow equal to
			// exactly "true" (case-sensitive); a missing query, an empty map, "TRUE" or any other
			// value shows it.
			boolean isShowWindow = true;

			UrlQuery urlQuery = UrlProtocolChecker.checkAndInvokeProtocol(cefWindow);
			if (urlQuery != null) {
				Map<CharSequence, CharSequence> queryMap = urlQuery.getQueryMap();
				if (MapUtil.isNotEmpty(queryMap)) {
					CharSequence value = queryMap.getOrDefault("isHideMainWindow", "false");
					if ("true".contentEquals(value)) {
						isShowWindow = false;
					}
				}
			}

			if (isShowWindow) {
				cefWindow.showWindow();
			} else {
				cefWindow.hideWindow();
			}

			// 判断协议是否传递了，传递了则弹窗
			UrlProtocolChecker.check(cefWindow);
			// 判断文件是否是属于配置文件，是则弹窗
			FileProtocolChecker.check(cefWindow);

			// 记录启动时长
			long startTime = Long.parseLong(System.getProperty("eclipse.startTime"));
			// costTime is wall-clock milliseconds since eclipse.startTime, e.g. a start of 1000
			// and a current time of 4500 give 3500; if that property is absent, parseLong throws
			// and asyncRun never runs.
			long costTime = System.currentTimeMillis() - startTime;
			LOGGER.info("eclipse.startupDuration: {}", costTime);
			System.setProperty("eclipse.startupDuration", Long.toString(costTime));

			this.asyncRun(costTime);
		} catch (Exception e) {
			LOGGER.error("Initial environment startup failed：{}", e.getMessage(), e);
		}
	}

	/**
	 * There are three outcomes: if exit tips are enabled, a dialog opens and the close is
	 * consumed; if tips are off and the exit setting is false, the window is hidden to the tray;
	 * otherwise the event is left unconsumed and the window closes.
	 */
	public void onClosingEvent(Event event) {
		boolean exitSetting = SystemPreferenceUtils.getAppExitSetting();
		boolean showExitTips = !SystemPreferenceUtils.getAsBoolean("app.exit.not-tips", false);
		if (Boolean.TRUE.equals(showExitTips)) {
			boolean iconic = cefWindow.isIconic();
			ClosingDialogBinder binder = new ClosingDialogBinder();
			// When the main window is minimized, the dialog gets no owner and false for the flag;
			// the current exit setting is passed to the page as a string.
			CefDialog cefDialog = CefDialogUtils.openDialog(iconic ? null : cefWindow, !iconic, new Rect(400, 252),
					MainappNLSMessages.mainapp_close_tips,
					"http://platform/plugin/com.prirarix.pctool.framework/web/close-winodw/component/close_tip.vue", binder,
					Collections.singletonMap("appExitSetting", String.valueOf(exitSetting)));
			// The binder receives the dialog only after it is opened, so its requestClose acts on
			// this dialog.
			binder.setCurrentWindow(cefDialog);
			event.consume();
		} else if (!Boolean.TRUE.equals(exitSetting)) {
			cefWindow.hideWindow();
			event.consume();
		}
	}

	/**
	 * 初始化系统托盘
	 * 
	 * @param registry
	 * @throws CoreException
	 */
	@SuppressWarnings("restriction")
	private void initializeTray(IExtensionRegistry registry) throws CoreException {
		IConfigurationElement[] configElementList = registry.getConfigurationElementsFor(TRAY_EXTENSION_POINTS);
		// A null result is treated as no contributions, so the tray is still created with an empty
		// menu.
		configElementList = configElementList == null ? new IConfigurationElement[0] : configElementList;
		LOGGER.info("system tray extension point size={}", configElementList.length);
		List<TrayExtensionWrapper> trayExtensionWrapperList = new LinkedList<>();
		for (IConfigurationElement element : configElementList) {
			// A CoreException here propagates to run's catch and stops the remaining startup.
			// Every contributed object is created and injected, but only ISystemTrayExtensionPoint
			// ones contribute a menu entry.
			Object obj = element.createExecutableExtension("class");
			ContextInjectionFactory.inject(obj, e4Context);
			if (obj instanceof ISystemTrayExtensionPoint) {
				ISystemTrayExtensionPoint systemTrayItem = (ISystemTrayExtensionPoint) obj;
				TrayExtensionWrapper wrapper = systemTrayItem.createTrayExtension();
				LOGGER.info("load extension points system tray wrapper ：{}", wrapper.toString());
				trayExtensionWrapperList.add(wrapper);
			}
		}
		Map<Integer, Menu> trayMap = new TreeMap<>();
		if (!trayExtensionWrapperList.isEmpty()) {
			// Wrappers are ordered by descending sort only to settle duplicate ids: the merge
			// keeps the first, i.e. the higher sort. The TreeMap then orders menu entries by
			// ascending id. For example, two entries with id 3 and sorts 1 and 5 keep the sort-5
			// entry.
			trayMap = trayExtensionWrapperList.stream()
					.sorted(Comparator.comparing(TrayExtensionWrapper::getSort).reversed())
					.collect(Collectors.toMap(TrayExtensionWrapper::getId,
							item -> new Menu(item.getId(), item.getLabel(), item.getConsumer()), (u, v) -> u,
							TreeMap::new));
		}
		// The tray icon resource id comes from the product.icon-id integer property, defaulting to
		// 401.
		cefWindow.setNotifyIcon(Integer.getInteger("product.icon-id", 401), SoftwareContext.APPLICATION_NAME,
				trayMap.values());
		// An effectively final copy is needed because trayMap is reassigned above and the lambda
		// captures it.
		Map<Integer, Menu> finalTrayMap = trayMap;
		cefWindow.setMenuEventHandler(menuId -> {
			// Tray clicks are routed by menu id. An entry without a consumer shows a one-button
			// warning dialog that closes itself when clicked.
			Menu menu = finalTrayMap.get(menuId);
			if (menu.getConsumer() != null) {
				menu.getConsumer().accept(null);
			} else {
				CefConfirmationDialog warningDialog = CefConfirmationDialog.of(cefWindow, true,
						MainappNLSMessages.mainapp_warm_tips, MainappNLSMessages.mainapp_warm_message,
						CefConfirmationDialog.TipType.WARNING, new CefDialog.Button[] {
								new CefDialog.Button(MainappNLSMessages.mainapp_confirm, CefDialog.ButtonType.PRIMARY) });
				warningDialog.setOnCommandClicked((d, index) -> warningDialog.requestClose());
			}
		});
	}

	/**
	 * 异步处理线程
	 */
	private void asyncRun(long costTime) {
		// Cleanup, update check, statistics and log upload run off the startup thread so they do
		// not delay showing the window.
		ThreadUtils.run(() -> {
			// Removes a setup-temp directory under the working directory when it exists.
			File setupTempDir = new File(System.getProperty("user.dir") + "/setup-temp");
			if (setupTempDir.exists()) {
				FileUtils.deleteDir(setupTempDir);
			}

			// Updates are checked only outside dev mode, silently unless pctool.silent.update is
			// set to something other than true.
			if (!Constants.isDev()) {
				boolean isSilentUpdate = Boolean.parseBoolean(System.getProperty("pctool.silent.update", "true"));
				p2UpdateService.checkUpdate(P2UpdateSourceEnum.LAUNCHER, isSilentUpdate);
			}

			statisticsService.duration("pctool/com.prirarix.pctool.app/performance/start-time",
					MainappNLSMessages.mainapp_launcher_success, costTime);
			statisticsService.env(SoftwareContext.VERSION, "", costTime);

			// 延迟60秒，上传日志
			ThreadUtils.runLater(uncaughtExceptionService::uploadLogs, 60L, TimeUnit.SECONDS);
		});
	}

	/**
	 * 加载拓展插件
	 *
	 * @param registry
	 * @throws CoreException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void loadNavigationExtensionPoints(IExtensionRegistry registry) throws CoreException {
		// 加载拓展插件
		IConfigurationElement[] configElementList = registry.getConfigurationElementsFor(NAVIGATION_EXTENSION_POINTS);
		LOGGER.info("load extension points size：{}", configElementList.length);

		// 先清空静态变量中的navigate
		NavigationContext.clearAll();

		// Elements are ordered by their sort attribute, with 999 when it is missing, e.g. 5,
		// absent, 1 becomes 1, 5, 999; a non-numeric sort throws NumberFormatException.
		List<IConfigurationElement> sortedConfigElements = Arrays
				.stream(configElementList).sorted(
						(a, b) -> {
							Integer aSort = a.getAttribute("sort") == null ? 999 : Integer.parseInt(a.getAttribute("sort"));
							Integer bSort = b.getAttribute("sort") == null ? 999 : Integer.parseInt(b.getAttribute("sort"));
							return aSort - bSort;
						}
				)
				.collect(Collectors.toList());
		List<NavigateUrlWrapper> navigateLists = new LinkedList<>();

		for (IConfigurationElement element : sortedConfigElements) {
			LOGGER.info("load extension points ：{}", element.getDeclaringExtension());
			Object obj = element.createExecutableExtension("class");
			ContextInjectionFactory.inject(obj, e4Context);
			if (obj instanceof INavigationExtensionPoint) {
				INavigationExtensionPoint navigationItem = (INavigationExtensionPoint) obj;
				NavigateUrlWrapper urlWrapper = navigationItem.createNavigate();
				LOGGER.info("load extension points urlWrapper：{}", urlWrapper.toString());
				navigateLists.add(urlWrapper);
			}
		}

		if (!navigateLists.isEmpty()) {
			// 对拓展插件进行排序
			List<NavigateUrlWrapper> sortedNavigateUrls = navigateLists.stream()
					.sorted(Comparator.comparing(NavigateUrlWrapper::getSort)).collect(Collectors.toList());
			NavigationContext.NAVIGATE_URL_WRAPPERS.addAll(sortedNavigateUrls);
		}
	}

	/**
	 * 加载JS工具文件
	 * 
	 * @param registry
	 */
	private void loadJsHandlerExtensionPoints(IExtensionRegistry registry) {
		// Elements are appended to a field that is never cleared, so a later call would re-create
		// objects for all earlier elements as well.
		jsHandlerConfigElementList
				.addAll(Arrays.asList(registry.getConfigurationElementsFor(JS_HANDLER_EXTENSION_POINTS)));

		jsHandlerConfigElementList.forEach(element -> {
			try {
				Object obj = element.createExecutableExtension("class");
				// Only CefFieldFinder objects are registered. @Singleton or @CreatableSingleton
				// classes keep this instance in the E4 context and the singleton maps; for other
				// classes the instance is discarded and only the class is recorded.
				if (obj instanceof CefFieldFinder) {
					Class<?> clazz = obj.getClass();
					Annotation singleton = clazz.getAnnotation(Singleton.class);
					if (singleton != null) {
						e4Context.set(clazz.getName(), obj);
						DISingletonContext.SINGLETON_INSTANCE_CLASS_MAP.put(clazz, obj);
						DISingletonContext.SINGLETON_INSTANCE_NAME_MAP.put(clazz.getName(), obj);
						NavigationContext.JS_HANDLER_BEANS_INSTANCE_MAP.put(clazz.getName(), obj);
					} else {
						singleton = clazz.getAnnotation(CreatableSingleton.class);
						if (singleton != null) {
							e4Context.set(clazz.getName(), obj);
							DISingletonContext.SINGLETON_INSTANCE_CLASS_MAP.put(clazz, obj);
							DISingletonContext.SINGLETON_INSTANCE_NAME_MAP.put(clazz.getName(), obj);
							NavigationContext.JS_HANDLER_BEANS_INSTANCE_MAP.put(clazz.getName(), obj);
						}
					}
					// Every handler class is recorded by name, which lets getCefJavaField build
					// fresh instances of non-singleton handlers.
					NavigationContext.JS_HANDLER_BEANS_MAP.put(clazz.getName(), clazz);
				}
			} catch (Exception e) {
				LOGGER.error("Failed to initialize JSHandle, please check", e);
			}
		});

		// Injection waits until every singleton is stored in the E4 context under its class name,
		// so singleton handlers can receive one another. One handler failing is logged without
		// stopping the rest.
		NavigationContext.JS_HANDLER_BEANS_INSTANCE_MAP.values().forEach(obj -> {
			try {
				ContextInjectionFactory.inject(obj, e4Context);
			} catch (Exception e) {
				LOGGER.error("Failed to initialize JSHandle, please check", e);
			}
		});
	}

	/**
	 * 加载rpc服务扩展点
	 * 
	 * @param registry
	 */
	private void loadRpcServiceExtensionPoints(IExtensionRegistry registry) {
		// As with JS handlers, elements accumulate in the field list while the static RPC map is
		// cleared and rebuilt from the whole list.
		rpcServiceConfigElementList.addAll(Arrays.asList(registry.getConfigurationElementsFor(RPC_EXTENSION_POINTS)));
		// 清空全局变量rpcService
		RpcServiceContext.clearAll();
		// 遍历rpcService扩展点
		rpcServiceConfigElementList.forEach(element -> {
			try {
				Object obj = element.createExecutableExtension("class");
				Class<?> clazz = obj.getClass();
				// 查看是否是CefReference注解
				if (clazz.isAnnotationPresent(CefReference.class)) {
					CefReference reference = clazz.getAnnotation(CefReference.class);
					String classname = reference.name();
					if (classname.isEmpty()) {
						classname = clazz.getName();
					}
					e4Context.set(clazz.getName(), obj);
					RpcServiceContext.RPC_SERVICE_WRAPPERS_MAP.put(classname, obj);
					// Each service is injected right after it is stored, so it can only receive
					// services registered before it. A failed injection is logged, but the object
					// stays in the map.
					ContextInjectionFactory.inject(obj, e4Context);
				}
			} catch (Exception e) {
				LOGGER.error("Failed to initialize JSHandle, please check", e);
			}
		});

	}

	/**
	 * 标题栏拖动区域判断
	 * 
	 * @param lParam
	 * @return
	 */
	private boolean doCaptionHitTest(WinDef.LPARAM lParam) {
		// The drag area is recomputed on every hit test, so a DPI change is picked up without any
		// other notification.
		dropAreaForDpi.adjustWindowForDpi(cefWindow.getDpi());
		int x = User32Ex.getXlParam(lParam);
		int y = User32Ex.getYlParam(lParam);
		// A point counts as caption only strictly inside the header strip, left of the window
		// buttons. For example, with width 1280, a scaled button width of 250 and a header of 55,
		// x must be 1 to 1029 and y 1 to 54.
		boolean xp = x > 0 && x < cefWindow.getWidth() - dropAreaForDpi.getDpiWidth();
		boolean yp = y > 0 && y < dropAreaForDpi.getDpiHeight();
		return xp && yp;
	}

	@Override
	public void close() {
		cefWindow.close(true);
	}

	/**
	 * The singleton cache wins first; otherwise each call makes a new injected instance of the
	 * registered class; unknown names return null.
	 */
	public Object getCefJavaField(String filedName) {
		// 优先单例缓存
		Object obj = NavigationContext.JS_HANDLER_BEANS_INSTANCE_MAP.get(filedName);
		if (obj != null) {
			return obj;
		}

		@SuppressWarnings("unchecked")
		Class<CefFieldFinder> clazz = (Class<CefFieldFinder>) NavigationContext.JS_HANDLER_BEANS_MAP.get(filedName);
		if (clazz != null) {
			return ContextInjectionFactory.make(clazz, e4Context);
		}

		return null;
	}

	// =========================关闭提示弹窗绑定=======================================
	public static class ClosingDialogBinder extends DefaultCefWindowBinder<CefDialog> {

		@CefMethod
		public void onBtnCloseClicked() {
			// 先关闭主窗口
			CefWindow mainWindow = JfxCefUtils.getMainWindow();
			if (mainWindow != null) {
				mainWindow.close(true);
			}
			this.requestClose();
		}

		/**
		 * The return value is 1 only when appExitSetting is Boolean.TRUE, and 0 for false or null;
		 * not-tips is stored as true only for a TRUE checkbox.
		 */
		@CefMethod
		public Integer exitSetting(@CefParam("tipCheckBox") Boolean tipCheckBox,
				@CefParam("appExitSetting") Boolean appExitSetting) {
			SystemPreferenceUtils.putAsBoolean("app.exit.setting", SystemPreferenceUtils.getAppExitSetting());
			SystemPreferenceUtils.putAsBoolean("app.exit.not-tips", Boolean.TRUE.equals(tipCheckBox));
			SystemPreferenceUtils.putAsBoolean("app.exit.setting", appExitSetting);
			return Boolean.TRUE.equals(appExitSetting) ? 1 : 0;
		}

		@CefMethod
		public void exitAppToSystemTray() {
			CefWindow mainWindow = JfxCefUtils.getMainWindow();
			if (mainWindow != null) {
				mainWindow.hideWindow();
			}
		}
	}
}
