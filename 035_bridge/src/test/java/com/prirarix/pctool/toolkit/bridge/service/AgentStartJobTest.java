package com.prirarix.pctool.toolkit.bridge.service;

import static com.prirarix.pctool.toolkit.bridge.BridgeTestEnv.fx;
import static com.prirarix.pctool.toolkit.bridge.BridgeTestEnv.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.prirarix.pctool.toolkit.bridge.BridgeTestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;

/**
 * Without the agent installed, "open agent" downloads the setup the update description names, then starts it
 * (cmd /k start: the Windows step, which fails here with the program's error dialog).
 */
class AgentStartJobTest {

    @Test
    void missingAgentIsDownloadedFromTheUpdateDescriptionThenStarted() throws Exception {
        IEclipseContext context = BridgeTestEnv.context();
        String base = System.getProperty("pctool.base-url");
        byte[] setup = "MZ stand-in agent setup".getBytes(StandardCharsets.UTF_8);
        BridgeTestEnv.CLOUD_FILES.put("/updater/bridge/fullUpdate.xml", ("<GUP><NeedToBeUpdated>yes</NeedToBeUpdated>"
                + "<Version>2.3.1</Version><Location>" + base + "/download/bridge-agent.exe</Location></GUP>")
                        .getBytes(StandardCharsets.UTF_8));
        BridgeTestEnv.CLOUD_FILES.put("/download/bridge-agent.exe", setup);
        File setupFile = new File("workspace/public/download/software/小锐云桥_v2.3.1.exe");
        Files.deleteIfExists(setupFile.toPath());

        AgentAppService service = ContextInjectionFactory.make(AgentAppService.class, context);
        fx(() -> {
            service.start(BridgeTestEnv.root());
            return null;
        });
        waitFor(() -> BridgeTestEnv.shownTexts().contains("小锐云桥打开失败"), "the start step's answer");
        assertArrayEquals(setup, Files.readAllBytes(setupFile.toPath()));
    }
}
