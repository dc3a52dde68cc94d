package com.prirarix.pctool.toolkit.bridge.ui.controller;

import static com.prirarix.pctool.toolkit.bridge.BridgeTestEnv.fx;
import static com.prirarix.pctool.toolkit.bridge.BridgeTestEnv.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.pctool.common.util.fx.FxmlLoaderUtils;
import com.prirarix.pctool.toolkit.bridge.BridgeTestEnv;
import com.prirarix.pctool.toolkit.bridge.bean.ConnectBean;
import com.prirarix.pctool.toolkit.bridge.dao.RemoteHistoryDao;
import com.prirarix.pctool.toolkit.bridge.entity.RemoteHistory;
import com.prirarix.pctool.toolkit.bridge.service.RemoteHistoryService;
import com.prirarix.pctool.toolkit.bridge.util.BridgePathUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableView;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;

/** Remote history: the page lists the user's sessions, drops those of 90 days and more with their logs. */
class RemoteHistoryJobTest {

    @Test
    void historyPageListsRecentSessionsAndDropsOldOnes() throws Exception {
        IEclipseContext context = BridgeTestEnv.context();
        RemoteHistoryDao dao = ContextInjectionFactory.make(RemoteHistoryDao.class, context);
        // a remote desktop session now, recorded as a tab records it
        ConnectBean desktop = new ConnectBean("30301234", "code");
        desktop.setProtocol(ProtocolEnum.WDSP);
        desktop.setAgentLocalHost("10.0.0.8");
        File recentLog = ContextInjectionFactory.make(RemoteHistoryService.class, context).saveRemoteHistory(desktop);
        // a CLI session four months ago, with its log
        RemoteHistory old = new RemoteHistory();
        old.setId(UUID.randomUUID().toString());
        old.setUserId(BridgeTestEnv.user().getId());
        old.setRemoteId("30309999");
        old.setIp("10.0.0.9");
        old.setProtocol("telnet");
        old.setLogName("20200101000000-telnet-10.0.0.9.log");
        old.setCreatedDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(120)));
        dao.insert(old);
        File oldLog = new File(BridgePathUtils.getBridgeLogDir(), old.getLogName());
        Files.write(oldLog.toPath(), "old session".getBytes());

        FXMLLoader loader = context.get(FXMLLoader.class);
        @SuppressWarnings("unchecked")
        TableView<RemoteHistory> table = fx(() -> {
            FxmlLoaderUtils.load(loader, "platform:/plugin/com.prirarix.pctool.toolkit.bridge/fxml/remote-history.fxml");
            return (TableView<RemoteHistory>) loader.getNamespace().get("tableView");
        });
        waitFor(() -> !table.getItems().isEmpty(), "history rows");
        List<RemoteHistory> shown = fx(() -> table.getItems().stream().filter(h -> h.getRemoteId().startsWith("3030"))
                .collect(Collectors.toList()));
        assertEquals(1, shown.size());
        assertEquals("30301234", shown.get(0).getRemoteId());
        assertEquals("远程桌面", shown.get(0).getProtocol());
        assertEquals(recentLog.getName(), shown.get(0).getLogName());
        assertNull(dao.selectByPrimaryKey(old.getId()));
        assertFalse(oldLog.exists());
    }
}
