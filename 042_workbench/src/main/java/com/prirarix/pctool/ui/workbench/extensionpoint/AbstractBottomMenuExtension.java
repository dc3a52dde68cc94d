/*
 * Base for bottom-menu entries that each own one page of a given BasePage subclass, stacked in the
 * shared injected content pane. open runs on the JavaFX thread and ignores the call when this
 * entry's page name equals the static currentPageName shared by every subclass. Otherwise it
 * records the name, creates the page through preload if none exists, brings it to the front and
 * calls afterLoading. preload builds the page's UI at once, while injection, context registration
 * and postAction follow through ThreadUtils.run and a one-shot latch.
 */
package com.prirarix.pctool.ui.workbench.extensionpoint;

import com.prirarix.pctool.common.ui.base.BasePage;
import com.prirarix.pctool.common.util.misc.ThreadUtils;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBottomMenuExtension {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBottomMenuExtension.class);

	protected BasePage page;
	private Class<? extends BasePage> pageClazz;

	@Inject
	protected StackPane contentPane;

	@Inject
	protected IEclipseContext context;

	@Inject
	protected Stage primaryStage;

	private String pageName = "";
	private boolean isSelect = false;
	private boolean validate = true;
	private int order = 0;
	private String icon = "";
	/**
	 * Static, so one value tracks the active page across all bottom-menu entries, not per
	 * instance.
	 */
	private static String currentPageName = "";
	private boolean preload = false;
	/**
	 * Counted down once, after the page has been injected and registered; it lets the second task
	 * delay postAction until then.
	 */
	private CountDownLatch latch = new CountDownLatch(1);

	public AbstractBottomMenuExtension() {
		super();
	}

	/**
	 * pageClazz needs an accessible no-argument constructor, because preload creates the page with
	 * newInstance.
	 */
	public <T> AbstractBottomMenuExtension(String pageName, String icon, int order, Class<? extends BasePage> pageClazz) {
		this.pageName = pageName;
		this.pageClazz = pageClazz;
		this.icon = icon;
		this.order = order;
	}

	public void preload() {
		try {
			// If construction throws, the error is only logged and page keeps its previous value.
			page = pageClazz.newInstance();
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		ThreadUtils.run(() -> {
			ContextInjectionFactory.inject(page, context);
			// The page is stored in the context under its class's fully qualified name, so other
			// code can look it up by that key.
			context.set(pageClazz.getName(), page);
			latch.countDown();
		});
		// initUi runs on the calling thread and can run before the injection task has finished.
		page.initUi();
		ThreadUtils.run(() -> {
			try {
				latch.await();
			} catch (InterruptedException e) {
				LOGGER.error("", e);
			}
			// postAction is queued on the JavaFX thread only after the latch has opened, so it
			// sees injected fields.
			Platform.runLater(() -> {
				page.postAction();
			});
		});
		// The page is added to the pane only once and pushed to the back, so preloading does not
		// cover the page now shown.
		if (!contentPane.getChildren().contains(page)) {
			contentPane.getChildren().add(page);
			page.toBack();
		}
	}

	public void open() {
		Platform.runLater(() -> {
			// Reopening the page that is already current does nothing, and afterLoading is not
			// called again.
			if (pageName.equals(currentPageName)) {
				return;
			}
			currentPageName = pageName;
			if (Objects.isNull(page)) {
				preload();
			}
			page.toFront();
			afterLoading();
		});
	}

	/**
	 * Hook run after each switch to this page, once the page is in front; it is empty here.
	 */
	public void afterLoading() {
	}

	public String getPageName() {
		return pageName;
	}

	protected void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public boolean isSelect() {
		return isSelect;
	}

	protected void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public boolean isValidate() {
		return validate;
	}

	protected void setValidate(boolean validate) {
		this.validate = validate;
	}

	public int getOrder() {
		return order;
	}

	protected void setOrder(int order) {
		this.order = order;
	}

	public String getIcon() {
		return icon;
	}

	protected void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean isPreload() {
		return preload;
	}

	public void setPreload(boolean preload) {
		this.preload = preload;
	}

}
