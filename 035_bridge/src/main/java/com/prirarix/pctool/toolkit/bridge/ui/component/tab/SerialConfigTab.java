package com.prirarix.pctool.toolkit.bridge.ui.component.tab;

import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.ui.controller.ConnectSerialConfigController;

import javafx.scene.layout.StackPane;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * 串口配置标签：选择代理端的COM口、编码、波特率后打开 {@link SerialTab}（配置页本身不开隧道）
 */
public class SerialConfigTab extends AbstractTab {

    public SerialConfigTab(ConnectBean connectBean, IEclipseContext context) {
        super(connectBean, context, ProtocolEnum.SERIAL);
    }

    @Override
    protected void appendTab() {
        StackPane tabContent = FxmlLoaderUtils.load(loader,
                "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/connect-serial-config.fxml");
        ConnectSerialConfigController controller = loader.getController();
        setContent(tabContent);
        setClosable(true);
        setText("串口配置");
        setId(connectBean.getAgentId());
        consoleMainController.appendTab(connectBean.getAgentId(), this);
        // 代理端无可用COM口时 init 会关闭本标签
        controller.init(connectBean, this);
    }

    @Override
    public void close() {
        consoleMainController.removeTab(connectBean.getAgentId(), this);
        statService.hints("control-main-page/serial-config-tab/close-btn", "控制端页/串口配置标签/点击关闭标签");
    }
}
