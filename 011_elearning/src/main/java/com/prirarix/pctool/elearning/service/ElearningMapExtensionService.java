package com.prirarix.pctool.elearning.service;

import com.prirarix.pctool.basic.service.UserService;
import com.prirarix.pctool.common.ui.component.dialog.DialogUtils;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.common.util.fx.LoginDialogUtils;
import com.prirarix.pctool.common.util.misc.ThreadUtils;
import com.prirarix.pctool.common.util.network.NetUtils;
import com.prirarix.pctool.elearning.dto.ElearingMapDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.fx.core.di.LocalInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 其他模块（首页轮播图、消息推送）打开学习地图的关卡页
 */
@Creatable
public class ElearningMapExtensionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElearningMapExtensionService.class);

    @Inject
    @LocalInstance
    private FXMLLoader loader;

    @Inject
    private ElearingService elearingService;

    @Inject
    private UserService userService;

    @Inject
    private Stage primaryStage;

    /**
     * 按地图名称找到学习地图，在主界面打开它的关卡页（返回时回到首页）
     */
    public void gotoMap(StackPane contentPane, String mapName) {
        if (!NetUtils.verfyOnlineTips()) {
            return;
        }
        if (!userService.isLogin()) {
            Platform.runLater(() -> LoginDialogUtils.showLoginDialog(primaryStage));
            return;
        }
        ThreadUtils.run(() -> {
            ElearingMapDto mapDto = null;
            try {
                List<ElearingMapDto> mapList = elearingService.getMapList(1, mapName);
                for (ElearingMapDto dto : mapList) {
                    if (mapName.equals(dto.getMapName())) {
                        mapDto = dto;
                        break;
                    }
                }
            } catch (Exception e) {
                LOGGER.error("获取学习地图失败", e);
            }
            if (mapDto == null) {
                DialogUtils.info("未找到学习地图：" + mapName);
                return;
            }
            // 与地图列表页进入关卡页的参数相同，type表示从其他模块进入
            Map<String, Object> map = new HashMap<>();
            map.put("mapid", mapDto.getMapID());
            map.put("mapname", mapDto.getMapName());
            map.put("intro", mapDto.getIntro());
            map.put("lastdays", mapDto.getLastDays());
            map.put("stepnum", mapDto.getStepNum());
            map.put("type", "banner");
            Platform.runLater(() -> FxmlLoaderUtils.show(contentPane, FxmlLoaderUtils.load(loader,
                    "platform:/plugin/com.prirarix.pctool.elearning/fxml/elearning-detail.fxml", map)));
        });
    }
}
