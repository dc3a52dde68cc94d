/*
 * Holds the startup helpers MainApp calls: a rendering-pipeline check, asynchronous injection of
 * workbench components, title and version text, and a background p2 update. The e4 injector
 * creates it through @Creatable and supplies the p2 provisioning agent, the E4Application and the
 * shared context. getTitle builds on getVersion. fieldInject and backgroundUpdate hand their work
 * to other threads, so callers return immediately.
 */
package com.prirarix.pctool.app.service;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.pctool.app.Activator;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.p2.ui.UpdateDialog;
import com.prirarix.pctool.ui.workbench.ui.component.CustomStage;
import com.prirarix.pctool.ui.workbench.ui.page.WorkbenchPage;
import com.sun.prism.GraphicsPipeline;
import com.sun.prism.impl.PrismSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class MainAppService {
	private static final Logger LOGGER = LoggerFactory.getLogger(MainAppService.class);

	@Inject
	private IProvisioningAgent p2Agent;
	@Inject
	private E4Application e4Application;

	@Inject
	private IEclipseContext context;

	/**
	 * field inject.
	 *
	 * 异步注入上下文对象,失败时提示重复启动并退出
	 */
	public void fieldInject(WorkbenchPage workbenchPage, CustomStage customStage) {
		// Runs on a worker thread. Any exception from injecting either component or creating
		// UserService opens an error dialog whose two callbacks both end the process with
		// System.exit(0).
		ThreadUtils.run(() -> {
			try {
				/**
				 * 添加上下文对象，通过依赖注入实现
				 */
				ContextInjectionFactory.inject(workbenchPage, context);
				ContextInjectionFactory.inject(customStage, context);
				/**
				 * 通过依赖注入创建UserService
				 */
				final UserService service = ContextInjectionFactory.make(UserService.class, context);
			} catch (Exception e) {
				DialogUtils.error("小锐云服Pro 已启动，请不要重复启动", (JFXAlert<Void> dialog1) -> System.exit(0),
						(JFXAlert<Void> dialog2) -> System.exit(0));
			}
		});
	}

	/**
	 * 获取主界面title
	 *
	 * @return string
	 */
	public String getTitle() {
		return "小锐云服 Pro " + getVersion();
	}

	public String getVersion() {
		// Only major.minor.micro of the bundle version is used, so the qualifier is dropped. For
		// example, 2.3.1 with suffix beta gives v2.3.1_beta, and a blank or missing suffix gives
		// v2.3.1.
		final Version version = Activator.getContext().getBundle().getVersion();
		String versionSuffix = System.getProperty("pctool.version.suffix");
		String suffix = "";
		if (StringUtils.isNotBlank(versionSuffix)) {
			suffix = "_" + versionSuffix;
		}
		String versionNumber = version.getMajor() + "." + version.getMinor() + "." + version.getMicro() + suffix;
		return "v" + versionNumber;
	}

	/**
	 * 检测当前的渲染管道,如不是D3D,则通过反射修改PrismSettings.disableEffects,关闭显示特效.
	 */
	public void d3dDetect() {
		try {
			final GraphicsPipeline graphicsPipeline = GraphicsPipeline.getPipeline();
			// The simple class name is matched case-insensitively by prefix, so D3DPipeline counts
			// as D3D and ES2Pipeline does not.
			final String pipeline = graphicsPipeline.getClass().getSimpleName();
			LOGGER.info("渲染管道 ==> {}", pipeline);
			// D3D渲染时不做处理
			final boolean isD3d = pipeline.toLowerCase().startsWith("d3d");
			if (isD3d) {
				return;
			}
			// 关闭显示特效
			// 使用JAVA反射,把disableEffects改为true
			final Field field = PrismSettings.class.getDeclaredField("disableEffects");
			// Clearing FINAL in the Field's own modifiers lets set write the static final field.
			// Any reflection failure is caught and logged, and effects stay as they were.
			final Field modifiersField = Field.class.getDeclaredField("modifiers");
			modifiersField.setAccessible(true);
			// 去掉字段的final修饰符
			modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
			// The target is null because disableEffects is static.
			field.set(null, true);
		} catch (Exception e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * 后台更新 开发环境不进行后台更新
	 */
	public void backgroundUpdate(Stage primaryStage) {
		// 开发环境调试,不启动更新
		if (System.getProperty("eclipse.dev") != null) {
			// The mere presence of eclipse.dev, whatever its value, skips the update.
			return;
		}
		// 更新动作需要在JAVAFX线程中进行
		Platform.runLater(() -> {
			// UpdateDialog is built on the FX thread with the injected agent, the application and
			// the primary stage.
			UpdateDialog updateDialog = new UpdateDialog(p2Agent, e4Application, false, primaryStage);
			// 在后台运行更新
			updateDialog.runInBackground();
		});

	}
}
