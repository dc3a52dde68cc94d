/*
 * Adds a top settings menu entry that imports device data from a locally installed RIIP client.
 * open checks the login state, finds the install directory and passes it to showConfirmWin.
 * showConfirmWin reuses one confirm dialog and rebinds its first button, which either asks for a
 * directory and loops back into showConfirmWin, or calls importRiipData. importRiipData checks for
 * the RIIP database file and runs the import through ThreadUtils.run behind a progress dialog.
 * Then, on the JavaFX thread, it refreshes the open pages, reports the result and starts a data
 * sync.
 */
package com.prirarix.pctool.basic.extension;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.pctool.basic.service.DataRoamingService;
import com.prirarix.pctool.basic.service.RiipService;
import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.basic.ui.page.DeviceManagerPage;
import com.prirarix.pctool.basic.util.InspectPathUtilsExt;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.service.StatService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.home.ui.page.HomeMainPage;
import com.prirarix.pctool.ui.workbench.extensionpoint.AbstractSettingMenuExtension;

import java.io.File;
import java.sql.SQLException;
import java.util.Objects;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * riip设备数据导入.
 */
public class RiipDataImportSettingMenu extends AbstractSettingMenuExtension {

    private static final Logger LOGGER = LoggerFactory.getLogger(RiipDataImportSettingMenu.class);

    // -------------------------------------------------------------------------
    //
    // Controls
    //
    // -------------------------------------------------------------------------

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    // -------------------------------------------------------------------------
    //
    // Services
    //
    // -------------------------------------------------------------------------
    @Inject
    private UserService userService;

    // riip转换的对话框
    private JFXAlert<Void> importDialog = null;

    /**
     * Started after a completed import so that the imported data is synced.
     */
    @Inject
    private DataRoamingService dataRoamingService;

    @Inject
    private RiipService riipService;

    @Inject
    private StatService statService;

    @Override
    public String getName() {
        return "导入RIIP数据";
    }

    @Override
    public int getOrder() {
        return 4;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void open() {
        // Without a login, the login dialog is shown instead and nothing else runs.
        if (!userService.isLogin()) {
            LoginDialogUtils.showLoginDialog(primaryStage);
            return;
        }

        // 手机号不为空时视为离线授权用户，不支持自动导入
        if (userService.isLogin()) {
            String mobilePhone = userService.getLoginUserOrDefault().getMobilephone();
            // If the logged-in user has a non-blank mobile phone, the method stops here with a
            // message telling the user to import through Excel instead.
            if(StringUtils.isNotBlank(mobilePhone)) {
                DialogUtils.info("离线授权用户不支持RIIP数据自动导入，请将RIIP设备导出Excel后，再以导入Excel的方式进行导入设备！");
                return;
            }
        }
        
        // 获取riip的安装目录
        String exeLocation = "";
        // A PctoolException from the install path lookup goes straight to manual mode and skips
        // the page view record. Any other exception is only logged, which leaves exeLocation
        // empty, so the check below also picks manual mode.
        try {
            exeLocation = InspectPathUtilsExt.getRiipInstallPath("Location");
        } catch(PctoolException e) {
            showConfirmWin("");
            return;
        }catch (Exception e) {
            LOGGER.error("获取注册表信息失败！", e);
        }
        if(StringUtils.isBlank(exeLocation)) {
            showConfirmWin("");
        } else {
            showConfirmWin(exeLocation);
        }
        String id = "pctool/com.prirarix.pctool.ui.workbench/top-setting/import-riip";
        // Recorded whenever the branch above showed the dialog, whether or not a path was found.
        statService.pv(id, "用户打开系统设置中的导入RIIP数据");
    }

    /**
     * Called again for every state change on the same dialog: a blank installPath sets manual mode
     * and a non-blank one sets confirm mode.
     */
    private void showConfirmWin(String installPath) {
        // 提示确认框
        String text = "";
        if (StringUtils.isNotBlank(installPath)) {
            text = new StringBuilder("已找到RIIP目录，是否确认导入？").append("\n").append(installPath).toString();
        } else {
            text = "无法自动检索到RIIP安装目录，请手动指定";
        }
        // 重复调用，保证点击导入后，再次打开可以正常使用
        if (importDialog == null) {
            // The first call creates the dialog with an empty callback, because the button's own
            // click handler, set below, does the work; later calls reuse this dialog.
            importDialog = DialogUtils.confirmWithCallback("导入RIIP数据", text, dialog -> {
            });
        } else {
            // Reuse relies on the dialog pane holding a node with style class jfx-layout-body
            // whose first child is the message Label; the casts throw ClassCastException if the
            // layout differs.
            StackPane body = (StackPane) importDialog.getDialogPane().lookup(".jfx-layout-body");
            Label label = (Label) body.getChildren().get(0);
            label.setText(text);
            importDialog.show();
        }
        // importDialog is non-null here on every path above. The first button's caption follows
        // the mode.
        JFXButton yesBtn = (JFXButton) importDialog.getDialogPane().lookup(".firstBtn");
        if (StringUtils.isNotBlank(installPath)) {
            yesBtn.setText("确定");
        } else {
            yesBtn.setText("手动导入");
        }
        // setOnMouseClicked replaces any earlier handler, so a click acts only on the installPath
        // of the latest call.
        yesBtn.setOnMouseClicked((MouseEvent event) -> {
            if (StringUtils.isBlank(installPath)) {
                // 打开目录
                File file = FileUtils.openDirChoose("请选择RIIP安装目录", primaryStage);
                // Cancelling the chooser returns and leaves the dialog in manual mode. A chosen
                // directory re-enters showConfirmWin, which switches this same dialog to confirm
                // mode with that path.
                if (file == null) {
                    return;
                }
                showConfirmWin(file.getAbsolutePath());
            } else {
                importRiipData(installPath);
            }
        });
    }

    /**
     * 导入riip数据
     */
    private void importRiipData(String installPath) {
        // 获取riip的数据库
        String dbPath = new StringBuilder(String.valueOf(installPath)).append("\\workspace\\db\\health.mv.db").toString();
        // The database is expected at workspace\db\health.mv.db under the install path, joined
        // with backslashes; for an install path of D:\RIIP the file is
        // D:\RIIP\workspace\db\health.mv.db.
        File dbFile = new File(dbPath);
        if (!dbFile.exists()) {
            LOGGER.info(new StringBuilder("读取RIIP数据库失败:").append(dbPath).toString());
            // The dialog is switched back to manual mode before the message is shown, so the user
            // can pick another directory.
            showConfirmWin("");
            DialogUtils.info("未读取到RIIP数据库，请更换RIIP安装目录！");
            return;
        }
        // The confirm dialog closes before the import starts, and the progress dialog takes its
        // place.
        importDialog.close();
        JFXAlert<Void> progress = DialogUtils.progress("数据导入中", this.loader);
        // 开启线程导入数据
        ThreadUtils.run(() -> {
            // UI work on success is wrapped in Platform.runLater so that it runs on the JavaFX
            // application thread.
            try {
                //开始导入数据
                String mString = riipService.importData(installPath);
                Platform.runLater(() -> {
                    // A blank result string skips the page refresh, but the completion message is
                    // still shown and the sync still starts.
                    if (StringUtils.isNotBlank(mString)) {
                        refreshDeviceManagerPage();
                    }
                    DialogUtils.info(new StringBuilder("数据导入完成!").append(mString).toString());
                    // 导入以后同步数据
                    dataRoamingService.syncWithThread(true);
                    String id = "pctool/com.prirarix.pctool.ui.workbench/top-setting/import-riip/complete";
                    statService.func(id, "用户导入了RIIP数据");
                });
            } catch (SQLException e) {
                // A SQLException is reported as a connection failure, and the message asks the
                // user to close the RIIP client and retry.
                LOGGER.error("查询数据表失败：", e);
                DialogUtils.info("建立RIIP数据库连接失败，请先关闭RIIP客户端后重试");
                return;
            } catch (Exception e) {
                LOGGER.error("导入riip数据失败", e);
                DialogUtils.info("导入RIIP数据失败！");
                return;
            } finally {
                // The finally block queues the progress close on both success and failure.
                // Platform.runLater runs tasks in the order they were submitted, so on success the
                // close runs after the result block.
                Platform.runLater(() -> progress.close());
            }
        });
    }

    /**
     * Looks up each page in the inherited context by its class name; a page that is absent from
     * the context is simply skipped.
     */
    private void refreshDeviceManagerPage() {
        // 刷新设备管理页面和主页
        DeviceManagerPage deviceManagerPage = (DeviceManagerPage) this.context
                .get(DeviceManagerPage.class.getName());
        if (Objects.nonNull(deviceManagerPage)) {
            deviceManagerPage.refresh();
        }
        HomeMainPage homeMainPage = (HomeMainPage) this.context
                .get(HomeMainPage.class.getName());
        if (Objects.nonNull(homeMainPage)) {
            homeMainPage.refresh();
        }
    }
}
