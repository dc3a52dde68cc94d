package com.prirarix.pctool.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.prirarix.pctool.basic.entity.enums.TaskPackageType;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.crt.extension.inspect.enums.DeviceType;
import com.prirarix.pctool.crt.template.plugin.misc.TaskResult;
import com.prirarix.pctool.inspect.domain.TaskPackage;
import com.prirarix.pctool.inspect.dto.TaskPackageConfigDto;
import com.prirarix.pctool.inspect.service.OfflineInspectService;
import com.prirarix.pctool.inspect.service.TaskDispatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Offline inspection as the file-inspection dialog starts it: OfflineInspectService over imported logs
 * collected with the plugin's script; the dispatcher reads the device from the log with the plugin's driver and
 * runs the rules.
 */
class OfflineInspectJobTest {

    private static final String VERSION = "System description      : Prirarix Switch(S5750) By Prirarix Networks\r\n"
            + "System software version : RGOS 11.4(1)B12\r\nSystem serial number    : G1ABC123\r\n";

    @TempDir
    static Path logs;

    private static File log(String name, String text) throws Exception {
        File file = logs.resolve(name).toFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static TaskPackageConfigDto config() {
        TaskPackageConfigDto config = new TaskPackageConfigDto();
        config.setType(TaskPackageType.FILE);
        config.setTaskName("医院A - 文件巡检");
        return config;
    }

    @Test
    void inspectsAnImportedLog() throws Exception {
        InspectTestEnv.context();
        File log = log("R1.log", "_pluginId_:" + InspectTestEnv.PLUGIN_ID + "\r\nsplitter:!--cmd\r\nR1#!--cmd show version\r\n"
                + "R1#show version\r\n" + VERSION + "R1#\r\n");
        OfflineInspectService service = InspectTestEnv.make(OfflineInspectService.class);
        TaskPackage taskPackage = InspectTestEnv.runToEnd(
                () -> service.createOfflineInspect(config(), "医院A", Collections.singletonList(log.getPath())));

        TaskResult result = TaskResult.fromXmlFile(new File(taskPackage.getTaskItems().get(0).getTaskDir(), "task-result.xml"));
        assertEquals("正常完成", result.getTaskEndState());
        assertEquals("R1", result.getDeviceName());
        assertEquals("S5750", result.getDeviceModel());
        assertEquals("G1ABC123", result.getSerialNumber());
        assertEquals(DeviceType.SWITCHER.getText(), result.getDeviceType()); // from the plugin
        assertEquals(80, result.getRuleResultScore());
    }

    @Test
    void theFileInspectionDialogListsThePluginModelsOnTheFxThread() throws Exception {
        IEclipseContext context = InspectTestEnv.context();
        // outside Equinox @LocalInstance has no supplier, so the plain context value is injected
        context.set(FXMLLoader.class, new FXMLLoader());
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test of this run started it
        }
        List<Boolean> setOnFxThread = new CopyOnWriteArrayList<>();
        CompletableFuture<ComboBox<String>> opened = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/task/offline-inspect.fxml"));
                loader.setControllerFactory(type -> ContextInjectionFactory.make(type, context));
                loader.load();
                @SuppressWarnings("unchecked")
                ComboBox<String> models = (ComboBox<String>) loader.getNamespace().get("driveSearch");
                models.itemsProperty().addListener(changed -> setOnFxThread.add(Platform.isFxApplicationThread()));
                opened.complete(models);
            } catch (Exception e) {
                opened.completeExceptionally(e);
            }
        });
        ComboBox<String> models = opened.get(30, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && setOnFxThread.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(true), setOnFxThread);
        assertEquals(List.of("S5750"), models.getItems());
    }

    @Test
    void aSplitterWithRegexCharactersIsTakenAsText() throws Exception {
        InspectTestEnv.context();
        File log = log("R1-brackets.log", "_pluginId_:" + InspectTestEnv.PLUGIN_ID + "\r\nsplitter:[cmd]\r\nR1#[cmd] show version\r\n"
                + "R1#show version\r\n" + VERSION + "R1#\r\n");
        OfflineInspectService service = InspectTestEnv.make(OfflineInspectService.class);
        TaskPackage taskPackage = InspectTestEnv.runToEnd(
                () -> service.createOfflineInspect(config(), "医院A", Collections.singletonList(log.getPath())));

        TaskResult result = TaskResult.fromXmlFile(new File(taskPackage.getTaskItems().get(0).getTaskDir(), "task-result.xml"));
        assertEquals("S5750", result.getDeviceModel());
        assertEquals("G1ABC123", result.getSerialNumber());
    }

    @Test
    void oneLogWithoutPluginIdRefusesTheWholePackage() throws Exception {
        InspectTestEnv.context();
        File good = log("good.log", "_pluginId_:" + InspectTestEnv.PLUGIN_ID + "\r\nsplitter:!--cmd\r\n");
        File old = log("old.log", "R1#show version\r\n" + VERSION);
        int before = TaskDispatcher.getInstance().getTaskPackages().size();
        OfflineInspectService service = InspectTestEnv.make(OfflineInspectService.class);
        assertThrows(PctoolException.class,
                () -> service.createOfflineInspect(config(), "医院A", Arrays.asList(good.getPath(), old.getPath())));
        assertEquals(before, TaskDispatcher.getInstance().getTaskPackages().size());
    }
}
