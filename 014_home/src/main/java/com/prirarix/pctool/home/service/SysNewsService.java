/*
 * Fetches the type-0 news item from the server after a connectivity check. If the item is enabled
 * and aimed at all versions or at this bundle's version, its banner image is shown in a dialog.
 * Clicking the image opens the news URL in the desktop browser and closes the dialog. The dialog
 * field is shared between the code that opens it and the click handler that closes it.
 */
package com.prirarix.pctool.home.service;

import com.jfoenix.controls.JFXAlert;
import com.prirarix.pctool.common.exception.NetworkException;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.common.util.network.HttpClientUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.common.util.serial.GsonUtils;
import com.prirarix.pctool.home.dto.SysNewsDto;

import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class SysNewsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SysNewsService.class);

    /**
     * Assigned inside the runLater block when the dialog opens; the click handler reads it later
     * to close it.
     */
    private JFXAlert<Void> dialog;


    public void showNews() {
        try {
            SysNewsDto sysNewsDto = getSysNewsDto(0);
            if (Objects.isNull(sysNewsDto)) {
                return;
            }

            // Nodes and the dialog are built on the JavaFX application thread, so showNews returns
            // before the dialog appears.
            Platform.runLater(() -> {
                ImageView imageView = new ImageView(sysNewsDto.getBannerUrl());
                imageView.setFitHeight(540);
                imageView.setPreserveRatio(false);
                imageView.setOnMouseClicked(event -> {
                    DesktopUtils.browse(sysNewsDto.getUrl());
                    dialog.close();
                });
                StackPane stackPane = new StackPane(imageView);

                stackPane.setPrefWidth(880);
                stackPane.setPrefHeight(580);

                dialog = DialogUtils.open(sysNewsDto.getTitle(), stackPane);

            });
        } catch (NetworkException e) {
            // Having no network is expected, so this case is neither shown nor logged.
            return;
        } catch (Exception e) {
            LOGGER.error("获取消息失败！", e);
        }
    }

    public SysNewsDto getSysNewsDto(int type) throws NetworkException, PctoolException {
        // The connectivity check sits outside the try, so its NetworkException reaches the caller
        // unwrapped.
        if (!NetUtils.updateNetStaus()) {
            throw new NetworkException("无网络连接");
        }

        try {
            String url = CommonProperties.BASE_URL + "/anno/api/pctool/sys/news/get?type=" + type;
            String respons = HttpClientUtils.get(url);

            SysNewsDto sysNewsDto = GsonUtils.fromJsonObject(respons, SysNewsDto.class);
            // 判断版本是否一致
            String version = getVersion();
            // 没有开启规则不显示
            if (!sysNewsDto.isEnable()) {
                return null;
            }
            // 配置all规则，或者有该配置的版本
            else if ("all".equalsIgnoreCase(sysNewsDto.getVersions()) || sysNewsDto.getVersions().contains(version)) {
                return sysNewsDto;
            }
            return null;
        } catch (Exception e) {
            // Request, parsing and null-field failures are all wrapped into one PctoolException.
            throw new PctoolException("获取消息失败！", e);
        }
    }

    private String getVersion() {
        // Uses only major.minor.micro of this bundle, so 1.2.3.qualifier becomes "1.2.3".
        Version bundleVersion = FrameworkUtil.getBundle(SysNewsService.class).getVersion();
        String version = new StringBuilder().append(bundleVersion.getMajor()).append(".").append(bundleVersion.getMinor()).append(".")
                .append(bundleVersion.getMicro()).toString();
        return version;
    }
}
