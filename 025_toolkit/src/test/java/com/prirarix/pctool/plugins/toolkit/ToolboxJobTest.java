package com.prirarix.pctool.plugins.toolkit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.framework.util.io.ZipUtils;
import com.prirarix.pctool.plugins.toolkit.controller.jshandler.ToolkitJsHandler;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDescDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.AddWebUrlInput;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.ToolkitScriptFile;
import com.prirarix.pctool.plugins.toolkit.handle.InnerWebUrlToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.MyToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.OuterWebUrlToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.VlanTrimToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.service.ToolkitScriptFileService;
import com.prirarix.pctool.plugins.toolkit.service.ToolkitService;
import com.prirarix.pctool.plugins.toolkit.util.ToolkitPathUtilsEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The Toolbox tab's catalogue. A sync with the (stand-in) cloud writes the stored rows, which are then
 * read back with the cloud down; opening a tool picks its handle by tool id first, by tool type second; a tool
 * package and a tool's script zip are downloaded and kept; the user's own tools are added and removed.
 */
class ToolboxJobTest {

    private static final String CLOUD = "[{\"id\":\"network_calc\",\"name\":\"网络计算\",\"showClassified\":\"network_calc\",\"sort\":1,\"indent\":0,"
            + "\"toolkits\":[{\"toolId\":\"subcalc\",\"toolName\":\"subcalc\",\"toolTitle\":\"IPv4子网计算\",\"toolIcon\":\"subcalc.png\","
            + "\"toolType\":7,\"version\":\"2\",\"showClassified\":\"network_calc\",\"sort\":1}]},"
            + "{\"id\":\"network_service\",\"name\":\"网络服务\",\"showClassified\":\"network_service\",\"sort\":2,\"indent\":0,"
            + "\"toolkits\":[{\"toolId\":\"Prirarix_FTP_Server\",\"toolName\":\"Prirarix_FTP_Server\",\"toolTitle\":\"FTP服务器\","
            + "\"toolIcon\":\"ftp_server.png\",\"toolType\":1,\"version\":\"1\",\"showClassified\":\"network_service\",\"sort\":1},"
            + "{\"toolId\":\"log_collect\",\"toolName\":\"log_collect\",\"toolTitle\":\"日志采集\",\"toolIcon\":\"log_collect.ico\","
            + "\"toolType\":1,\"version\":\"1\",\"showClassified\":\"network_service\",\"sort\":2}]}]";

    @Test
    void catalogueSyncsFromCloudAndReadsBackOffline() throws Exception {
        ToolkitService service = ToolkitTestEnv.toolkitService();
        assertEquals(27, ToolkitService.HANDLES.size());
        // nothing stored before the first sync
        assertEquals(List.of(), titles(service.listAllToolkits(null)));

        ToolkitTestEnv.catalogue = CLOUD;
        assertTrue(service.checkForToolkitUpdate());
        List<ToolkitDto> synced = service.listAllToolkits(null);
        assertEquals(List.of("IPv4子网计算", "FTP服务器", "日志采集"), titles(synced));
        // each tool's icon is fetched (saved as .png)
        assertTrue(new File("workspace/public/download/toolIcon/log_collect.png").isFile());
        assertEquals(List.of("FTP服务器"), titles(service.listAllToolkits("ftp")));

        // a later sync rewrites the stored rows where the cloud changed them
        ToolkitTestEnv.catalogue = CLOUD.replace("\"version\":\"2\"", "\"version\":\"3\"");
        service.checkForToolkitUpdate();

        // stored rows, read back while the cloud is down
        ToolkitTestEnv.catalogue = null;
        assertFalse(service.checkForToolkitUpdate());
        ToolkitDescDao descDao = ToolkitTestEnv.make(ToolkitDescDao.class);
        ToolkitDto.Toolkit subcalc = descDao.getToolkitByToolId("subcalc");
        assertEquals("IPv4子网计算", subcalc.getToolTitle());
        assertEquals("3", subcalc.getVersion());
        assertNull(descDao.getIdByToolId("vlan-trim"));
        assertEquals(3, titles(service.listAllToolkits(null)).size());
    }

    @Test
    void openingAToolPicksItsHandleByIdThenByType() throws Exception {
        ToolkitTestEnv.toolkitService();
        assertEquals(VlanTrimToolkitHandle.class, handleOf("vlan-trim", 1));
        assertEquals(InnerWebUrlToolkitHandle.class, handleOf("poe", 7));
        assertEquals(MyToolkitHandle.class, handleOf("my-own-exe", 8));
        assertEquals(OuterWebUrlToolkitHandle.class, handleOf("some-web-site", 2));
        assertThrows(NoSuchElementException.class, () -> handleOf("unknown-built-in", 1));
    }

    @Test
    void aDownloadedToolPackageIsKeptUnderItsNameAndNeedsNoFurtherDownload() throws Exception {
        ToolkitService service = ToolkitTestEnv.toolkitService();
        ToolkitDto.Toolkit tool = ToolkitDto.Toolkit.builder().toolId("tftpd64").toolName("tftpd64.zip").toolType(5)
                .toolIcon("tftpd64.png").downloadUrl(System.getProperty("pctool.base-url") + "/anno/api/tk/toolkit-icon/tftpd64.zip").build();
        File kept = new File(ToolkitPathUtilsEx.getDownloadDir(), "tftpd64.zip");
        Files.deleteIfExists(kept.toPath());
        assertTrue(service.isNeedDownload(tool));
        service.download(tool);
        for (int i = 0; i < 100 && service.isNeedDownload(tool); i++) {
            Thread.sleep(100);
        }
        assertEquals("PNG", Files.readString(kept.toPath()));
    }

    @Test
    void aToolsScriptZipIsKeptAsTheCloudSentIt() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("patch-upgrade/upgrade.lua"));
            out.write("-- 补丁升级\n".repeat(50).getBytes(StandardCharsets.UTF_8));
        }
        ToolkitTestEnv.scriptZip = zip.toByteArray();
        ToolkitScriptFile script = new ToolkitScriptFile();
        script.setScriptFilename("upgrade.lua");
        script.setToolkit("PATCH_UPGRADE");
        script.setFileType("SCRIPT");
        File saved = ToolkitTestEnv.make(ToolkitScriptFileService.class)
                .downloadToolkitScriptZipFile(List.of(script), Files.createTempDirectory("scripts"));
        assertArrayEquals(zip.toByteArray(), Files.readAllBytes(saved.toPath()));
    }

    @Test
    void aToolPackageWithoutFolderEntriesUnpacksEveryFile() throws Exception {
        // the step of CloudDiskToolkitHandle.unZipAndStart after the download: the package unpacks into its folder
        File dir = Files.createTempDirectory("tools").toFile();
        File zip = new File(dir, "tftpd64.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"tftpd64/tftpd64.exe", "tftpd64/tftpd64.ini"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        ZipUtils.unZip(zip, dir.getAbsolutePath());
        assertEquals("tftpd64/tftpd64.exe", Files.readString(new File(dir, "tftpd64/tftpd64.exe").toPath()));
        assertTrue(new File(dir, "tftpd64/tftpd64.ini").isFile());
    }

    @Test
    void aRemovedOwnToolLeavesTheList() throws Exception {
        ToolkitJsHandler page = ToolkitTestEnv.make(ToolkitJsHandler.class);
        AddWebUrlInput web = new AddWebUrlInput();
        web.setWebName("wiki");
        web.setWebUrl("http://wiki.example/");
        page.addMyWebTool(web);
        List<ToolkitDto.Toolkit> mine = page.listMyTool(null);
        assertEquals(List.of("wiki"), mine.stream().map(ToolkitDto.Toolkit::getToolTitle).collect(Collectors.toList()));
        // the page has the toolId that listMyTool gave it
        page.removeMyTool(mine.get(0).getToolId());
        assertEquals(List.of(), page.listMyTool(null));
    }

    private static Class<?> handleOf(String toolId, int toolType) {
        ToolkitHandle[] found = new ToolkitHandle[1];
        ToolkitService.handleTool(ToolkitDto.Toolkit.builder().toolId(toolId).toolType(toolType).build(), h -> found[0] = h);
        return found[0].getClass();
    }

    private static List<String> titles(List<ToolkitDto> types) {
        return types.stream().flatMap(t -> t.getToolkits().stream()).map(ToolkitDto.Toolkit::getToolTitle).collect(Collectors.toList());
    }
}
