/*
 * Maps exceptions from bridge operations to user dialogs and, for version mismatches, to an update
 * check. The two instanceof chains are independent, so one exception can match a branch in each.
 * updateHandler asks the p2 update service whether a newer controller build exists to decide which
 * side is out of date. update starts a background p2 update dialog unless one already holds the
 * lock.
 */
package com.prirarix.pctool.toolkit.bridge.service;

import com.prirarix.pctool.common.misc.E4Application;
import com.prirarix.mbs.bridge.core.exception.ErrorType;
import com.prirarix.mbs.bridge.core.exception.RpcException;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.exception.VersionNotMatchException;
import com.prirarix.pctool.common.ui.component.dialog_v2.Dialog;
import com.prirarix.pctool.p2.P2UpdateService;
import com.prirarix.pctool.p2.ui.UpdateDialog;

import java.io.IOException;

import javafx.application.Platform;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class BridgeExceptionService {


   private static final Logger LOGGER = LoggerFactory.getLogger(BridgeExceptionService.class);

   @Inject
   protected Stage primaryStage;
   @Inject
   private IProvisioningAgent p2Agent;
   @Inject
   private E4Application e4Application;

   /**
    * Every exception is logged first; a type that matches no branch gets no dialog.
    */
   public void exceptionHandle(StackPane parent, Exception exp) {
      LOGGER.error("", exp);
      if (exp instanceof PctoolException) {
         PctoolException pctoolExp = (PctoolException) exp;
         new Dialog(parent).info(pctoolExp.getMessage());
      } else if (exp instanceof VersionNotMatchException) {
         updateHandler(parent);
      }
      // RpcException error types other than the four handled here are only logged.
      if (exp instanceof RpcException) {
         RpcException rpcExp = (RpcException) exp;
         if (rpcExp.getErrorType() == ErrorType.VERSION_NOT_MATCH) {
            updateHandler(parent);
         } else if (rpcExp.getErrorType() == ErrorType.USERNAME_PASSWORD_ERROR) {
            new Dialog(parent).info("伙伴ID或验证码错误，请确认");
         } else if (rpcExp.getErrorType() == ErrorType.AGENT_OFFLINE) {
            new Dialog(parent)
                  .info("代理端处于离线状态\n1. 检查伙伴ID输入是否正确\n2. 检查代理端是否上线与网络状态是否连通！");
            // An offline agent also triggers a background update attempt after the message.
            update();
         } else if (rpcExp.getErrorType() == ErrorType.SERVER_ERROR) {
            new Dialog(parent).info("服务端错误，重新尝试或联系管理员");
         }
      } else if (exp instanceof IOException) {
         new Dialog(parent).info("连接到代理端失败，请重试");
      }
   }

   private void updateHandler(StackPane parent) {
      Platform.runLater(() -> {
         try {
            // If the controller has an update, the controller is judged outdated and updating
            // starts; otherwise the mismatch is blamed on the controlled side. An IOException from
            // the check shows a detection-failure dialog instead.
            boolean hasUpdate = new P2UpdateService().hasUpdate(p2Agent);
            if (hasUpdate) {
               new Dialog(parent).info("控制端版本过低，请升级软件为最新版本后重试！");
               update();
            } else {
               new Dialog(parent).info("被控端版本过低，请将被控端升级到最新版本后重新尝试连接！");
            }
         } catch (IOException e) {
            LOGGER.error("", e);
            new Dialog(parent).info("控制端软件更新检测失败");
         }
      });
   }

   private void update() {
      // Returns early while a background update holds the lock, so repeated errors do not stack
      // update dialogs.
      if (UpdateDialog.RUN_IN_BACKGROUND_LOCK.isLocked()) {
         return;
      }
      Platform.runLater(() -> {
         UpdateDialog dialog = new UpdateDialog(p2Agent, e4Application, false, primaryStage);
         dialog.runInBackground();
      });
   }
}
