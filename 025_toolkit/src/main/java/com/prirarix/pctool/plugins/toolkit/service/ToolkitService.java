/*
 * Keeps the toolbox catalogue in step between the cloud, the local database and an in-memory list
 * of category DTOs, and sends tool actions to pluggable handles. On startup the handles are
 * registered and the list is built from the category and tool-description tables. An update check
 * runs on a fixed pool. It fetches the cloud catalogue and diffs it against the list into static
 * insert/update/delete maps, then applies those maps to the database and rebuilds the list. Icons
 * and QR images queued during the diff are downloaded last. Tool actions find a handle by tool id
 * first, then by tool type, and cache the choice per id. Home-screen selections are stored as
 * Toolkit rows with a null type, keyed by user id.
 */
package com.prirarix.pctool.plugins.toolkit.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;

import com.google.common.collect.Lists;
import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.enums.UserType;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.context.SoftwareContext;
import com.prirarix.pctool.framework.event.jfxcef.CustomEvent;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.ShortcutUtils;
import com.prirarix.pctool.plugins.toolkit.controller.jshandler.ToolkitJsHandler;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDao;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitDescDao;
import com.prirarix.pctool.plugins.toolkit.dao.ToolkitTypeDao;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolKitExCmdDto;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.Toolkit;
import com.prirarix.pctool.plugins.toolkit.entity.ToolkitDesc;
import com.prirarix.pctool.plugins.toolkit.entity.ToolkitType;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ToolType;
import com.prirarix.pctool.plugins.toolkit.handle.AclContentHandle;
import com.prirarix.pctool.plugins.toolkit.handle.AclInformationHandle;
import com.prirarix.pctool.plugins.toolkit.handle.BatchUpgradeToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.BridgeModuleToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.CloudDiskToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.CloudTermServicePortTestToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.ConfigIndexHandle;
import com.prirarix.pctool.plugins.toolkit.handle.DeviceModuleToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.FiberToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.FtpClientHandle;
import com.prirarix.pctool.plugins.toolkit.handle.FtpServerToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.ITCloudDeliveryToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.InnerWebUrlToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.InspectModuleToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.LogDesensitizeToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.Md5VerifyToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.MyToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.NETworkManagerToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.OuterExecuteToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.OuterWebUrlToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.ReliabilityToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.RouteContrastHandle;
import com.prirarix.pctool.plugins.toolkit.handle.SpeedTestToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.SwitchInfoHandle;
import com.prirarix.pctool.plugins.toolkit.handle.SyslogServiceToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.handle.UpgradeChooseTypeHandle;
import com.prirarix.pctool.plugins.toolkit.handle.VlanTrimToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;
import com.prirarix.pctool.plugins.toolkit.util.ToolkitPathUtilsEx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.beetl.sql.core.DSTransactionManager;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single shared instance created through Eclipse dependency injection; most of its state is
 * static, so all callers share one catalogue, one set of diff maps and one set of download queues.
 */
@Creatable
@Singleton
public class ToolkitService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolkitService.class);

    /**
     * Registration order is priority order: handleTool and getAllToolKits both take the first
     * handle that accepts a tool, so a handle registered earlier wins over a later one.
     */
    public static final List<ToolkitHandle> HANDLES = new LinkedList<>();

    /**
     * Cache from tool id to the handle that handleTool first resolved for it; entries are only
     * added, so once a tool id maps to a handle it keeps using that handle.
     */
    private static final Map<String, ToolkitHandle> TOOLKIT_HANDLE_MAP = new HashMap<>();

    /**
     * Four fixed threads with an unbounded queue, so submitted update checks are queued rather
     * than rejected; checkForToolkitUpdate is the only user.
     */
    private static final ThreadPoolExecutor THREAD_POOL = new ThreadPoolExecutor(4, 4,
        0, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), new ThreadUtils.SimpleThreadFactory("async-toolkit-update-check-"));

    /**
     * Tool ids removed from lists shown to GUEST and XIAO_RUI users; it starts empty and nothing
     * in this class adds to it.
     */
    private static final List<String> GUEST_PERSONAL_HIDE_TOOL = Lists.newArrayList();

    /**
     * Relative to the working directory; downloaded icons are written here, and the relative form
     * ICON_PATH plus file name is what gets stored as a tool's iconPath.
     */
    public static final String ICON_PATH = "workspace/public/download/toolIcon/";
    /**
     * Relative to the working directory; getAllToolKits looks for a downloaded QR image here
     * before falling back to the bundled URL.
     */
    public static final String VIDEO_QRCODE_PATH = "workspace/public/download/toolVideoQrcode/";


    @Inject
    private IEclipseContext context;

    @Inject
    private ToolkitDao toolkitDao;

    @Inject
    private ToolkitTypeDao toolKitTypeDao;

    @Inject
    private ToolkitDescDao toolKitDescDao;

    /**
     * Last-resort home-screen tool ids, returned by getDefaultToolkitId only when the cloud call
     * fails and no cached default rows exist.
     */
    private static List<String> DEFAULT_CONIF_TOOL_ID_List = Arrays.asList(
        "bridge-control",
        "robot_pro",
        "failure_collection"
    );

    /**
     * 所有的工具数据集合
     */
    private static List<ToolkitDto> ALL_TOOLKITS_LIST = Lists.newArrayList();

    /**
     * Category diff from the last compareToolType run, keyed by INSERT/UPDATE/DELETE;
     * syncToolkitsDataToDB reads it, so it must be filled by a compare first.
     */
    private static Map<String, List<ToolkitDto>> toolTypeMap = new HashMap<>(3);
    /**
     * Tool diff from the last compareToolkit run, with the same keys and the same fill-then-apply
     * order as toolTypeMap.
     */
    private static Map<String, List<ToolkitDto.Toolkit>> toolkitsMap = new HashMap<>(3);

    /**
     * Tool id to latest cloud version for tools that must be downloaded to update; download()
     * refreshes it from the cloud, and isNeedDownload puts 0 for a tool with no entry yet.
     */
    public static Map<String, Integer> toolkitsVersionMap = new HashMap<>();

    /**
     * Queue of tools whose icon must be fetched, filled by insertToolkitsBatch and the compare
     * methods and drained and cleared at the end of checkForToolkitUpdate.
     */
    public static List<ToolkitDto.Toolkit> toolkitsForIcon = new ArrayList<>();

    /**
     * Queue of tools whose video QR image must be fetched; compareToolkit fills it and
     * checkForToolkitUpdate drains and clears it.
     */
    public static List<ToolkitDto.Toolkit> toolkitsForVideoQrcode = new ArrayList<>();

    /**
     * Recomputed by hasNewTool: true when at least one tool in any category is flagged new.
     */
    public static boolean toolBoxHasNew = false;

    /**
     * Keys of the three lists in toolTypeMap and toolkitsMap.
     */
    private static final String INSERT = "insert";
    private static final String UPDATE = "update";
    private static final String DELETE = "delete";
    /**
     * Module and event names used in the CustomEvent that tells the web page to reload the
     * toolbox.
     */
    private static final String TOOLKIT = "toolkit";
    private static final String RELOAD = "reload";

    /**
     * Base URL of the icons bundled with the plugin, used for a tool whose description has no
     * stored iconPath.
     */
    public static final String TOOL_ICON_PREFIX = "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/image/toolIconV2/";

    /**
     * Base URL of bundled QR images, used when no downloaded copy exists under VIDEO_QRCODE_PATH.
     */
    public static final String TOOL_QRCODE_PREFIX = "http://platform/plugin/com.prirarix.pctool.plugins.toolkit/web/image/toolVideoQrcode/";

    /**
     * Toolkit 初始化时用此方法重新设置数据。
     */
    public void reloadInitialize(List<ToolkitDto> list) {
        // A null or empty argument becomes a fresh empty list, so later forEach calls on the
        // shared list never see null; the reload event then makes the main window's page read the
        // list again.
        ALL_TOOLKITS_LIST = CollectionUtils.isEmpty(list) ? Lists.newArrayList() : list;
        JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow().getEngine(),
            new CustomEvent()
                .setModule(TOOLKIT)
                .setEvent(RELOAD)
                .setDetail(null));
    }


    /**
     * checkForToolkitUpdate joins its future, so this blocks until the cloud sync, database write
     * and image downloads finish before the page is told to reload.
     */
    public void reloadToolkitsList() {
        // 触发重新检查是否有新工具
        checkForToolkitUpdate();
        JfxCefUtils.dispatchEvent(JfxCefUtils.getMainWindow().getEngine(),
            new CustomEvent()
                .setModule(TOOLKIT)
                .setEvent(RELOAD)
                .setDetail(null));
    }


    /**
     * Runs after field injection because injectHandle needs the injected context. The list is
     * loaded only after every handle is registered, since getAllToolKits asks HANDLES whether each
     * tool needs a download to update.
     */
    @PostConstruct
    public void initHandles() {
        try {
            register(new OuterWebUrlToolkitHandle());
            register(new DeviceModuleToolkitHandle());
            register(new BridgeModuleToolkitHandle());
            register(new InspectModuleToolkitHandle());
            register(new CloudTermServicePortTestToolkitHandle());
            register(new AclContentHandle());
            register(new VlanTrimToolkitHandle());
            register(new RouteContrastHandle());
            register(new ConfigIndexHandle());
            register(new AclInformationHandle());
            register(new SwitchInfoHandle());
            register(new FtpClientHandle());
            register(new ReliabilityToolkitHandle());
            register(injectHandle(new MyToolkitHandle()));
            register(injectHandle(new CloudDiskToolkitHandle()));
            //新增网络管理器工具
            register(injectHandle(new NETworkManagerToolkitHandle()));
            register(injectHandle(new OuterExecuteToolkitHandle()));
            register(injectHandle(new InnerWebUrlToolkitHandle()));
            register(injectHandle(new FtpServerToolkitHandle()));
            register(injectHandle(new Md5VerifyToolkitHandle()));
            register(injectHandle(new BatchUpgradeToolkitHandle()));
            // 网络测速
            register(injectHandle(new SpeedTestToolkitHandle()));
            //增加syslog服务
            register(injectHandle(new SyslogServiceToolkitHandle()));
            //增加脱敏工具
            register(injectHandle(new LogDesensitizeToolkitHandle()));

            // 增加升级包选择工具
            register(injectHandle(new UpgradeChooseTypeHandle()));

            // 增加IT云交付工具
            register(injectHandle(new ITCloudDeliveryToolkitHandle()));
            //增加光模块诊断
            register(injectHandle(new FiberToolkitHandle()));
            // Loads from the database only if reloadInitialize has not already supplied a list.
            if (CollectionUtils.isEmpty(ALL_TOOLKITS_LIST)) {
                ALL_TOOLKITS_LIST = getAllToolKits();
            }

            // The Jython copy runs on its own thread so startup does not wait on file I/O; a
            // failure is only logged.
            ThreadUtils.run(() -> {
                try {
                    copyJythonSite();
                } catch (Exception e) {
                    LOGGER.error("jython unzip failed，pls check！！！",e );
                }
            });
        } catch (Exception e) {
            // An exception from any constructor or injection stops the registrations after it and
            // also skips the list load and the Jython copy.
            e.printStackTrace();
        }
    }

    /**
     * Builds one category DTO per ToolkitType row, in the order the DAO returns them, and attaches
     * that category's tool descriptions, looked up by type code. A category with no descriptions
     * gets an empty tool list, and a null grouping map counts as empty.
     */
    private List<ToolkitDto> getAllToolKits() {
        List<ToolkitDto> toolkitDtos = new ArrayList<>();
        List<ToolkitType> kitTypes = this.toolKitTypeDao.getKitTypes();
        Map<String, List<ToolkitDesc>> kitDescGroupByTypeCode = Optional.ofNullable(this.toolKitDescDao.getKitDescGroupByTypeCode()).orElse(Collections.emptyMap());
        kitTypes.forEach((toolkitType) -> {
            List<ToolkitDto.Toolkit> toolkits = new ArrayList<>();
            List<ToolkitDesc> toolkitDescList = Optional.ofNullable(kitDescGroupByTypeCode.get(toolkitType.getTypeCode())).orElse(Collections.emptyList());
            toolkitDescList.forEach((kitDesc) -> {
                // With no stored iconPath the bundled URL is used, e.g. toolIcon "a.png" becomes
                // TOOL_ICON_PREFIX + "a.png"; otherwise the stored path, such as ICON_PATH +
                // "a.png", is used.
                String iconPath = StringUtils.isBlank(kitDesc.getIconPath()) ? TOOL_ICON_PREFIX + kitDesc.getToolIcon() : kitDesc.getIconPath();
                iconPath = !iconPath.startsWith("http") && !iconPath.startsWith("file:") ? "file:///" + new File(iconPath).getAbsolutePath().replace("\\", "/") : iconPath;
                String filePath;
                // A blank QR value is left as is. "HIDDEN" in any case becomes empty, and any
                // other value is rewritten to a local file URL if the image was downloaded,
                // otherwise to the bundled URL.
                if (cn.hutool.core.text.CharSequenceUtil.isNotBlank(kitDesc.getVideoQrcode())) {
                    if (!"HIDDEN".equalsIgnoreCase(kitDesc.getVideoQrcode())) {
                        filePath = new File(VIDEO_QRCODE_PATH + kitDesc.getVideoQrcode()).getAbsolutePath().replace("\\", "/");
                        filePath = FileUtil.exist(filePath) ? "file:///" + filePath : TOOL_QRCODE_PREFIX + kitDesc.getVideoQrcode();
                        kitDesc.setVideoQrcode(filePath);
                    } else {
                        kitDesc.setVideoQrcode("");
                    }
                }

                // The DTO starts with isUpdate false; compareToolkitVersion sets it later on the
                // DTOs in this list when a download-to-update tool has a newer cloud version.
                ToolkitDto.Toolkit dto = ToolkitDto.Toolkit.builder()
                    .toolId(kitDesc.getToolId())
                    .description(kitDesc.getDescription())
                    .downloadUrl(kitDesc.getDownloadUrl())
                    .fileMd5(kitDesc.getFileMd5())
                    .exeLaunchName(kitDesc.getExeLaunchName())
                    .showClassified(kitDesc.getToolkitTypeCode())
                    .sort(kitDesc.getSort())
                    .toolTitle(kitDesc.getToolTitle())
                    .toolIcon(kitDesc.getToolIcon())
                    .toolName(kitDesc.getToolName())
                    .toolType(kitDesc.getToolType())
                    .version(String.valueOf(kitDesc.getVersion()))
                    .webUrl(kitDesc.getWebUrl())
                    .isUpdate(false)
                    .isNew(kitDesc.getIsNew())
                    .videoQrcode(kitDesc.getVideoQrcode())
                    .newFlagVersion(kitDesc.getNewFlagVersion())
                    .iconPath(iconPath).build();
                // anyMatch is used only to stop at the first handle that accepts the tool by id or
                // by type; its result is ignored. A tool with no matching handle keeps the
                // builder's default needDownloadForUpdate. A toolType that does not parse as an
                // integer throws and aborts the whole build.
                HANDLES.stream().anyMatch((it) -> {
                    if (!it.useful(dto.getToolId()) && !it.useful(ToolType.get(Integer.valueOf(dto.getToolType())))) {
                        return false;
                    } else {
                        dto.setNeedDownloadForUpdate(it.isNeedDownloadForUpdate());
                        return true;
                    }
                });
                toolkits.add(dto);
            });
            ToolkitDto toolkitDto = ToolkitDto.builder()
                .id(toolkitType.getTypeCode())
                .name(toolkitType.getName())
                .showClassified(toolkitType.getTypeCode())
                .sort(toolkitType.getSort())
                .toolkits(toolkits)
                .icon(toolkitType.getIcon())
                .selIcon(toolkitType.getSelIcon())
                .indent(toolkitType.getIndent()).build();
            toolkitDtos.add(toolkitDto);
        });
        return toolkitDtos;
    }

    /**
     * 检查更新，同步云端数据
     *
     * @return true 已经同步到数据库
     */
    public boolean checkForToolkitUpdate() {
        try {
            // Runs syncToolkitsData on the pool. If it reports a difference (false), the diff maps
            // are applied to the database and the list is rebuilt. The method returns true when
            // the data already matched or the write succeeded, false when the write or any stage
            // failed.
            return CompletableFuture.supplyAsync(this::syncToolkitsData, THREAD_POOL).thenApply(preResult -> {
                //如果本地和云端数据列表不同，同步数据到数据库
                if (Boolean.FALSE.equals(preResult)) {
                    // Depends on the previous stage having just filled toolTypeMap and toolkitsMap
                    // through compareServerWithLocal.
                    boolean result = this.syncToolkitsDataToDB();
                    //更新内存中对象（从数据库加载）
                    if (result) {
                        LOGGER.info("The database has been updated, reload data");
                        ALL_TOOLKITS_LIST = getAllToolKits();
                    }
                    return result;
                }
                // True means either the catalogue already matched or the database was empty and
                // was bulk-filled inside syncToolkitsData.
                return preResult;
            }).exceptionally(ex -> {
                LOGGER.error("Toolbox detects an error in updating asynchronous thread execution: ", ex);
                this.hasNewTool();
                return false;
            }).whenComplete((result, ex) -> {
                //下载或更新图标
                if (CollUtil.isNotEmpty(toolkitsForIcon)) {
                    toolkitsForIcon.forEach((toolkit) -> {
                        try {
                            String toolIcon = toolkit.getToolIcon();
                            toolIcon = toolIcon.replace(".ico", ".png");
                            String url = cn.hutool.core.text.CharSequenceUtil.format("{}{}{}", Constants.BASE_URL, "/anno/api/tk/toolkit-icon/", toolIcon);
                            String iconPath = ICON_PATH + toolIcon;
                            // Rejects names that would resolve outside ICON_PATH, before anything
                            // is deleted or written.
                            File file = resolveInDir(ICON_PATH, toolIcon);
                            // Removes any existing copy before downloading.
                            FileUtils.deleteQuietly(file);
                            PctoolCloudHttpUtils.download(url, null, file);
                            // A non-numeric version throws here; the catch is per tool, so the
                            // other icons are still processed.
                            this.toolKitDescDao.updateIconPathAndVersionByToolId(toolkit.getToolId(), iconPath, Integer.parseInt(toolkit.getVersion()));
                        } catch (Exception e) {
                            LOGGER.error("Failed to update tool icon, reason: ", e);
                        }
                    });
                    // The list is rebuilt so the new iconPath values reach the page, and the queue
                    // is cleared so the next check does not fetch these icons again.
                    ALL_TOOLKITS_LIST = this.getAllToolKits();
                    toolkitsForIcon.clear();
                }
                //下载或更新自媒体二维码图片
                if (CollUtil.isNotEmpty(toolkitsForVideoQrcode)) {
                    // Blank and "HIDDEN" QR values are skipped; the file name kept is the one
                    // getAllToolKits later looks up under VIDEO_QRCODE_PATH.
                    toolkitsForVideoQrcode.stream().filter((t) -> {
                        return cn.hutool.core.text.CharSequenceUtil.isNotBlank(t.getVideoQrcode()) && !cn.hutool.core.text.CharSequenceUtil.equalsIgnoreCase(t.getVideoQrcode(), "HIDDEN");
                    }).forEach((t) -> {
                        try {
                            String url = cn.hutool.core.text.CharSequenceUtil.format(Constants.BASE_URL + "/anno/api/tk/toolkit-video-qrcode/{}", t.getVideoQrcode());
                            File file = resolveInDir(VIDEO_QRCODE_PATH, t.getVideoQrcode());
                            FileUtils.deleteQuietly(file);
                            PctoolCloudHttpUtils.download(url, null, file);
                        } catch (Exception e) {
                            LOGGER.error("Failed to update the tool video QR code, reason:", e);
                        }
                    });
                    toolkitsForVideoQrcode.clear();
                }
                // Recomputes the new flags after every reload above, so they match the final list.
                this.hasNewTool();
                JfxCefUtils.dispatchEvent((new CustomEvent())
                    .setEvent(TOOLKIT)
                    .setModule(RELOAD));
            }).join();
        } catch (Exception e) {
            // Errors thrown out of join arrive here, and the method returns false.
            LOGGER.error("", e);
            return false;
        }
    }


    /**
     * 解析目录下的文件，文件必须位于该目录内
     */
    private static File resolveInDir(String baseDir, String name) throws IOException {
        // Both paths are canonicalised, so ".." segments and links are resolved before the check.
        // A name such as "." (which is the directory itself) or "../x.png" (which leaves it)
        // raises IOException.
        File base = new File(baseDir).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * find() takes the first "vX.Y.Z" anywhere in the text, and blank input counts as "v1.0.0".
     * The result is a weighted difference: compare("v2.1.0", "v1.9.9") gives (2-1)*10000 = 10000,
     * and compare("v1.2.3", "v1.2.5") gives -2. If either side does not match, the result is 0.
     */
    private static final Pattern REG_VERSION = Pattern.compile("v(\\d+)\\.(\\d+)\\.(\\d+)");
    private static int compareVersion(String a, String b) {
        if (StringUtils.isBlank(a)) {
            a = "v1.0.0";
        }
        if (StringUtils.isBlank(b)) {
            b = "v1.0.0";
        }

        Matcher matcherA = REG_VERSION.matcher(a);
        Matcher matcherB = REG_VERSION.matcher(b);
        // 两个都合法
        if (matcherA.find() && matcherB.find()) {
            int va1 = Integer.parseInt(matcherA.group(1));
            int va2 = Integer.parseInt(matcherA.group(2));
            int va3 = Integer.parseInt(matcherA.group(3));

            int vb1 = Integer.parseInt(matcherB.group(1));
            int vb2 = Integer.parseInt(matcherB.group(2));
            int vb3 = Integer.parseInt(matcherB.group(3));
            if (va1 != vb1) {
                return (va1 - vb1) * 10000;
            }

            if (va2 != vb2) {
                return (va2 - vb2) * 100;
            }

            if (va3 != vb3) {
                return va3 - vb3;
            }
        }

        return 0;
    }

    /**
     * 检查是否存在新工具
     */
    public void hasNewTool() {
        // Clears the global flag and every category flag first, so tools that are no longer new
        // stop showing; anyMatch stops at the first new tool in each category.
        toolBoxHasNew = false;
        ALL_TOOLKITS_LIST.forEach(type -> {
            type.setHasNew(false);
            type.getToolkits().stream().anyMatch(toolkit -> {
                if (toolkit.isNew()) {
                    type.setHasNew(true);
                    toolBoxHasNew = true;
                    return true;
                }
                return false;
            });
        });
    }

    /**
     * 同步工具箱数据到本地，并返回是否需要更新数据库
     *
     * @return false : 数据库数据需要更新  true : 不用更新
     */
    public boolean syncToolkitsData() {
        // Fetches the cloud catalogue and counts local tool rows. An empty table is bulk-filled
        // from the cloud and counts as in sync (true), and only tool rows are written on that
        // path. Otherwise the local list is reloaded and diffed, and the result says whether both
        // sides match.
        try {
            LOGGER.info("{} - Synchronize Toolbox data in the cloud", Thread.currentThread().getName());

            List<ToolkitDto> toolkitDtos = getToolkitDtosFromServer();
            long toolkitCount = this.toolKitDescDao.allCount();

            if (toolkitCount == 0) {
                insertToolkitsBatch(toolkitDtos);
                ALL_TOOLKITS_LIST = getAllToolKits();
                return true;
            }
            // 加载本地所有工具数据
            ALL_TOOLKITS_LIST = getAllToolKits();
            boolean equals = compareServerWithLocal(toolkitDtos);
            LOGGER.info("Are local and cloud data the same：{}", equals);
            if (toolkitsVersionMap.isEmpty()) {
                LOGGER.info("No newer versions of tools are required");
            } else {
                LOGGER.info("The tools that require an updated version are: {}", toolkitsVersionMap);
            }
            return equals;
        } catch (Exception e) {
            LOGGER.error("Failed to obtain toolbox data from the cloud, error message: ", e);
            // Any failure is rethrown as BusinessException, which the caller's exceptionally stage
            // turns into false.
            throw new BusinessException("Failed to obtain toolbox data from the cloud");
        }
    }

    /**
     * Flattens every category's tools into description rows. The icon name is stored with ".ico"
     * replaced by ".png", and isNew is false so nothing shows as new on a first fill. Every tool
     * is queued for an icon download, and a non-numeric version or tool type throws.
     */
    private void insertToolkitsBatch(List<ToolkitDto> toolkitDtos) {
        List<ToolkitDesc> descList = new ArrayList<>();
        toolkitDtos.forEach((toolType) -> {
            toolType.getToolkits().forEach((toolkit) -> {
                descList.add(ToolkitDesc.builder()
                    .id(null)
                    .toolId(toolkit.getToolId())
                    .toolIcon(toolkit.getToolIcon().replace(".ico", ".png"))
                    .description(toolkit.getDescription())
                    .createTime(new Date())
                    .downloadUrl(toolkit.getDownloadUrl())
                    .toolType(Integer.valueOf(toolkit.getToolType()))
                    .toolTitle(toolkit.getToolTitle())
                    .exeLaunchName(toolkit.getExeLaunchName())
                    .fileMd5(toolkit.getFileMd5())
                    .toolkitTypeCode(toolkit.getShowClassified())
                    .extensionCommands(toolkit.getExtensionCommands())
                    .version(Integer.valueOf(Integer.parseInt(toolkit.getVersion())))
                    .webUrl(toolkit.getWebUrl())
                    .toolName(toolkit.getToolName())
                    .sort(toolkit.getSort())
                    .isNew(false)
                    .iconPath(toolkit.getIconPath())
                    .videoQrcode(toolkit.getVideoQrcode())
                    .newFlagVersion(toolkit.getNewFlagVersion())
                    .build());
                toolkitsForIcon.add(toolkit);
            });
        });
        this.toolKitDescDao.insertBatch(descList);
    }

    /**
     * 从云端获取工具箱数据
     */
    private List<ToolkitDto> getToolkitDtosFromServer() throws IOException {
        // The request carries the client version as "proVersion"; the JSON body is a list of
        // category DTOs with their tools nested inside.
        HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(Constants.BASE_URL + "/anno/api/tk/getAllToolkits",
            MapUtil.builder("proVersion", SoftwareContext.VERSION).build());
        return JsonUtils.toList(response.body(), ToolkitDto.class);
    }

    /**
     * 比较云端数据与本地数据
     *
     * @param toolkitDtosFromServer
     * @return true：相同， fasle：不同
     */
    private boolean compareServerWithLocal(List<ToolkitDto> toolkitDtosFromServer) {
        //待拆分的本地数据
        List<ToolkitDto> toolkitsTypeLocal = new ArrayList<>();
        // Both sides are split into flat category and tool lists, then compared. The result is
        // true only if all six diff lists are empty. Side effects: the diff maps and download
        // queues are filled, and flags and versions on the DTOs are changed.
        List<ToolkitDto.Toolkit> toolkitsLocal = new ArrayList<>();

        this.separateTypeDescData(ALL_TOOLKITS_LIST, toolkitsTypeLocal, toolkitsLocal);

        //待拆分的服务器数据
        List<ToolkitDto> toolkitsTypeServer = new ArrayList<>();
        List<ToolkitDto.Toolkit> toolkitsServer = new ArrayList<>();

        this.separateTypeDescData(toolkitDtosFromServer, toolkitsTypeServer, toolkitsServer);

        this.compareToolType(toolkitsTypeLocal, toolkitsTypeServer);

        this.compareToolkit(toolkitsLocal, toolkitsServer);

        return !CollUtil.isNotEmpty(toolTypeMap.get(INSERT))
            && !CollUtil.isNotEmpty(toolTypeMap.get(UPDATE))
            && !CollUtil.isNotEmpty(toolTypeMap.get(DELETE))
            && !CollUtil.isNotEmpty(toolkitsMap.get(INSERT))
            && !CollUtil.isNotEmpty(toolkitsMap.get(UPDATE))
            && !CollUtil.isNotEmpty(toolkitsMap.get(DELETE));
    }

    /**
     * 比较工具列表
     *
     * @param toolkitsLocal
     * @param toolkitsServer
     */
    private void compareToolkit(List<ToolkitDto.Toolkit> toolkitsLocal, List<ToolkitDto.Toolkit> toolkitsServer) {
        // Resets the tool diff so nothing from an earlier run is applied twice.
        toolkitsMap.clear();
        toolkitsMap.put(INSERT, new ArrayList<>());
        toolkitsMap.put(UPDATE, new ArrayList<>());
        toolkitsMap.put(DELETE, new ArrayList<>());

        //将集合转变为map(key-> toolId, value->toolkit)
        Map<String, ToolkitDto.Toolkit> toolkitServer = toolkitsServer.stream()
            .collect(Collectors.toMap(ToolkitDto.Toolkit::getToolId, Function.identity(), (oldVal, newVal) -> newVal));

        // Duplicate tool ids keep the later entry. Matched ids are removed from this local map, so
        // whatever is left at the end is a tool missing from the cloud and is deleted.
        Map<String, ToolkitDto.Toolkit> toolkitLocal = toolkitsLocal.stream()
            .collect(Collectors.toMap(ToolkitDto.Toolkit::getToolId, Function.identity(), (oldVal, newVal) -> newVal));

        //比较
        toolkitServer.forEach((toolId, toolServer) -> {
            if (toolkitLocal.containsKey(toolId)) {
                ToolkitDto.Toolkit toolLocal = toolkitLocal.get(toolId);

                // Runs before the equality check, so any version or update-flag change it makes on
                // toolServer is already in place when the two DTOs are compared.
                this.compareToolkitVersion(toolServer, toolLocal);

                if (!toolServer.equals(toolLocal)) {
                    // A changed newFlagVersion marks the tool new again; loadCollectionDescList
                    // stores this isNew value when the update is written.
                    if (!cn.hutool.core.text.CharSequenceUtil.equals(toolServer.getNewFlagVersion(), toolLocal.getNewFlagVersion())) {
                        toolServer.setNew(true);
                    }
                    // Only the main file name is compared, so "a.png" against "a.jpg" does not
                    // queue a download while "a.png" against "b.png" does.
                    if (!cn.hutool.core.text.CharSequenceUtil.equals(FileUtil.mainName(toolServer.getVideoQrcode())
                        , FileUtil.mainName(toolLocal.getVideoQrcode()))) {
                        toolkitsForVideoQrcode.add(toolServer);
                    }
                    toolkitsMap.get(UPDATE).add(toolServer);
                }
                toolkitLocal.remove(toolId);
            } else {
                // A tool unknown locally is inserted as new and queued for both its icon and its
                // QR image.
                toolServer.setNew(true);
                toolkitsMap.get(INSERT).add(toolServer);
                toolkitsForIcon.add(toolServer);
                toolkitsForVideoQrcode.add(toolServer);
            }
        });
        toolkitsMap.get(DELETE).addAll(toolkitLocal.values());
    }

    /**
     * 比较工具版本，判断是否需要更新
     *
     * @param toolFromServer 云端最新版本
     * @param toolFromLocal  本地版本
     */
    private void compareToolkitVersion(ToolkitDto.Toolkit toolFromServer, ToolkitDto.Toolkit toolFromLocal) {
        // Versions are compared as strings, so "3" and "03" count as different. For example, local
        // "3", cloud "4" and a download-to-update handle give map[toolId]=4. The cloud DTO keeps
        // "3", so the database still shows the installed version, and both DTOs are flagged for
        // update. Any other version change only queues an icon refresh.
        String toolId = toolFromLocal.getToolId();
        toolkitsVersionMap.computeIfPresent(toolId, (key, version) -> toolkitsVersionMap.put(key, Integer.parseInt(toolFromServer.getVersion())));
        if (!toolFromLocal.getVersion().equals(toolFromServer.getVersion())) {
            if (toolFromLocal.isNeedDownloadForUpdate()) {
                // 将工具的最新版本号记录在toolkitsVersionMap中，用于后续更新时获取最新的toolkit
                toolkitsVersionMap.put(toolId, Integer.valueOf(toolFromServer.getVersion()));
                // 如果需要下载才能更新，则在旧版本上显示该新版本号（旧版本未升级）
                toolFromServer.setVersion(toolFromLocal.getVersion());
                // The old installer is deleted from the download directory so a later download
                // fetches the new version.
                if (this.isInstallPackageExist(toolFromLocal)) {
                    // 直接删除旧版本的安装包
                    FileUtils.deleteQuietly(new File(ToolkitPathUtilsEx.getDownloadDir(), toolFromLocal.getToolName()));
                }
                // toolFromLocal is the same object that sits in ALL_TOOLKITS_LIST, so the page
                // sees the update flag without a reload.
                toolFromLocal.setUpdate(true);
                toolFromServer.setUpdate(true);
            } else {
                toolkitsForIcon.add(toolFromServer);
            }
        }
    }

    /**
     * 比较工具大类
     *
     * @param toolkitsTypeLocal
     * @param toolkitsTypeServer
     */
    private void compareToolType(List<ToolkitDto> toolkitsTypeLocal, List<ToolkitDto> toolkitsTypeServer) {
        // Same approach as compareToolkit, keyed by category id: changed categories are updated,
        // unknown ones inserted, and leftover local ones deleted.
        toolTypeMap.clear();
        toolTypeMap.put(INSERT, new ArrayList<>());
        toolTypeMap.put(UPDATE, new ArrayList<>());
        toolTypeMap.put(DELETE, new ArrayList<>());

        //将集合转变为map (key -> typeCode, value -> toolType)
        Map<String, ToolkitDto> toolTypeServer = toolkitsTypeServer.stream()
            .collect(Collectors.toMap(ToolkitDto::getId, Function.identity(), (oldVal, newVal) -> newVal));

        Map<String, ToolkitDto> toolTypeLocal = toolkitsTypeLocal.stream()
            .collect(Collectors.toMap(ToolkitDto::getId, Function.identity(), (oldVal, newVal) -> newVal));

        //比较
        toolTypeServer.forEach((typeCode, typeServer) -> {
            if (toolTypeLocal.containsKey(typeCode)) {
                ToolkitDto typeLocal = toolTypeLocal.get(typeCode);
                if (!typeServer.equals(typeLocal)) {
                    toolTypeMap.get(UPDATE).add(typeServer);
                }
                toolTypeLocal.remove(typeCode);
            } else {
                toolTypeMap.get(INSERT).add(typeServer);
            }
        });
        toolTypeMap.get(DELETE).addAll(toolTypeLocal.values());
    }

    /**
     * 工具箱数据拆分为两部分：大类和小工具
     *
     * @param list     工具箱列表
     * @param typeList 大类集合
     * @param toolkits 小工具集合
     */
    private void separateTypeDescData(List<ToolkitDto> list,
                                      List<ToolkitDto> typeList,
                                      List<ToolkitDto.Toolkit> toolkits) {
        // Both sides take the category id from showClassified, so local categories (id and
        // showClassified both the type code) and cloud categories key on the same value. Tool
        // objects are added as they are, not copied, so later changes to them touch the source
        // lists.
        list.forEach(toolkitType -> {
            ToolkitDto type = ToolkitDto.builder()
                .id(toolkitType.getShowClassified())
                .name(toolkitType.getName())
                .showClassified(toolkitType.getShowClassified())
                .sort(toolkitType.getSort())
                .icon(toolkitType.getIcon())
                .selIcon(toolkitType.getSelIcon())
                .indent(toolkitType.getIndent())
                .build();
            typeList.add(type);
            toolkits.addAll(toolkitType.getToolkits());
        });
    }

    /**
     * @return true  数据库更新成功
     * fasle 数据库更新失败
     */
    public boolean syncToolkitsDataToDB() {
        // Applies the diff in this order: category inserts, updates and deletes, then tool
        // inserts, updates and deletes. Updates and deletes look up the existing row id by type
        // code or tool id. An exception at any step skips the remaining steps and returns false.
        try {
            LOGGER.info("{} - Updating database", Thread.currentThread().getName());
            //增加数据
            if (CollUtil.isNotEmpty(toolTypeMap.get(INSERT))) {
                List<ToolkitType> types = new ArrayList<>();

                toolTypeMap.get(INSERT).forEach((toolType) -> loadCollectionTypes(types, toolType, null));
                this.toolKitTypeDao.insertBatch(types);
                LOGGER.info("toolType insert {} data", types.size());
            }
            //更新数据
            if (CollUtil.isNotEmpty(toolTypeMap.get(UPDATE))) {
                List<ToolkitType> types = new ArrayList<>();
                toolTypeMap.get(UPDATE).forEach((toolType) -> loadCollectionTypes(types, toolType, this.toolKitTypeDao.getIdByTypeCode(toolType.getId())));
                this.toolKitTypeDao.updateBatch(types);
                LOGGER.info("toolType 更新{}条数据", types.size());
            }
            //删除数据
            if (CollUtil.isNotEmpty(toolTypeMap.get(DELETE))) {
                toolTypeMap.get(DELETE).forEach((toolType) -> {
                    this.toolKitTypeDao.deleteById(this.toolKitTypeDao.getIdByTypeCode(toolType.getId()));
                    LOGGER.info("toolType 删除 {} 数据", toolType.getShowClassified());
                });
            }
            //增加数据
            if (CollUtil.isNotEmpty(toolkitsMap.get(INSERT))) {
                List<ToolkitDesc> descList = new ArrayList<>();
                toolkitsMap.get(INSERT).forEach((toolkit) -> loadCollectionDescList(descList, toolkit, new ToolkitDesc()));
                this.toolKitDescDao.insertBatch(descList);
                LOGGER.info("toolkit 插入{}条数据", descList.size());
            }
            //更新数据
            if (CollUtil.isNotEmpty(toolkitsMap.get(UPDATE))) {
                List<ToolkitDesc> descList = new ArrayList<>();
                toolkitsMap.get(UPDATE).forEach((toolkit) -> loadCollectionDescList(descList, toolkit, this.toolKitDescDao.getIdByToolId(toolkit.getToolId())));
                this.toolKitDescDao.updateBatch(descList);
                LOGGER.info("toolkit 更新{}条数据", descList.size());
            }
            //删除数据
            if (CollUtil.isNotEmpty(toolkitsMap.get(DELETE))) {
                toolkitsMap.get(DELETE).forEach((toolkit) -> {
                    // getIdByToolId returns the description row itself, so its id is read from it.
                    this.toolKitDescDao.deleteById(this.toolKitDescDao.getIdByToolId(toolkit.getToolId()).getId());
                    LOGGER.info("toolkit 删除 {} 数据", toolkit.getToolId());
                });
            }
            LOGGER.error("从云端同步工具箱数据到本地数据库成功");
            return true;
        } catch (Exception e) {
            LOGGER.error("从云端同步工具箱数据到本地数据库产生异常：", e);
        }
        return false;
    }

    /**
     * 加载ToolkitDesc数据
     *
     * @param descList 数据主体
     * @param toolkit  数据源
     * @param toolkitDesc
     */
    private void loadCollectionDescList(List<ToolkitDesc> descList, ToolkitDto.Toolkit toolkit, ToolkitDesc toolkitDesc) {
        // A blank version is stored as 0; any other value must be numeric. The row id comes from
        // toolkitDesc: null for an insert (new ToolkitDesc()) or the existing row's id for an
        // update. isNew is copied so flags set during the compare are saved.
        Integer version = StringUtils.isBlank(toolkit.getVersion()) ? 0 : Integer.parseInt(toolkit.getVersion());
        descList.add(ToolkitDesc.builder()
            .id(toolkitDesc.getId())
            .toolId(toolkit.getToolId())
            .toolIcon(toolkit.getToolIcon())
            .description(toolkit.getDescription())
            .createTime(new Date())
            .downloadUrl(toolkit.getDownloadUrl())
            .toolType(Integer.valueOf(toolkit.getToolType()))
            .toolTitle(toolkit.getToolTitle())
            .exeLaunchName(toolkit.getExeLaunchName())
            .fileMd5(toolkit.getFileMd5())
            .toolkitTypeCode(toolkit.getShowClassified())
            .extensionCommands(toolkit.getExtensionCommands())
            .version(version)
            .webUrl(toolkit.getWebUrl())
            .toolName(toolkit.getToolName())
            .sort(toolkit.getSort())
            .isNew(toolkit.isNew())
            .iconPath(toolkit.getIconPath())
            .videoQrcode(toolkit.getVideoQrcode())
            .newFlagVersion(toolkit.getNewFlagVersion())
            .build());
    }

    /**
     * 加载ToolkitType数据
     *
     * @param types   数据主体
     * @param toolType 数据源
     * @param id      需要的id
     */
    private void loadCollectionTypes(List<ToolkitType> types, ToolkitDto toolType, String id) {
        // id is null for inserts and the stored row id for updates; the type code is taken from
        // showClassified.
        types.add(ToolkitType.builder()
            .id(id)
            .createTime(new Date())
            .name(toolType.getName())
            .sort(toolType.getSort())
            .typeCode(toolType.getShowClassified())
            .icon(toolType.getIcon())
            .selIcon(toolType.getSelIcon())
            .indent(toolType.getIndent())
            .build());
    }

    public void setNewByToolId(String toolId) {
        try {
            // The update runs in an explicit transaction; on failure it is rolled back and logged,
            // and an error from the rollback itself is swallowed without logging.
            DSTransactionManager.start();
            this.toolKitDescDao.setNewByToolId(toolId);
            DSTransactionManager.commit();
        } catch (Exception e) {
            try {
                DSTransactionManager.rollback();
                LOGGER.error("更新工具is_new字段出现错误：", e);
            } catch (SQLException exception) {
            }
        }
    }

    public List<ToolkitDto.Toolkit> getToolList(String showClassified) {
        // Returns every tool in the given classification (case-insensitive) that does not need a
        // download. checkState is true for tools that are on the current user's home list.
        // isNeedDownload is called on each candidate and may add 0 entries to toolkitsVersionMap.
        List<ToolkitDto.Toolkit> list = this.listConfigTools();

        Set<String> configSet = list.stream().map(ToolkitDto.Toolkit::getToolId).collect(Collectors.toSet());

        List<ToolkitDto.Toolkit> results = Lists.newArrayList();
        for (ToolkitDto item : ALL_TOOLKITS_LIST) {
            List<ToolkitDto.Toolkit> collect = item.getToolkits().stream()
                .filter(s -> showClassified.equalsIgnoreCase(s.getShowClassified()) && !isNeedDownload(s))
                .collect(Collectors.toList());
            UserType userType = UserUtils.getUserType();
            if (UserType.GUEST.equals(userType) || UserType.XIAO_RUI.equals(userType)) {
                collect = collect.stream()
                    .filter(toolkitDto -> !GUEST_PERSONAL_HIDE_TOOL.contains(toolkitDto.getToolId()))
                    .collect(Collectors.toList());
            }

            results.addAll(collect);
        }

        UserType userType = UserUtils.getUserType();
        if (UserType.GUEST.equals(userType) || UserType.XIAO_RUI.equals(userType)) {
            results = results.stream()
                .filter(toolkitDto -> !GUEST_PERSONAL_HIDE_TOOL.contains(toolkitDto.getToolId()))
                .collect(Collectors.toList());
        }

        results.forEach(s -> s.setCheckState(configSet.contains(s.getToolId())));
        return results;
    }

    public List<ToolkitDto.Toolkit> listConfigTools() {
        // Guests read rows with a null user id, with duplicates removed. Signed-in users read
        // their own rows ordered by sort. In both cases only rows with a null type count, which
        // keeps MY_TOOL rows out.
        List<String> set;
        if (UserUtils.isGuest()) {
            set = this.toolkitDao.createLambdaQuery().andIsNull(Toolkit::getUserId).andIsNull(Toolkit::getType)
                .select().stream().map(Toolkit::getToolId).distinct().collect(Collectors.toList());
        } else {
            List<Toolkit> select = this.toolkitDao.createLambdaQuery().andEq(Toolkit::getUserId, UserUtils.getId())
                .andIsNull(Toolkit::getType).select();
            select.sort((a, b) -> {
                if (Objects.isNull(a.getSort()) || Objects.isNull(b.getSort())) {
                    return -1;
                }
                return a.getSort() - b.getSort();
            });
            set = select.stream().map(Toolkit::getToolId).collect(Collectors.toList());
        }

        Integer userType = UserUtils.getUserType().getValue();
        // 如果是访客或小锐, 则将GUEST_PERSONAL_HIDE_TOOL隐藏的工具直接隐藏
        if ((UserType.GUEST.getValue().equals(userType) || UserType.XIAO_RUI.getValue().equals(userType)) && CollectionUtils.isNotEmpty(set)) {
            set = set.stream().filter(toolId -> !GUEST_PERSONAL_HIDE_TOOL.contains(toolId)).collect(Collectors.toList());
        }

        // No saved selection: the defaults come from the cloud, or from cache or fallback if the
        // cloud fails.
        if (CollectionUtils.isEmpty(set)) { // 如果首次进入首页, 数据库为空, 下载默认的
            List<ToolkitDto.Toolkit> defaultToolList = Lists.newArrayList();
            this.defaultHandle(defaultToolList, userType);
            return defaultToolList;
        }

        // Rebuilt in saved id order: for ids ["b","a"] the result lists b's tools before a's. Ids
        // missing from the catalogue are dropped, and an id found in two categories appears twice.
        List<String> idSet = set;
        List<ToolkitDto.Toolkit> toolkits = Lists.newArrayList();
        ALL_TOOLKITS_LIST.forEach(tool -> {
            List<ToolkitDto.Toolkit> list = tool.getToolkits().stream().filter(s -> idSet.contains(s.getToolId()))
                .collect(Collectors.toList());
            toolkits.addAll(list);
        });

        List<ToolkitDto.Toolkit> sortToolkitDtos = new ArrayList<>();
        idSet.forEach(k -> {
            toolkits.forEach(k2 -> {
                if (k2.getToolId().equals(k)) {
                    sortToolkitDtos.add(k2);
                }
            });
        });
        toolkits.clear();
        return sortToolkitDtos;
    }

    /**
     * Tools are taken in catalogue order, not in the order of the default id list.
     */
    private void defaultHandle(List<ToolkitDto.Toolkit> defaultToolList, Integer userType) {
        List<String> defaultList = this.getDefaultToolkitId();
        ALL_TOOLKITS_LIST.forEach(tool -> {
            List<ToolkitDto.Toolkit> toolkits = tool.getToolkits().stream().filter(s -> defaultList.contains(s.getToolId()))
                .collect(Collectors.toList());
            if (UserType.GUEST.getValue().equals(userType) || UserType.XIAO_RUI.getValue().equals(userType)) {
                toolkits = toolkits.stream()
                    .filter(toolkit -> !GUEST_PERSONAL_HIDE_TOOL.contains(toolkit.getToolId()))
                    .collect(Collectors.toList());
            }
            defaultToolList.addAll(toolkits);
        });
    }

    /**
     * Fetches the default ids and replaces the cached rows for the "system_default_tool" owner.
     * For cloud ids ["a","c","b"] with local descriptions for a and b only, rows a (sort 1) and b
     * (sort 2) are stored, but all three ids are returned.
     */
    private List<String> getDefaultToolkitId() {
        String DEFAULT_TOOL = "system_default_tool";
        try {
            HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(Constants.BASE_URL + "/anno/api/tk/getHomeDefaultToolkits",
                MapUtil.builder("proVersion", SoftwareContext.VERSION).build());
            List<String> defaultList = JsonUtils.toList(response.body(), String.class);
            // 同步默认工具
            this.toolkitDao.createLambdaQuery().andEq(Toolkit::getUserId, DEFAULT_TOOL).andIsNull(Toolkit::getType).delete();
            if (CollUtil.isNotEmpty(defaultList)) {
                List<ToolkitDesc> descList = this.toolKitDescDao.createLambdaQuery().asc(ToolkitDesc::getSort).select();
                // findFirst per id keeps the cloud order; ids with no local description map to
                // null and are filtered out.
                List<ToolkitDesc> defaultDescList = defaultList.stream().map(d -> descList.stream().filter(desc -> CharSequenceUtil.equals(desc.getToolId(), d)).findFirst().orElse(null))
                    .filter(d -> !Objects.isNull(d)).collect(Collectors.toList());
                AtomicInteger i = new AtomicInteger(1);
                defaultDescList.stream().map(s -> {
                        int sort = i.getAndIncrement();
                        Toolkit toolkit = new Toolkit();
                        toolkit.setSort(sort);
                        toolkit.setToolId(s.getToolId());
                        toolkit.setType(null);
                        toolkit.setName(s.getToolTitle());
                        toolkit.setIconUrl(s.getToolIcon());
                        toolkit.setUrl(s.getWebUrl());
                        toolkit.setUserId(DEFAULT_TOOL);
                        return toolkit;
                    }
                ).forEach(toolkit -> this.toolkitDao.insert(toolkit));
            }
            return defaultList;
        } catch (Exception e) {
            // Falls back to the cached default rows ordered by sort, and to the fixed list only
            // when none exist.
            LOGGER.error("获取云端首页默认工具数据失败:", e);
            List<Toolkit> select = this.toolkitDao.createLambdaQuery().andEq(Toolkit::getUserId, DEFAULT_TOOL).andIsNull(Toolkit::getType).select();
            if (CollUtil.isNotEmpty(select)) {
                select.sort((a, b) -> {
                    if (Objects.isNull(a.getSort()) || Objects.isNull(b.getSort())) {
                        return -1;
                    }
                    return a.getSort() - b.getSort();
                });
                return select.stream().map(Toolkit::getToolId).collect(Collectors.toList());
            }
            return DEFAULT_CONIF_TOOL_ID_List;
        }
    }

    /**
     * Replaces the whole home list for the current user, or for guests (null user id): all
     * typeless rows are deleted, then one row per DTO is inserted with the DTO's sort. It returns
     * true unless an exception propagates.
     */
    public boolean saveAllTools(List<ToolkitDto.Toolkit> toolkitDtoList) {
        if (UserUtils.isGuest()) {
            this.toolkitDao.createLambdaQuery()
                .andIsNull(Toolkit::getUserId)
                .andIsNull(Toolkit::getType)
                .delete();
        } else {
            this.toolkitDao.createLambdaQuery()
                .andEq(Toolkit::getUserId, UserUtils.getId())
                .andIsNull(Toolkit::getType)
                .delete();
        }
        toolkitDtoList.stream().map(s -> {
                Toolkit toolkit = new Toolkit();
                toolkit.setSort(s.getSort());
                toolkit.setToolId(s.getToolId());
                toolkit.setType(null);
                toolkit.setName(s.getToolTitle());
                toolkit.setIconUrl(s.getToolIcon());
                toolkit.setUrl(s.getWebUrl());
                toolkit.setUserId(UserUtils.isGuest() ? null : UserUtils.getId());
                return toolkit;
            }
        ).forEach(toolkit -> this.toolkitDao.insert(toolkit));
        return true;
    }

    /**
     * Fills the handle's injected fields from the Eclipse context; the context field must already
     * be set, which holds during initHandles.
     */
    private ToolkitHandle injectHandle(ToolkitHandle handle) {
        ContextInjectionFactory.inject(handle, context);
        return handle;
    }

    /**
     * HANDLES is static, so every instance registers into the same list.
     */
    public synchronized void register(ToolkitHandle handle) {
        HANDLES.add(handle);
    }

    /**
     * Lookup order: cached handle for the tool id, then the first handle that accepts the tool id,
     * then the first that accepts the tool type; the winner is cached. The whole call, including
     * the consumer, holds the class lock, so tool dispatches run one at a time. toolType is parsed
     * before the cache lookup, so a non-numeric value throws even for cached tools.
     */
    public static synchronized void handleTool(ToolkitDto.Toolkit toolkitDto, Consumer<ToolkitHandle> consumer) {
        ToolType source = ToolType.get(Integer.valueOf(toolkitDto.getToolType()));
        ToolkitHandle handle = TOOLKIT_HANDLE_MAP.get(toolkitDto.getToolId());
        if (handle != null) {
            consumer.accept(handle);
            return;
        }

        boolean pass = HANDLES.stream().anyMatch(it -> {
            if (it.useful(toolkitDto.getToolId())) {
                TOOLKIT_HANDLE_MAP.put(toolkitDto.getToolId(), it);
                consumer.accept(it);
                return true;
            }
            return false;
        }) || HANDLES.stream().anyMatch(it -> {
            if (it.useful(source)) {
                TOOLKIT_HANDLE_MAP.put(toolkitDto.getToolId(), it);
                consumer.accept(it);
                return true;
            }
            return false;
        });

        if (!pass) {
            // isInstallPackageExist and isNeedDownload catch this and answer false; the other
            // dispatch methods pass it to their callers.
            throw new NoSuchElementException("Pro: There is no corresponding processor to handle this tool!");
        }
    }

    public void openTool(ToolkitDto.Toolkit toolkitDto) {
        handleTool(toolkitDto, it -> it.exec(toolkitDto));
    }

    /**
     * Records the cloud's current version for the tool before the handle downloads it. If that
     * lookup fails or the body is not an integer, the error is logged and the download still goes
     * ahead.
     */
    public void download(ToolkitDto.Toolkit toolkitDto) {
        try {
            HttpUtils.Response<String> response = PctoolCloudHttpUtils.getJson(Constants.BASE_URL + "/anno/api/tk/getVersionByToolId/" + toolkitDto.getToolId());
            toolkitsVersionMap.put(toolkitDto.getToolId(), Integer.parseInt(response.body()));
        } catch (Exception e) {
            LOGGER.error("下载或更新工具时同步云端版本出错：", e);
        }
        handleTool(toolkitDto, it -> it.download(toolkitDto));
    }

    public boolean isInstallPackageExist(ToolkitDto.Toolkit toolkitDto) {
        // The one-element array lets the lambda return a value through handleTool's Consumer.
        boolean[] isNeed = {false};
        try {
            handleTool(toolkitDto, it -> isNeed[0] = it.isInstallPackageExist(toolkitDto));
        } catch (NoSuchElementException e) {
            isNeed[0] = false;
            LOGGER.error("没有找到对应的处理器", e);
        }

        return isNeed[0];
    }

    public void install(ToolkitDto.Toolkit toolkitDto) {
        handleTool(toolkitDto, it -> it.install(toolkitDto));
    }


    public void cancelDownload(ToolkitDto.Toolkit toolkitDto) {
        handleTool(toolkitDto, it -> it.cancelDownload(toolkitDto));
    }

    public List<ToolkitDto.Toolkit> listMyTools(String param) {
        // Lists the user's MY_TOOL rows, filtered by a name substring only when param is not
        // blank. Matching properties are copied first, then the name, icon and URL fields are set
        // explicitly, and the classification is fixed to "myTool".
        LambdaQuery<Toolkit> lambdaQuery = this.toolkitDao.createLambdaQuery();
        if (!StringUtils.isBlank(param))
            lambdaQuery.andLike(Toolkit::getName, "%" + param + "%");
        List<Toolkit> list = lambdaQuery.andEq(Toolkit::getUserId, UserUtils.getId()).andEq(Toolkit::getType, ToolType.MY_TOOL.name()).select();

        if (list.isEmpty()) {
            return Collections.emptyList();
        }

        return list.stream().map(it -> {
            ToolkitDto.Toolkit dto = new ToolkitDto.Toolkit();
            BeanUtil.copyProperties(it, dto);
            dto.setToolName(it.getName());
            dto.setToolTitle(it.getName());
            dto.setToolType(ToolType.MY_TOOL.getValue());
            dto.setShowClassified("myTool");
            dto.setToolIcon(it.getIconUrl());
            dto.setWebUrl(it.getUrl());
            return dto;
        }).collect(Collectors.toList());
    }

    public boolean isNeedDownload(ToolkitDto.Toolkit toolkitDto) {
        boolean[] isNeed = {false};
        try {
            handleTool(toolkitDto, it -> isNeed[0] = it.isNeedDownload(toolkitDto));
        } catch (NoSuchElementException e) {
            isNeed[0] = false;
            LOGGER.error("没有找到对应的处理器", e);
        }

        // Puts 0 only when no entry exists, so a version already recorded by download() or the
        // compare is kept.
        if (isNeed[0]) {
            toolkitsVersionMap.computeIfAbsent(toolkitDto.getToolId(), key -> 0);
        }

        return isNeed[0];
    }

    public void handleExtensionCommand(ToolkitDto.Toolkit toolkitDto, ToolKitExCmdDto cmdDto) {
        handleTool(toolkitDto, it -> it.handleExtensionCommand(toolkitDto, cmdDto));
    }

    public List<ToolkitDto> listAllToolkits(String param) {
        // With no search text the shared list itself is returned.
        if (StringUtils.isBlank(param) || CollectionUtils.isEmpty(ALL_TOOLKITS_LIST)) {
            return ALL_TOOLKITS_LIST;
        }

        List<ToolkitDto> searchToolkitList = Lists.newLinkedList();
        for (ToolkitDto dto : ALL_TOOLKITS_LIST) {
            // The filtered tools are set on the copySelf result instead of the shared entry, so
            // searching leaves the shared list unchanged. Categories with no matches stay in the
            // result with an empty tool list. Matching is a case-insensitive substring test on the
            // title, with param trimmed.
            ToolkitDto toolkitDto = dto.copySelf();
            List<ToolkitDto.Toolkit> toolkits = toolkitDto.getToolkits();
            List<ToolkitDto.Toolkit> list = toolkits.stream()
                .filter(tool -> tool.getToolTitle().toLowerCase().contains(param.trim().toLowerCase()))
                .collect(Collectors.toList());
            toolkitDto.setToolkits(list);
            searchToolkitList.add(toolkitDto);
        }

        return searchToolkitList;
    }

    /**
     * 拷贝jython的site-packages到本地bin目录下
     *
     * @throws IOException
     */
    public void copyJythonSite() throws IOException {
        // The bundled "site-packages" resource is turned into a file URL through FileLocator and
        // copied under bin/jython/Lib. A "complete" marker file written after the copy makes later
        // calls return early. If the copy fails, no marker is written and the next start tries
        // again; if the source does not exist, nothing happens.
        File fileSource = new File(FileLocator.toFileURL(ToolkitService.class.getClassLoader()
            .getResource("/site-packages")).getPath());
        File fileAim = new File("bin/jython/Lib/site-packages");
        LOGGER.info("fileSource:{}", fileSource.getPath());
        LOGGER.info("fileAim:{}", fileAim.getPath());
        if (fileSource.exists()) {
            File complete = new File(fileAim,"complete");
            if (complete.exists()) {
                return;
            }
            if (fileSource.isFile()) {
                FileUtils.copyFile(fileSource, fileAim);
            } else if (fileSource.isDirectory()) {
                FileUtils.copyDirectory(fileSource, fileAim);
            }
            // 创建一个文件，文件存在代表已完成，不再执行操作
            Files.createFile(complete.toPath());
        }
    }

    /**
     * 创建工具在桌面的快捷方式
     * @param toolkit 工具数据
     * @return 创建成功返回true, 创建失败返回false且打印失败日志
     */
    public boolean createToolShortcut(ToolkitDto.Toolkit toolkit) {
        try {
            // The shortcut needs an ".ico" icon, so a ".png" name is switched. The icon bundled on
            // the classpath is written to ICON_PATH when present; otherwise a copy already in
            // ICON_PATH is used; failing both, it is downloaded from the cloud.
            String toolIcon = toolkit.getToolIcon().replace(".png", ".ico");
            InputStream resourceAsStream = ToolkitJsHandler.class.getResourceAsStream("/web/image/toolIconV2/" + toolIcon);
            File iconFile = resolveInDir(ICON_PATH, toolIcon);
            File file;
            if (Objects.isNull(resourceAsStream)) {
                file = iconFile;
            } else {
                file = FileUtil.writeFromStream(resourceAsStream, iconFile);
            }

            if (!file.exists()) {
                String url = cn.hutool.core.text.CharSequenceUtil.format("{}{}{}", Constants.BASE_URL, "/anno/api/tk/toolkit-icon/", toolIcon);
                file = iconFile;
                FileUtils.deleteQuietly(file);
                PctoolCloudHttpUtils.download(url, null, file);
            }

            // Writes "<tool title>.url" on the Desktop under the user's home; the link calls the
            // JS handler's openToolById with this tool's id. Any failure is logged and gives
            // false.
            Path desktop = Paths.get(System.getProperty("user.home"), "Desktop");
            ShortcutUtils.UrlInfo urlInfo = new ShortcutUtils.UrlInfo();
            urlInfo.setUrl("rsspen://com.prirarix.pctool.plugins.toolkit.controller.jshandler.ToolkitJsHandler/openToolById?toolId=" + toolkit.getToolId());
            urlInfo.setIconFile(FileUtil.getAbsolutePath(file));
            ShortcutUtils.createUrl(desktop, toolkit.getToolTitle() +".url", urlInfo);
            return true;
        } catch (Exception e) {
            LOGGER.error("创建工具快捷方式失败，原因：", e);
            return false;
        }
    }


    /**
     * 判断工具是否可以直接打开
     *
     * @param toolId 工具id
     * @return true 可以直接打开
     * false 不可以直接打开
     */
    public boolean canToolOpenDirectly(String toolId) {
        // Starts as true, so an unknown tool id can be opened directly. A tool that is flagged for
        // update or needs a download cannot. parallelStream may evaluate categories on several
        // threads, hence the AtomicBoolean, and isNeedDownload still goes through the synchronized
        // handleTool.
        AtomicBoolean flag = new AtomicBoolean(true);
        ALL_TOOLKITS_LIST.parallelStream().anyMatch(toolType -> toolType.getToolkits().stream().anyMatch(tool -> {
            if (toolId.equals(tool.getToolId())) {
                if (tool.isUpdate() || this.isNeedDownload(tool)) {
                    flag.set(false);
                }
                return true;
            }
            return false;
        }));
        return flag.get();
    }
}
