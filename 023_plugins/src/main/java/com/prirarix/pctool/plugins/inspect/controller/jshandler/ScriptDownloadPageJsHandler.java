/*
 * Serves the script-download dialog of the inspection plugin. Front-end calls open one dialog,
 * list template versions and request a collection script, which is written to a file the user
 * picks. downloadScriptByModelPlatform loads a template record and parses its cached file into a
 * TemplateDto. It filters feature commands by the chosen model and platform, merges them with the
 * commands for the device type and removes duplicates. It then hands the list to txtScript,
 * incScript or cliScript, chosen by script type and driver type. The open dialog is held in
 * currentDialog, which gates both reopening and downloads.
 */
package com.prirarix.pctool.plugins.inspect.controller.jshandler;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;

import com.google.common.collect.Lists;
import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.crt.extension.inspect.common.CollectJSHeaders;
import com.prirarix.pctool.crt.extension.inspect.entity.CmdFeature;
import com.prirarix.pctool.crt.template.constants.TemplateConstants;
import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.entity.StateCheckFeatureEntry;
import com.prirarix.pctool.crt.template.entity.StatisticCollectEntry;
import com.prirarix.pctool.crt.template.entity.enums.DriverTypeEnum;
import com.prirarix.pctool.crt.template.parser.TemplateBsonParser;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.utils.CharSeqUtils;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.handle.CefJavaController;
import com.prirarix.pctool.framework.ui.jfxcef.CefDialog;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.ui.jfxcef.Rect;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;
import com.prirarix.pctool.framework.util.windows.FileDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.inspect.i18n.InspectNLSMessage;
import com.prirarix.pctool.plugins.inspect.util.InspectUtils;
import com.prirarix.pctool.plugins.template.dao.TemplateDao;
import com.prirarix.pctool.plugins.template.entity.Template;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateProductDTO;
import com.prirarix.pctool.plugins.template.service.TemplateService;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下载巡检脚本弹窗的处理类
 */
@Creatable
@Singleton
public class ScriptDownloadPageJsHandler implements CefJavaController {


    /**
     * Errors are logged here rather than returned to the page: parse and write failures in
     * downloadScriptByModelPlatform, copy failures in getJoinedCollectEntry and resource read
     * failures.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptDownloadPageJsHandler.class);
    /**
     * 脚本导出弹窗页面地址
     */
    public static final String PAGE = "http://platform/plugin/com.prirarix.pctool.plugins.inspect/web/inspect/component/inspect-script-download.vue";
    /**
     * XShell脚本类型
     */
    private static final String XSHELL = "XSHELL";
    /**
     * Crt脚本类型
     */
    private static final String CRT = "CRT";
    /**
     * TXT脚本类型
     */
    private static final String TXT = "TXT";
    /**
     * 平台转成所有
     */
    private static final List<String> PLATFORM_CONVERT_TO_ALL = Arrays.asList(
            "all", InspectNLSMessage.inspect_all, InspectNLSMessage.inspect_application_software, "openswitch", "openwrt","scos", "iot","5GNR".toLowerCase(),"microswitch","NTOS".toLowerCase()
    );

    /**
     * 正则匹配 function Main(){
     */
    public static final Pattern MAIN_FUNC = Pattern.compile("function\\s+Main\\s*\\(\\s*\\)\\s*\\{", Pattern.MULTILINE);

    // ---------------------------执行主脚本时需要匹配的字符串--------------------
    /**
     * 执行指令
     */
    private static final String EXECUTE_WITH_TAG = "executeWithTag('";
    /**
     * 执行shell指令
     */
    private static final String EXECUTE_WITH_SHELL = "executeWithShell('";
    /**
     * 执行debug指令
     */
    private static final String EXECUTE_WITH_DEBUG = "executeWithDebug('";
    /**
     * 执行配置模式指令
     */
    private static final String EXECUTE_WITH_CONFIG = "executeWithConfig('";
    /**
     * 括号
     */
    private static final String GENERAL_PARENTHESES = "');";



    /**
     * 当前窗口
     */
    private final AtomicReference<CefDialog> currentDialog = new AtomicReference<>();

    /**
     * Used only by openScriptDownload to record a page view under a fixed key; the other opening
     * paths record nothing.
     */
    @Inject
    private StatisticsService statisticsService;
    /**
     * 模板服务
     *
     */
    @Inject
    private TemplateService templateService;
    /**
     * 模板持久化接口
     */
    @Inject
    private TemplateDao templateDao;

    /**
     * 列出所有的模板型号
     *
     * @return 符合条件的模板数据列表
     */
    @CefMethod
    public List<TemplateProductDTO> listTemplateProductDTOs(String productModel) {
        // Null, empty and whitespace-only models are treated alike and return an empty list
        // without calling the service, so the page gets [] rather than null.
        if (StringUtils.isBlank(productModel)) {
            return Collections.emptyList();
        }
        return templateService.listTemplateProductDTOs(productModel);
    }

    /**
     * 根据适用产品和模板名称列出模板型号数据
     * @param productModel  适用产品
     * @param templateName  模板名称
     * @return  模板版本信息列表
     */
    @CefMethod
    public List<TemplateProductDTO> listTemplateWithoutNotSupportedDTOs(
            @CefParam("model") String productModel,
            @CefParam("templateName") String templateName) {
        // The query is skipped only when both filters are blank; if one is non-blank, both are
        // passed on unchanged, so the other may be null or blank.
        if (StringUtils.isBlank(productModel) &&  StringUtils.isBlank(templateName)) {
            return Collections.emptyList();
        }
        return templateService.listTemplateWithoutNotSupportedDTOs(productModel,templateName);
    }


    /**
     * 根据机型和适用平台来下载脚本文本
     *
     * @param id     模板id
     * @param type   脚本类型
     * @param model  机型
     * @param platform 适用平台
     * @param masterSlaveType  设备类型
     */

    @CefMethod
    public void downloadScriptByModelPlatform(@CefParam("id") String id,@CefParam("type") String type,@CefParam("model") String model, @CefParam("platform") String platform,
                                     @CefParam("masterSlaveType") Integer masterSlaveType) {
        // Id, model and platform are required, but type is not checked. Any value other than the
        // three constants produces a .js file with no header line and goes to the INC or CLI
        // builder.
        if (StringUtils.isBlank(id) ||StringUtils.isBlank(model) || StringUtils.isBlank(platform)) {
            return;
        }
        // 独立设备取值为-1，按设备类型0处理
        Boolean normalMark = false;
        // The value -1 marks a standalone device. It is remembered in normalMark so the file name
        // gets no -M or -B suffix, then mapped to 0 so filtering and statistics use device type 0.
        if (masterSlaveType == -1){
            normalMark = true;
            // 设备类型为独立设备
            masterSlaveType = 0;
        }
        // An unknown id ends the call silently; the page gets no message.
        Template template = templateDao.getById(id);
        if (template == null) {
            return;
        }
        try {
            // 模板缓存文件路径
            final File scriptDir = new File(TemplateConstants.TEMPLATE_DIR.toString(), template.getFilePath());
            // Runs before parsing. An exception from it ends the download in the outer catch,
            // where it is only logged.
            TemplateFileManager.getInstance().checkFileSuffixExistException(scriptDir);
            // 将模板解析为模板Dto数据
            Optional<TemplateDto> templateDtoOptional = TemplateBsonParser.getInstance().parse(scriptDir);
            // An empty parse result ends the download without any message to the page.
            if (!templateDtoOptional.isPresent()) {
                return;
            }
            // 机型与平台的映射关系
            Map<String, Set<String>> modelObj = new HashMap<>(16);
            // This initial empty list is replaced by the result of getJoinedCollectEntry further
            // down.
            List<CollectEntry> collectList = new ArrayList<>();
            List<FeatureEntry> featureEntries = templateDtoOptional.get().getFeatureEntries();
            // 忽略大小写
            CaseInsensitiveMap<String, List<String>> caseInsensitiveMap = new CaseInsensitiveMap<>();
            // 这个列表存储了过滤后应当被剔除的命令(注意这里的命令并没有去重)
            List<CollectEntry> delCollectList = new ArrayList<>();
            // Each feature is visited once. DCN features may add their rules to delCollectList and
            // record the platform for the model; other features only record the platform. With no
            // features, the model is never normalized, and the file name uses it as passed.
            for (FeatureEntry featureEntry : featureEntries) {
                // 规范化机型：去除首尾空格、转小写、去除零宽空格和rg-前缀
                model = model.trim().toLowerCase().replace("\u200b", "");
                // The normalized value is written back to the parameter, so later iterations see
                // an already normalized model. The file name and model2platform also use it.
                // Example: " RG-S5750 " becomes "rg-s5750", then "s5750". Note that replace
                // removes every occurrence of "rg-", not only the prefix.
                if(model.startsWith("rg-")){
                    model = model.replace("rg-","");
                }
                // DCN业务：机型不在产品信息中，或适用平台既不含all也不含所选平台时，剔除该特性的命令
                if (featureEntry.isDCNDepartment()){
                    // The map is cleared for each DCN feature, so only the product info of the
                    // feature being checked is considered.
                    caseInsensitiveMap.clear();
                    // The case-insensitive map lets a product-info key such as "S5750" match the
                    // lower-cased model "s5750".
                    caseInsensitiveMap.putAll(featureEntry.getProductInfoMap());
                    // 机型信息不存在，则删除命令
                    if (!caseInsensitiveMap.containsKey(model)) {
                        for (CmdFeature.CmdRule cmdRule : featureEntry.getAlgorithm()) {
                            CollectEntry collectEntry = new CollectEntry();
                            // Commons BeanUtils takes the destination first, so properties flow
                            // from cmdRule into collectEntry. A failing copy is not caught here;
                            // it aborts the whole download through the outer catch.
                            BeanUtils.copyProperties(collectEntry, cmdRule);
                            delCollectList.add(collectEntry);
                        }
                        // A model absent from this feature's product info skips the platform
                        // mapping for this feature.
                        continue;
                    }
                    // 平台都不匹配，并且机型匹配的话，删除命令
                    List<String> plateFormList = caseInsensitiveMap.get(model);
                    // The platform list check is case-sensitive and uses the current platform.
                    // That value may already be "all" if an earlier non-DCN feature converted it.
                    // Example: list ["x86"] with platform "arm" removes the rules, while ["all"]
                    // keeps them.
                    if (!plateFormList.contains("all") && !plateFormList.contains(platform)) {
                        for (CmdFeature.CmdRule cmdRule : featureEntry.getAlgorithm()) {
                            CollectEntry collectEntry = new CollectEntry();
                            BeanUtils.copyProperties(collectEntry, cmdRule);
                            delCollectList.add(collectEntry);
                        }
                    }
                    // 平台不匹配则不记录映射
                    if (!plateFormList.contains("all") && !plateFormList.contains(platform)) {
                        continue;
                    }
                    // modelObj maps the model to each platform recorded for it. Since one model is
                    // handled per call, it holds at most one key.
                    if (modelObj.containsKey(model)) {
                        modelObj.get(model).add(platform);
                    } else {
                        Set<String> platformSet = new HashSet<>();
                        platformSet.add(platform);
                        modelObj.put(model, platformSet);
                    }
                }
                // 非DCN业务
                else {
                    // 特定平台统一转换为all
                    if (PLATFORM_CONVERT_TO_ALL.contains(platform.toLowerCase())) {
                        // The reassignment lasts for the rest of the loop and for all later uses.
                        // For example, "OpenWrt" is lowered to "openwrt", matches, and from then
                        // on both model2platform and later DCN checks see "all".
                        platform = "all";
                    }
                    if (modelObj.containsKey(model)) {
                        modelObj.get(model).add(platform);
                    } else {
                        Set<String> platformSet = new HashSet<>();
                        platformSet.add(platform);
                        modelObj.put(model, platformSet);
                    }

                }
            }

            // The mapping is embedded as a JavaScript global at the head of every script type,
            // including TXT, so generated code can read which platforms apply to the model.
            String model2platform = "var model2platform = " + JsonUtils.toJson(modelObj) + ";\r\n";

            String templatePath = template.getFilePath();

            // An empty stored path ends the method before the save dialog is shown.
            if (StringUtils.isEmpty(templatePath)) {
                return;
            }
            // 获取所有的采集信息
            final int finalMasterSlaveType = masterSlaveType;

            // The parameter was reassigned above, so the lambda needs this final copy.
            Optional<List<CollectEntry>> optionalCollectEntries = templateDtoOptional.map (
                    templateDto -> getJoinedCollectEntry(templateDto, finalMasterSlaveType ));
            if (!optionalCollectEntries.isPresent()) {
                return;
            }
           collectList = optionalCollectEntries.get();
            // removeAll drops every element equal (by CollectEntry.equals) to any entry of
            // delCollectList, so repeated copies of an excluded command are dropped too.
            collectList.removeAll(delCollectList);

            // 模板对话框
            CefDialog dialog = currentDialog.get();
            // Without an open dialog there is no owner for the save dialog or the success message,
            // so the download is abandoned after all parsing work.
            if (dialog == null) {
                return;
            }

            //巡检脚本状态检测
            Optional<List<StateCheckFeatureEntry>> optionalStateCheckFeatureEntries = templateDtoOptional.map(TemplateDto::getStateCheckFeatureEntries);
            // A null statistics list from the template is treated as empty.
            List<StatisticCollectEntry> statisticResultList = ((templateDtoOptional.get().getStatisticCollectEntries()) == null
                    ? Lists.newArrayList() : templateDtoOptional.get().getStatisticCollectEntries());
            // Statistic commands are appended here for device type 0. getJoinedCollectEntry
            // appends them itself when the type equals InspectUtils.MASTER. Copies with the same
            // command and device type are collapsed later by duplicateRemoval.
            if(masterSlaveType == 0){
                collectList.addAll(statisticResultList.stream().map(StatisticCollectEntry::fromCollectEntry)
                        .collect(Collectors.toList()));
            }

            // Only TXT yields a .txt file; XSHELL, CRT and any other type produce .js.
            String suffix = ".js";
            if (TXT.equals(type)) {
                suffix = ".txt";
            }
            // 默认是独立设备或者主备设备，主备需要加标识
            String scriptType = "";
            // 如果不是独立设备，则需要判断是主设备还是备设备
            if(!normalMark) {
                // Any value not equal to InspectUtils.MASTER is labelled -B. That includes a type
                // passed directly rather than through -1.
                scriptType = "-B";
                if(masterSlaveType == InspectUtils.MASTER) {
                    scriptType = "-M";
                }
            }

            //文件过滤
            Map<String, List<String>> fileTypeMap = FileDialogUtils.getFileTypeMap(new String[]{"*" + suffix}, TXT.equals(type) ? TXT : "JS");
            // 创建保存文件的弹窗
            // 保存文件名需要删除非法字符，否则部分文件名根本无法导出
            String saveName = FileUtils.replaceIllegalChars(template.getName(),"_") + "-" + type + "-" + FileUtils.replaceIllegalChars(model,"_") + scriptType  + "-v" + template.getVersion() + suffix;
            // Illegal file-name characters in the template name and model become underscores.
            // Example: template "Core", type CRT, model s5750, master device, version 3 is offered
            // as Core-CRT-s5750-M-v3.js.
            File saveFile = FileDialogUtils.openSaveDialog(saveName, InspectNLSMessage.inspect_script_saved, fileTypeMap, dialog);


            if (saveFile == null) {
                return;
            }

            // The order is fixed: header, then the model2platform line, then the body, which the
            // chosen builder appends to this same builder.
            StringBuilder sb = new StringBuilder(1024);
            if (XSHELL.equals(type)) {
                sb.append(CollectJSHeaders.getXShellHeader());
                sb.append("\r\n");
            // TXT脚本不需要采取脚本
            } else if (CRT.equals(type)) {
                // CRT scripts start with two directive comment lines that name the script language
                // and the interface version.
                sb.append("# $language = \"JScript\"\r\n# $interface = \"1.0\"\r\n");
            }
            sb.append(model2platform);

            // Read only for non-TXT types; the TXT path never uses the driver entry.
            DriverEntry driverEntry = templateDtoOptional.get().getDriverEntry();



            /*
             * 去重，命令与设备类型都一致的视为重复
             */
            collectList = duplicateRemoval(collectList);

            String script;
            if (!TXT.equals(type)) {
                // The template's driver type selects the builder: INC gets incScript, and every
                // other driver type gets cliScript.
                if (DriverTypeEnum.INC.getValue().equals(driverEntry.getType())) {
                    script = incScript(sb, collectList, type, id, optionalStateCheckFeatureEntries.orElse(Collections.emptyList()),masterSlaveType);
                } else {
                    script = cliScript(sb, collectList, type, id, optionalStateCheckFeatureEntries.orElse(Collections.emptyList()),masterSlaveType);
                }
            } else {
                script = txtScript(sb,collectList,masterSlaveType);
            }
            // CREATE with TRUNCATE_EXISTING overwrites a file chosen in the dialog instead of
            // appending to it.
            try (OutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(saveFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
                // 写入文件UTF-8 BOM头
                outputStream.write(0xEF);
                outputStream.write(0xBB);
                outputStream.write(0xBF);
                // The text is encoded as UTF-8 after the BOM, so localized marker text written
                // into the script keeps its characters.
                IOUtils.write(script, outputStream, StandardCharsets.UTF_8.name());
            }

            // 显示提示消息
            CefDialogUtils.showInnerMessage(dialog, InspectNLSMessage.inspect_export_script_successful, "success");
            // 打开所在的路径
            RuntimeUtils.openDirAndSelect(saveFile);
        } catch (Exception e) {
            // Failures from parsing, bean copying, an unknown command mode in switchScript or
            // writing the file are only logged. The page then gets neither an error nor the
            // success message.
            LOGGER.error(InspectNLSMessage.inspect_template_parsing_failed, e);
        }

    }

    /**
     * 获取设备类型方法数据
     *
     * @param dto  TemplateDto对象
     * @param masterSlaveType 设备类型
     * @return 采集信息的列表
     */
    public List<CollectEntry> getJoinedCollectEntry(TemplateDto dto, int masterSlaveType) {
        if (dto == null) {
            return Lists.newArrayList();
        }
        List<CollectEntry> collectEntry = new ArrayList<>();
        List<FeatureEntry> featureEntries = dto.getFeatureEntries();
        // Each rule of each feature becomes a CollectEntry tagged with its feature's suitable
        // device. It is kept only when that device type equals masterSlaveType, with a missing
        // device type counting as 0.
        for (FeatureEntry featureEntry : featureEntries) {
                for (CmdFeature.CmdRule cmdRule : featureEntry.getAlgorithm()) {
                    CollectEntry item = new CollectEntry();
                    try {
                        // A failed copy is logged and the partly filled item is still checked and
                        // may be added, so one bad rule does not stop the rest.
                        BeanUtils.copyProperties(item, cmdRule);
                        item.setSuitableDevice(featureEntry.getSuitableDevice());
                    } catch (Exception e) {
                        LOGGER.error(InspectNLSMessage.inspect_feature_copy_error, e.getMessage(), e);
                    }
                    // 根据设备类型选择脚本，未设置设备类型时按 0 处理
                    int type = featureEntry.getSuitableDevice() == null ? 0 : featureEntry.getSuitableDevice();
                    // Example: with masterSlaveType 0, features whose suitable device is null or 0
                    // contribute, and one with 1 does not.
                    if (masterSlaveType == type) {
                        collectEntry.add(item);
                    }
                }

        }

        if (collectEntry == null) {
            collectEntry = Collections.emptyList();
        }
        // 获取统计命令
        List<CollectEntry> resultList = new ArrayList<>(collectEntry);
        // Statistic commands are added here only for the master type; the caller adds them
        // separately for type 0.
        if(masterSlaveType == InspectUtils.MASTER) {
            List<StatisticCollectEntry> statisticResultList = ((dto.getStatisticCollectEntries()) == null
                    ? Lists.newArrayList() : dto.getStatisticCollectEntries());

            resultList.addAll(statisticResultList.stream().map(StatisticCollectEntry::fromCollectEntry)
                    .collect(Collectors.toList()));
        }

        return resultList;
    }

    /**
     * 去重方法
     *
     * @param collectEntries 采集信息列表
     * @return 去重后的采集信息列表
     */
    private static List<CollectEntry> duplicateRemoval(List<CollectEntry> collectEntries) {
        // Entries are keyed by command text followed by device type. "show clock" on device 0
        // gives "show clock0", and a null device gives "show clocknull". A later entry with the
        // same key replaces the earlier one.
        Map<String, CollectEntry> collectMap = new HashMap<>();
        if (collectEntries != null && !collectEntries.isEmpty()) {
            collectEntries.forEach(coll -> {
                CollectEntry entry = collectMap.put(coll.getCmd()  + coll.getSuitableDevice(), coll);
            });
        }
        Collection<CollectEntry> values = collectMap.values();
        // Returns a new mutable list in HashMap iteration order, not input order; it is empty for
        // null or empty input.
        if (!values.isEmpty()) return new ArrayList<>(values);
        return new ArrayList<>();
    }


    /**
     * 构建txt格式采集模板
     * @param sb 内容
     * @param collectEntryList 采集列表
     * @param masterSlaveType 设备类型
     * @return 脚本内容
     */
    private String txtScript(StringBuilder sb,List<CollectEntry> collectEntryList,int masterSlaveType) {
        // 用于判断命令是否重复
        HashSet<String> hashSet = new HashSet<>();
        for (CollectEntry collectEntry : collectEntryList) {
            // Only type-0 entries are written, one per line. A command is skipped only if its
            // trimmed text was already recorded, and only entries whose device type matches
            // masterSlaveType are recorded. Repeats from other device types are therefore all
            // written.
            if (collectEntry.getType() == 0&& !hashSet.contains(collectEntry.getCmd().trim())){
                sb.append(collectEntry.getCmd()+"\r\n");
                int type = collectEntry.getSuitableDevice() == null ? 0 : collectEntry.getSuitableDevice();
                if (type == masterSlaveType){
                    hashSet.add(collectEntry.getCmd().trim());
                }
            }
        }
        // The result still begins with the model2platform line the caller placed in sb.
        return sb.toString();
    }

    /**
     * 获取inc脚本内容
     *
     * @param sb         脚本文本
     * @param collectEntryList 采集命令列表
     * @param checkFeatureEntries 规则状态检测列表
     * @return 返回模板内脚本内容
     */
    private String incScript(StringBuilder sb, List<CollectEntry> collectEntryList, String type, String id, List<StateCheckFeatureEntry> checkFeatureEntries, int masterSlaveTypeMark) throws IOException {
        // 添加支持巡检脚本的code
        appendSupportInspectCheckCodeInc(sb);
        // 添加规则状态监测脚本
        if(!checkFeatureEntries.isEmpty() && masterSlaveTypeMark == InspectUtils.MASTER) {
            // The helper code and the optional state-check function are appended before any
            // generated call, so they are declared ahead of their use.
            appendStateCheckCode(sb,checkFeatureEntries);
        }
        // The INC header and the interval-collection header follow the helper code and come before
        // every generated call.
        sb.append(CollectJSHeaders.getCrtIncHeader());
        sb.append(CollectJSHeaders.getCrtIntervalCollectHeader());
        sb.append("\r\n");
        // Screen synchronisation is turned on for every type except XSHELL, including CRT and
        // unrecognised types.
        if (!XSHELL.equals(type)) {
            sb.append("\r\n");
            sb.append("crt.Screen.Synchronous = true;\r\n");
        }

        sb.append("executeWithTag('splitter', ['echo splitter:echo cmd'])\r\n");

        // The template id is inserted verbatim by String.format. Example: id abc gives
        // executeWithTag('pluginId',['echo _pluginId_:abc']).
        sb.append(String.format("executeWithTag('pluginId',['echo _pluginId_:%s'])", id)).append("\r\n");
        // setBackupMark() is called only if the prepended helper code declares it, found by
        // searching the builder text for the declaration.
        if(masterSlaveTypeMark == InspectUtils.BACKUP && sb.indexOf("function setBackupMark()") > -1) {
            sb.append("setBackupMark();\r\n");
        }
        // Sorting works on a copy, so the caller's list keeps the order duplicateRemoval produced.
        List<CollectEntry> collectEntries = getCollectEntries(collectEntryList);
        // The serial-number and OS-release commands are issued up front only when no type-0 entry
        // already has that exact text, so neither runs twice.
        Optional<CollectEntry> first = collectEntries.stream().filter(it -> Objects.equals(it.getType(), 0)&& "dmidecode -s system-serial-number".equals(it.getCmd())).findFirst();
        if (!first.isPresent()) {
            sb.append("executeWithTag('dmidecode -s system-serial-number')\r\n");
        }
        first = collectEntries.stream().filter(it -> Objects.equals(it.getType(), 0) && "cat /etc/os-release".equals(it.getCmd())).findFirst();
        if (!first.isPresent()) {
            sb.append("executeWithTag('cat /etc/os-release')\r\n");
        }
        //支持巡检则继续执行
        sb.append("if(showVersionCheck()){\r\n");

        // In the INC script the state-check call is opened only for the master device, since
        // deviceStateCheck is defined only for that device type.
        if(!checkFeatureEntries.isEmpty() && masterSlaveTypeMark == InspectUtils.MASTER){
            // 添加规则状态监测调用代码
            sb.append("if(!deviceStateCheck()){\r\n");
        }

        for (CollectEntry collect : collectEntries) {
            // 类型0按命令模式拼接，类型1和3作为函数体拼接，其余类型不拼接
            int scriptTypeDouble = collect.getType() == null ? 0 : collect.getType();
            if (0 == scriptTypeDouble) {
                // The marker line puts a localized prefix before the entry id. switchScript then
                // emits the call that matches the command's mode.
                sb.append(InspectNLSMessage.inspect_collection_commands).append(collect.getId()).append("\r\n");
                switchScript(sb,collect);
                sb.append("checkAndRunIntervalQueue();\n");
            } else if (1 == scriptTypeDouble || 3 == scriptTypeDouble) {
                sb.append(InspectNLSMessage.inspect_dynamic_collection_commands).append(collect.getId()).append("\r\n");
                // Types 1 and 3 carry script text. It is wrapped in an immediately invoked
                // function so its var declarations stay local to that entry.
                sb.append("(function(){\r\n");
                sb.append(collect.getCmd());
                sb.append("})();\r\n");
                sb.append("checkAndRunIntervalQueue();\n");
            }
        }
        // After the loop, pending interval work is flushed and a final tag marks the end of
        // collection. The braces below close the showVersionCheck block and, for the master type
        // with checks, the deviceStateCheck block.
        sb.append("finalCheckAndRunIntervalQueue();\n");
        sb.append("executeWithTag('collection finished', ['date']);\r\n");
        sb.append("} \r\n");
        if(!checkFeatureEntries.isEmpty() && masterSlaveTypeMark == InspectUtils.MASTER){
            sb.append("}\r\n ");
        }
        // For XSHELL an empty Main function is appended after the collection code.
        if (XSHELL.equals(type)) {
            sb.append("function Main(){}\r\n");
        }
        // Only non-breaking spaces are normalised here; unlike cliScript, line breaks are left as
        // built.
        String script = sb.toString();
        // 将不换行空格替换为普通空格
        return script.replace('\u00A0',' ');
    }

    /**
     * 根据采集信息构建cli脚本
     */
    private String cliScript(StringBuilder sb, List<CollectEntry> collectEntryList, String type, String id ,List<StateCheckFeatureEntry> checkFeatureEntries,int masterSlaveType) throws IOException {
        // 添加支持巡检脚本的code
        appendSupportInspectCheckCode(sb);
        // 添加规则状态监测脚本
        if(!checkFeatureEntries.isEmpty() && masterSlaveType == InspectUtils.MASTER) {
            appendStateCheckCode(sb,checkFeatureEntries);
        }
        sb.append(CollectJSHeaders.getCrtCommonHeader());
        sb.append(CollectJSHeaders.getCrtIntervalCollectHeader());
        sb.append("\r\n");
        // 非XShell脚本开启屏幕同步
        if (!XSHELL.equals(type)) {
            sb.append("\r\n");
            sb.append("crt.Screen.Synchronous = true;\r\n");
        }


        // Before any command, the CLI script initialises the host name and sets terminal length 0
        // so long outputs are not paged.
        sb.append("initHostName();\r\n");
        sb.append("executeWithTag('init',['terminal length 0','terminal width 256'])\r\n");

        sb.append("executeWithTag('splitter', ['!---mark splitter:!---cmd'])\r\n");

        sb.append(String.format("executeWithTag('pluginId',['!---mark _pluginId_:%s'])", id)).append("\r\n");
        // Any type other than InspectUtils.MASTER is tagged backup, with the optional
        // setBackupMark call first; the master type is tagged master.
        if(masterSlaveType != InspectUtils.MASTER) {
            if(sb.indexOf("function setBackupMark()") > -1) {
                sb.append("setBackupMark();\r\n");
            }
            sb.append("executeWithTag('backup');\r\n");
        } else {
            sb.append("executeWithTag('master');\r\n");
        }
        List<CollectEntry> collectEntries = getCollectEntries(collectEntryList);
        // Each of these four commands runs up front only when no type-0 entry has exactly that
        // text. Otherwise it runs in its sorted place inside the loop.
        String[] strings = new String[]{"show version", "show clock","show version slot","show manuinfo"};
        // 存在于采集列表中则先不进行获取，而是在采集循环中处理
        for (String string : strings) {
            Optional<CollectEntry> first = collectEntries.stream().filter(it -> Objects.equals(it.getType(), 0) && string.equals(it.getCmd())).findFirst();
            if (!first.isPresent()) {
                sb.append("executeWithTag('" + string + "');\r\n");
            }
        }
        //支持巡检则继续执行
        if(masterSlaveType == InspectUtils.MASTER) {
            // Unlike incScript, the showVersionCheck guard is emitted only for the master type, so
            // backup scripts collect without it. The closing brace at the end uses the same
            // condition.
            sb.append("if(showVersionCheck()){\r\n");
        }

        if(!checkFeatureEntries.isEmpty() && masterSlaveType == InspectUtils.MASTER){
            // 添加规则状态监测调用代码
            sb.append("if(!deviceStateCheck()){\r\n");
        }

        for (CollectEntry collect : collectEntries) {
            // 类型0按命令模式拼接，类型1作为函数体拼接，其余类型不拼接
            int scriptTypeDouble = collect.getType() == null ? 0 : collect.getType();
            if (0 == scriptTypeDouble) {
                // The id comment gives each block a marker that can be searched for in the
                // generated file.
                sb.append("// ").append(collect.getId()).append("\r\n");
                switchScript(sb,collect);
                sb.append("checkAndRunIntervalQueue();\n");
            } else if (1 == scriptTypeDouble) {
                sb.append("// ").append(collect.getId()).append("\r\n");
                sb.append("(function(){\r\n");
                sb.append(collect.getCmd());
                sb.append("})();\r\n");
                sb.append("checkAndRunIntervalQueue();\n");
            }
        }
        sb.append("finalCheckAndRunIntervalQueue();\n");
        // The final tag records the script-side date and restores paging with terminal no length.
        sb.append("executeWithTag('collection finished', ['!---mark ' + new Date(), 'terminal no length']);\r\n");
        if(masterSlaveType == InspectUtils.MASTER) {
            sb.append(" };\r\n");
        }
        if(!checkFeatureEntries.isEmpty() && masterSlaveType == InspectUtils.MASTER){
            sb.append("};\r\n");
        }

        if (XSHELL.equals(type)) {
            sb.append("function Main(){}\r\n");
        }
        // The regex folds blank lines and the bare \n breaks after checkAndRunIntervalQueue() into
        // single \r\n. Example: "a\r\n\r\nb\n" becomes "a\r\nb\r\n".
        String script = sb.toString();
        // 将不换行空格替换为普通空格，并且合并连续的换行
        return script.replace('\u00A0', ' ').replaceAll("[\r\n]+", "\r\n");
    }

    /**
     * 获取处理后的采集命令信息的列表
     * @param optionalCollectEntries 原始采集命令的列表
     * @return 处理后的采集命令的列表
     */
    private static List<CollectEntry> getCollectEntries(List<CollectEntry> optionalCollectEntries) {
        // The sort runs on a copy. List.sort is stable, so entries that compare equal keep their
        // deduplicated order.
        List<CollectEntry> collectEntries = new ArrayList<>(optionalCollectEntries);
        collectEntries.sort(ScriptDownloadPageJsHandler::sortCollectEntries);
        return collectEntries;
    }

    /**
     * 对采集命令进行拼接脚本前的简单处理
     * 1. 间隔采集命令放在最前面
     * 2. 按命令类型排序，类型0中特权模式的命令优先
     * @param a 采集命令A
     * @param b 采集命令B
     * @return 比较结果
     */
    private static int sortCollectEntries(CollectEntry a, CollectEntry b) {
        // Null flags count as 0. Interval entries (flag 1) come before flag-0 entries and are
        // equal to one another. Other flag values fall through to the type comparison.
        int aInterval = ObjectUtil.defaultIfNull(a.getIsIntervalCollection(),0);
        int bInterval = ObjectUtil.defaultIfNull(b.getIsIntervalCollection(),0);
        if(aInterval == 1 && bInterval == 0) {
            return -1;
        }
        if(aInterval ==1 && bInterval == 1) {
            return 0;
        }
        if(aInterval == 0 && bInterval == 1) {
            return 1;
        }

        // Different types sort ascending by aType - bType, e.g. 0 before 1 before 3. Within type 0
        // a privileged-mode command comes before other modes, and all other same-type pairs are
        // equal.
        int aType = ObjectUtil.defaultIfNull(a.getType(),0);
        int bType = ObjectUtil.defaultIfNull(b.getType(),0);
        if (aType == bType) {
            if (aType == 0) {
                // 相同模式
                if (Objects.equals(a.getCmdMode(), b.getCmdMode())) {
                    return 0;
                }
                // 特权模式优先级最高
                if (InspectNLSMessage.inspect_privileged_mode.equals(a.getCmdMode())) {
                    return -1;
                }
                if (InspectNLSMessage.inspect_privileged_mode.equals(b.getCmdMode())) {
                    return 1;
                }
                return 0;
            } else {
                return 0;
            }
        }
        return aType - bType;
    }

    /**
     * 在脚本文本中添加SupportInspect的检查代码
     */
    private void appendSupportInspectCheckCode(StringBuilder sb){
        // The bundled resource is copied line by line with \r\n endings. If reading fails, the
        // error is logged and the script is built without this helper code.
        try (InputStream resourceAsStream = this.getClass().getResourceAsStream("/collect-script/support-inspect-check.js")) {
            assert resourceAsStream != null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8))){
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\r\n");
                }
            }
        } catch (IOException e) {
            LOGGER.error(InspectNLSMessage.inspect_append_support_inspect_check_js_file_error, e);
        }
    }

    /**
     * 在脚本文本中添加inc类型的SupportInspect检查代码
     */
    private void appendSupportInspectCheckCodeInc(StringBuilder sb){
        // Same procedure as appendSupportInspectCheckCode, but reads the INC variant of the helper
        // script.
        try (InputStream resourceAsStream = this.getClass().getResourceAsStream("/collect-script/support-inspect-check-inc.js")) {
            assert resourceAsStream != null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8))){
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\r\n");
                }
            }
        } catch (IOException e) {
            LOGGER.error(InspectNLSMessage.inspect_append_support_inspect_check_js_file_error, e);
        }
    }


    /**
     * 添加规则状态检测逻辑
     *
     * @param sb                脚本文本内容
     * @param featureEntries 规则状态检测规则列表
     */
    private void appendStateCheckCode(StringBuilder sb, List<StateCheckFeatureEntry> featureEntries) {
        // A null or empty list adds nothing, so no deviceStateCheck function is declared.
        if (CollUtil.isEmpty(featureEntries)) {
            return;
        }
        // num names the result variables state_ret_0, state_ret_1 and so on; blank scripts are
        // skipped without using a number.
        int num = 0;
        //巡检规则状态检测
        sb.append("function deviceStateCheck(){try{\r\n");
        for(StateCheckFeatureEntry featureEntry : featureEntries){
            if(CharSeqUtils.isBlank(featureEntry.getScript())){
                continue;
            }
            sb.append(InspectNLSMessage.inspect_status_check_id).append(featureEntry.getId()).append("\r\n");
            final String ret = "state_ret_" + (num++);
            // Each check script is wrapped in its own function and must define main(). Its return
            // value is stored, as in var state_ret_0 = (function(){...return main()})();
            sb.append("var ").append(ret).append(" = (function(){\r\n").append(featureEntry.getScript()).append("\r\nreturn main()})();\r\n");
            // A result other than 0 shows the script's faultRemark, or the template's JSON-encoded
            // remark when that is empty, and returns true. The caller's if(!deviceStateCheck())
            // then skips collection at the first failing check.
            sb.append("if(").append(ret).append(".result !== 0) {\r\n").append("crt.Dialog.MessageBox(").append(ret).append(".data.faultRemark ? ")
                    .append(ret).append(".data.faultRemark : ").append(JsonUtils.toJson(featureEntry.getFaultRemark())).append(')').append(";\r\nreturn true;}\r\n");
        }
        // An exception in any check also shows a message and returns true; the function returns
        // false only when no check fails.
        sb.append("}catch(e){crt.Dialog.MessageBox('" + InspectNLSMessage.inspect_pre_check_error+"' + e);");
        sb.append("return true;}\r\n");
        sb.append("return false;\r\n");
        sb.append("}\r\n");

    }

    /**
     * 根据命令脚本模式填充脚本
     *
     * @param sb    脚本内容
     * @param collectEntry  采集脚本信息
     */
    private static void switchScript(StringBuilder sb, CollectEntry collectEntry) {
        // A blank mode is treated as privileged mode.
        String cmdMode = collectEntry.getCmdMode();
        if (StringUtils.isBlank(cmdMode)) {
            cmdMode = InspectNLSMessage.inspect_privileged_mode;
        }
        String cmd = collectEntry.getCmd();
        // A blank command emits the no-op void(0); so the entry still produces a line.
        if (CharSeqUtils.isBlank(cmd)) {
            sb.append("void(0);\r\n");
            return;
        }
        // The command goes inside a single-quoted JavaScript string, so single quotes are escaped.
        // Example: echo 'x' becomes echo \'x\'.
        cmd = cmd.replace("'", "\\'");
        // Privileged, INC normal and INC su modes all map to executeWithTag; shell, debug and
        // configuration modes each have their own function.
        if (CharSequenceUtil.equalsAny(cmdMode, InspectNLSMessage.inspect_privileged_mode, InspectNLSMessage.inspect_inc_normal_mode, InspectNLSMessage.inspect_inc_su_mode)) {
            sb.append(EXECUTE_WITH_TAG).append(cmd).append(GENERAL_PARENTHESES).append("\r\n");
        } else if (CharSequenceUtil.equals(cmdMode, InspectNLSMessage.inspect_shell_mode)) {
            sb.append(EXECUTE_WITH_SHELL).append(cmd).append(GENERAL_PARENTHESES).append("\r\n");
        } else if (CharSequenceUtil.equals(cmdMode, InspectNLSMessage.inspect_debug_mode)) {
            sb.append(EXECUTE_WITH_DEBUG).append(cmd).append(GENERAL_PARENTHESES).append("\r\n");
        } else if (CharSequenceUtil.equals(cmdMode, InspectNLSMessage.inspect_configuration_mode)) {
            sb.append(EXECUTE_WITH_CONFIG).append(cmd).append(GENERAL_PARENTHESES).append("\r\n");
        } else {
            // An unknown mode aborts the whole build. The exception reaches the catch in
            // downloadScriptByModelPlatform, so the chosen file is not written and the error is
            // only logged.
            throw new IllegalStateException("Unexpected value: " + collectEntry.getCmdMode());
        }
    }

    /**
     * 打开页面
     */
    @CefMethod
    public void openScriptDownload() {
        // Opens the dialog over the main window. The page view is recorded even when a dialog is
        // already open and nothing new is shown.
        openScriptDownloadWidthParent(JfxCefUtils.getMainWindow());
        //健康体检-下载巡检脚本
        statisticsService.pv("inspect-page/top-menu/offline-inspect-btn", "健康体检-下载巡检脚本");
    }

    /**
     * 打开页面，指定父窗口
     */
    @CefMethod
    public void openScriptDownloadWidthParent(CefWindow parent) {
        // Only one dialog exists at a time; a request made while one is open is ignored.
        final CefDialog dialog = currentDialog.get();
        if(dialog != null) {
            return;
        }
        // This handler is passed as the page's controller, so the page calls the @CefMethod
        // methods of this singleton. The dialog size is fixed at 832 by 720.
        final CefDialog newDialog = CefDialogUtils.openDialog(parent,true, Rect.of(832,720), InspectNLSMessage.inspect_download_script, PAGE, this);
        this.currentDialog.set(newDialog);
        // Clearing the reference on destroy lets the next open request create a dialog; it also
        // makes later downloads stop at the dialog check.
        newDialog.addWindowDestroyEventHandler(event -> currentDialog.set(null));
    }

    /**
     * 打开页面，指定父窗口的id
     */
    @CefMethod
    public void openScriptDownloadWidthParentId(long browserId) {
        final CefDialog dialog = currentDialog.get();
        if(dialog != null) {
            return;
        }
        // Same as openScriptDownloadWidthParent, except the parent window is looked up from the
        // browser id.
        final CefDialog newDialog = CefDialogUtils.openDialog(CefWindow.getByBrowserId(browserId),true, Rect.of(832,720), InspectNLSMessage.inspect_download_script, PAGE, this);
        this.currentDialog.set(newDialog);
        newDialog.addWindowDestroyEventHandler(event -> currentDialog.set(null));
    }

    /**
     * 暴露给前端，用于关闭窗口
     */
    @CefMethod
    public void requestClose() {
        // Does nothing when no dialog is open; the reference is cleared afterwards by the destroy
        // handler, not here.
        final CefWindow dialog = currentDialog.get();
        if(dialog != null) {
            dialog.requestClose();
        }
    }

    /**
     * 给js暴露接口
     */
    @Override
    public Object getCefJavaField(String filedName) {
        // Field lookups from the page are answered by the JfxCefUtils field finder, not by fields
        // of this class.
        return JfxCefUtils.getFieldFinder(filedName);
    }

}
