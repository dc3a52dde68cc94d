/*
 * Adds a home-page quick entry for the bridge tool, with a fixed icon URI, display name, order 0
 * and a validate that always passes. Opening it hands off to ControlAppService.start and then
 * records a usage statistic.
 */
package com.prirarix.pctool.toolkit.bridge.extension;

import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.home.extensionpoint.IHomeQuickEntry;
import com.prirarix.pctool.toolkit.bridge.service.ControlAppService;

import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeQuickEntry implements IHomeQuickEntry {

   private static final Logger LOGGER = LoggerFactory.getLogger(BridgeQuickEntry.class);

   @Inject
   private StatService statService;
   @Inject
   private ControlAppService bridgeAppService;

   @Override
   public String getIcon() {
      return "platform:/plugin/com.prirarix.pctool.toolkit.bridge/image/bridge-control.png";
   }

   @Override
   public String getName() {
      return "小锐云桥";
   }

   @Override
   public int getOrder() {
      return 0;
   }

   @Override
   public boolean validate() {
      return true;
   }

   /**
    * The container pane and context are not used: start decides by itself whether to launch the
    * agent or the controller window, and the statistic is sent only after start returns.
    */
   @Override
   public void open(StackPane containerPane, IEclipseContext context) {
      bridgeAppService.start();
      statService.func("home-page/bridge-tool", "首页/点击小锐云桥");
   }

}
