/*
 * Common base for the bridge controllers: it holds the injected workbench, stage, FXML loader,
 * statistics service and Eclipse context, and offers empty initUi and initListener hooks for
 * subclasses to override.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller;

import com.prirarix.pctool.common.ui.component.worbench.Workbench;
import com.prirarix.pctool.toolkit.bridge.service.BridgeStatService;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.fx.core.di.LocalInstance;

public abstract class BaseController implements Initializable {
    @Inject
    @Named("bridgeWorkbench")
    protected Workbench bridgeWorkbench;

    @Inject
    @Named("bridgeStage")
    protected Stage bridgeStage;

    /**
     * ConnectMainController uses this loader to load subpages and then fetches the new page's
     * controller from it.
     */
    @Inject
    @LocalInstance
    protected FXMLLoader loader;

    @Inject
    protected BridgeStatService statService;

    @Inject
    protected IEclipseContext context;

    protected void initUi() {
    }

    protected void initListener() {
    }

}
