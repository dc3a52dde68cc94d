/*
 * Runs the configuration-generation workflow: a template with %name% placeholders is filled once
 * per spreadsheet row of device and variable values. The results are kept as BSON working files,
 * txt result files, and task, command and record rows. Variable rows arrive through
 * uploadVariableFile, importTask or updateOnlineEdit, which store them as <taskUid>.bson;
 * createVariableConfigPreview and createVariableConfigResult must come after that, since both read
 * it and rebuild per-row and combined BSON files through executeCreateConfigBsonFile.
 * createVariableConfigResult then turns those files into txt output in single or multi mode,
 * inserts the rows in one transaction and uploads records in the background, while export methods
 * read the stored BSON back into txt or zip files.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.file.PathUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.poi.excel.ExcelReader;
import cn.hutool.poi.excel.ExcelUtil;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.ui.jfxcef.CefWindow;
import com.prirarix.pctool.framework.util.http.HttpUtils;
import com.prirarix.pctool.framework.util.http.PctoolCloudHttpUtils;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.framework.util.thread.ThreadUtils;
import com.prirarix.pctool.framework.util.ui.CefDialogUtils;
import com.prirarix.pctool.framework.util.windows.RuntimeUtils;
import com.prirarix.pctool.plugins.toolkit.config_gen.dao.ConfigGenTaskCommandDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.dao.ConfigGenTaskDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.dao.ConfigGenTaskRecordDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTask;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTaskCommand;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTaskRecord;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.ExportFileTypeEnum;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.QuantityTypeEnum;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums.VariableExcelTypeEnum;
import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.bo.VariableDataBo;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.bo.VariableDataBo.CellData;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigDataTmpDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTaskCreateDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTaskRecordDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTaskRecordUploadDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.OnlineEditDataDto;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTaskEchoVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTaskRecordVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.ConfigGenTaskVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.vo.VariableDataVo;
import com.prirarix.pctool.plugins.toolkit.config_gen.utils.ClobUtil;
import com.prirarix.pctool.plugins.toolkit.config_gen.utils.ConfigGenPathUtil;
import com.prirarix.pctool.plugins.toolkit.config_gen.utils.ExcelExtendUtil;
import com.prirarix.pctool.plugins.toolkit.config_gen.utils.ExcelExtendUtil.MergedCellType;
import com.prirarix.pctool.plugins.toolkit.config_gen.utils.VariableExcelUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.beetl.sql.core.DSTransactionManager;
import org.beetl.sql.core.engine.PageQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生产设备配置 Task Service
 *
 */
@Creatable
@Singleton
public class ConfigGenTaskService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigGenTaskService.class);
    /**
     * Matches a '%', one or more characters that are neither '%' nor a newline, then the closing
     * '%', which the lookahead checks and the trailing '%' consumes, so scanning resumes after it.
     * Example: "int %port% desc %name%" yields "%port%" and "%name%". A lone '%' pairs with the
     * next one on the same line, so "50% on %x%" yields "% on %" and leaves "x%" unmatched.
     */
    private static final String VARIABLE_PATTERN = "\\%[^\\%\\n]+(?=\\%)\\%";
    /**
     * Used by matchVariableList to drop matches whose inner text is only spaces, such as "%  %",
     * which the variable pattern still accepts.
     */
    private static final String SPACE_PATTERN = "%[ ]*%";
    /**
     * The characters Windows forbids in file names; replaceSpecialCharacters turns each one into
     * '$'.
     */
    private static final String SPECIAL_CHART_PATTERN = "[\\\\/:*?\"<>|]";
    /**
     * Appended to Constants.BASE_URL when uploadTaskRecord posts record batches.
     */
    private static final String UPLOAD_TASK_RECORD_URL = "/anno/api/toolkit/config_gen/record/uploadRecord";
    /**
     * Extension of the working files written with BsonUtils; the listFiles filters below select
     * files by it.
     */
    private static final String SUFFIX_BSON = ".bson";
    /**
     * Sub-directory key for the per-row BSON files; the sibling key "all" holds the combined file.
     */
    private static final String DETAIL = "detail";
    /**
     * Appended to task or export names to build default result file names, e.g. "core" gives
     * "core-config_ID.txt".
     */
    private static final String SUFFIX_CONFIG_ID = "-config_ID";

    @Inject
    private ConfigGenTaskDao configGenTaskDao;
    @Inject
    private ConfigGenTaskRecordDao configGenTaskRecordDao;
    @Inject
    private ConfigGenTaskCommandDao configGenTaskCommandDao;

    /**
     * Counts how often each result file base name has been handed out during one generation run,
     * so handleAlreadyExistMap can add "(n)" suffixes; it lives on the singleton, is shared by all
     * callers, and createVariableConfigResult clears it before building result files.
     */
    private final Map<String, AtomicInteger> alreadyExistMap = new ConcurrentHashMap<>();

    /**
     * 任务列表查询
     * @return 任务列表
     */
    public List<ConfigGenTaskVo> taskList() {
        // Only the current user's tasks that are not flagged deleted, newest creation date first.
        List<ConfigGenTask> genTasks = configGenTaskDao.createLambdaQuery()
                .andEq(ConfigGenTask::getUserId, UserUtils.getUserId())
                .andEq(ConfigGenTask::getIsDelete, false)
                .desc(ConfigGenTask::getCreateDate)
                .select();
        // Hutool copies properties with matching names into new VO objects; an empty query gives
        // an empty list.
        return BeanUtil.copyToList(genTasks, ConfigGenTaskVo.class);
    }

    /**
     * 删除生成任务
     * @param taskId 任务id
     */
    public void deleteTask(String taskId) {
        // Only the task row is deleted here; this method does not touch its command row, record
        // rows or workspace files.
        configGenTaskDao.deleteById(taskId);
    }

    /**
     * 根据任务id获取配置模板变量
     * @param taskId 任务id
     * @return 变量名
     */
    public List<String> getVariableParams(String taskId) {
        // The command row holds both the plain template text and its HTML form; only the plain
        // text is scanned for placeholders.
        ConfigGenTaskCommand command = configGenTaskCommandDao.getCommandByTaskId(taskId);
        // A blank or null template gives an empty list without running the regex.
        if (CharSequenceUtil.isBlank(command.getCommandText())) {
            return Collections.emptyList();
        }
        return this.matchVariableList(command.getCommandText());
    }

    /**
     * 获取任务模板
     * @param taskId 任务id
     * @return 任务模板
     */
    public String getTaskConfigTemplate(String taskId) {
        ConfigGenTaskCommand command = configGenTaskCommandDao.getCommandByTaskId(taskId);
        // A null or blank HTML form is returned as "", so callers get a string either way.
        if (CharSequenceUtil.isBlank(command.getCommandHtmlStr())) {
            return "";
        }
        return command.getCommandHtmlStr();
    }

    /**
     * 根据任务id查询任务
     * @param taskId 任务id
     * @return 任务
     */
    public ConfigGenTask getTaskById(String taskId) {
        return configGenTaskDao.getById(taskId);
    }

    /**
     * 成产任务记录列表
     * @param taskId 任务id
     * @return 生成任务记录列表
     */
    public List<ConfigGenTaskRecordVo> taskRecordList(String taskId) {
        // No ordering is applied, so the list follows the order the database returns; only rows
        // with isDelete false are included.
        List<ConfigGenTaskRecord> recordList = configGenTaskRecordDao.createLambdaQuery()
                .andEq(ConfigGenTaskRecord::getTaskId, taskId)
                .andEq(ConfigGenTaskRecord::getIsDelete, false)
                .select();
        return BeanUtil.copyToList(recordList, ConfigGenTaskRecordVo.class);
    }

    /**
     * 删除任务记录
     * @param recordId 任务记录id
     * @return 生成任务
     */
    public ConfigGenTaskVo deleteTaskRecord(String recordId) {
        // Both rows are loaded before the transaction starts, so a failure in these two reads is
        // not handled by the rollback block below.
        ConfigGenTaskRecord taskRecord = configGenTaskRecordDao.getById(recordId);
        ConfigGenTask genTask = this.getTaskById(taskRecord.getTaskId());
        DSTransactionManager.start();
        try {
            configGenTaskRecordDao.deleteById(recordId);
            // After the delete, the remaining non-deleted records are counted so the task's num
            // column matches what taskRecordList shows; e.g. 5 records minus one gives num 4.
            long count = configGenTaskRecordDao.createLambdaQuery()
                    .andEq(ConfigGenTaskRecord::getTaskId, taskRecord.getTaskId())
                    .andEq(ConfigGenTaskRecord::getIsDelete, false)
                    .count();
            genTask.setNum((int) count);
            // The delete and the count update commit together; any exception rolls both back and
            // the method returns null instead of a VO.
            configGenTaskDao.updateTemplateById(genTask);
            DSTransactionManager.commit();
            return BeanUtil.toBean(genTask, ConfigGenTaskVo.class);
        } catch (Exception e) {
            try {
                DSTransactionManager.rollback();
            } catch (SQLException ignored) {}
        }
        return null;
    }

    /**
     * 根据配置模板获取变量参数
     * @param command 配置模板
     * @return 设备信息 + 变量信息
     */
    public Map<String, Object> previewTemplate(String command) {
        // Holds two keys: "deviceInfo" with the four localized device column titles, and
        // "variable" with the distinct placeholder names in first-seen order.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("deviceInfo", commonColumns());
        resultMap.put("variable", matchVariableList(command));
        return resultMap;
    }

    /**
     * 下载变量模板
     * @param type 变量模板类型
     * @param command 配置模板
     * @param destFile 目标文件
     */
    public void downloadVariableTemplate(String type, String command, File destFile) {
        // Column headers come from the template's placeholders, e.g. "%vlan% %port%" gives [vlan,
        // port].
        List<String> variableColumns = matchVariableList(command);
        VariableExcelTypeEnum variableExcelTypeEnum = VariableExcelTypeEnum.matchName(type);
        // No row data is passed, only the sheet type and the variable columns.
        byte[] bytes = VariableExcelUtil.variableExcel(variableExcelTypeEnum, variableColumns, null);
        // The generated workbook bytes are written to destFile, replacing any earlier content.
        FileUtil.writeBytes(bytes, destFile);
    }

    /**
     * 上传变量excel
     * @param taskUid 任务唯一id
     * @throws IOException IO异常
     */
    public void uploadVariableFile(String taskUid, File excelFile) throws IOException, BusinessException {
        VariableDataBo variableDataBo;
        // 验证是否merged的excel文件
        try (ExcelReader reader = ExcelUtil.getReader(excelFile)) {
            MergedCellType mergedCellType = ExcelExtendUtil.getMergedCellType(reader);

            // Files whose merged-cell layout is not recognised (null), or is not a merged type,
            // are rejected before any parsing.
            if (mergedCellType == null || !ExcelExtendUtil.MergedCellType.isMerged(mergedCellType)) {
                throw new BusinessException(ConfigGenNLSMessage.config_gen_invalid_variable_data_file_format);
            }

            variableDataBo = ExcelExtendUtil.parseVariableExcel(reader);
        }
        // An empty parse result is rejected, so later steps can rely on at least one row.
        if (variableDataBo == null || CollUtil.isEmpty(variableDataBo.getCellDataList())) {
            throw new BusinessException(ConfigGenNLSMessage.config_gen_empty_variable_file_data);
        }

        Path variableDirPath = ConfigGenPathUtil.getVariableDirPath(taskUid, false);
        // The original spreadsheet is kept as <taskUid>.<ext> beside the BSON and overwrites an
        // earlier upload for the same taskUid.
        FileUtil.copy(excelFile, Paths.get(variableDirPath.toString(), taskUid + "." + FileUtil.getSuffix(excelFile)).toFile(), true);
        // <taskUid>.bson is the parsed working copy that createVariableConfigPreview,
        // createVariableConfigResult and updateOnlineEdit read; they fail or stop without it.
        BsonUtils.saveToBsonFile(new File(variableDirPath.toFile(), taskUid + SUFFIX_BSON), variableDataBo);
    }


    /**
     * 创建变量配置内容预览
     * @param browserId browserId
     * @param taskUid 任务id
     * @param command 任务模板
     * @param pageNo 当前页
     * @param pageSize 当前页大小
     * @return 预览结果
     * @throws IOException 读取配置文件异常
     */
    public PageQuery<ConfigDataTmpDto> createVariableConfigPreview(long browserId, String taskUid,
                                                                   String command, long pageNo,
                                                                   long pageSize, Boolean regenerate) throws IOException {
        Path variableDirPath = ConfigGenPathUtil.getVariableDirPath(taskUid, false);
        Path variableTmpBson = Paths.get(variableDirPath.toString(), taskUid + SUFFIX_BSON);
        // Without the uploaded variable BSON there is nothing to preview, so a business error is
        // raised.
        if (!PathUtil.exists(variableTmpBson, false)) {
            throw new BusinessException(ConfigGenNLSMessage.config_gen_error_uploading_variable_file);
        }
        VariableDataBo variableDataBo = BsonUtils.readFormBsonFile(variableTmpBson.toFile(), VariableDataBo.class);
        // With regenerate true, the detail and combined BSON files are rebuilt from the given
        // template; with false, the files from the last build are paged as they are. A null
        // Boolean fails when it is unboxed.
        if (regenerate) {
            this.executeCreateConfigBsonFile(taskUid, command, variableDataBo);
        }
        Path configDirPath = ConfigGenPathUtil.getConfigDirPath(taskUid, DETAIL, false);
        PageQuery<ConfigDataTmpDto> voResult = new PageQuery<>(pageNo, pageSize);
        // totalRow counts every entry in the detail directory; listFiles returns null for a
        // missing directory, which requireNonNull turns into a NullPointerException.
        voResult.setTotalRow(Objects.requireNonNull(configDirPath.toFile().listFiles()).length);
        // Pages are 1-based: pageNo is decremented before the multiply, so page 3 with size 10
        // skips 20 files and reads up to 10. Sorting by path first keeps pages stable between
        // calls.
        try (Stream<Path> fileList = Files
                .list(configDirPath)
                .sorted(Comparator.naturalOrder())
                .skip(--pageNo * pageSize)
                .limit(pageSize)) {

            List<ConfigDataTmpDto> list = new ArrayList<>();
            // A file that fails to read is skipped silently, so a page can hold fewer entries than
            // pageSize while totalRow still counts that file.
            fileList.forEach(file -> {
                try {
                    ConfigDataTmpDto configDataTmpBo = BsonUtils.readFormBsonFile(file.toFile(), ConfigDataTmpDto.class);
                    list.add(configDataTmpBo);
                } catch (IOException ignored) { }
            });
            voResult.setList(list);
        }
        return voResult;
    }

    /**
     * Rebuilds the task's generated BSON files from the template and the variable rows: one detail
     * file per row plus one combined file. A blank template or an empty row list returns at once,
     * leaving the files of an earlier build in place.
     */
    private void executeCreateConfigBsonFile(String taskUid, String command,
                                             VariableDataBo variableDataBo) throws IOException {
        if (StrUtil.isBlankIfStr(command) || CollUtil.isEmpty(variableDataBo.getCellDataList())) {
            return;
        }
        Path detailConfigDirPath = ConfigGenPathUtil.getConfigDirPath(taskUid, DETAIL, false);
        Path allConfigDirPath = ConfigGenPathUtil.getConfigDirPath(taskUid, "all", false);
        // Both directories are emptied first, so files from an earlier template or data set do not
        // mix with the new ones.
        FileUtil.clean(detailConfigDirPath.toFile());
        FileUtil.clean(allConfigDirPath.toFile());
        List<String> variableColumns = matchVariableList(command);
        List<ConfigDataTmpDto> list = new ArrayList<>();
        for (CellData cellData : variableDataBo.getCellDataList()) {
            String replaceCommand = command;
            // Each placeholder is replaced by the row's value; a missing or blank value leaves the
            // "%name%" text in place. Example: template "hostname %name%\nip %ip%" with row {name:
            // "sw1", ip: ""} gives "hostname sw1\nip %ip%".
            for (String variable : variableColumns) {
                String variableDef = "%" + variable + "%";
                String val = cellData.getVariableMap().getOrDefault(variable, variableDef);
                replaceCommand = replaceCommand.replace(variableDef, StrUtil.isNotBlank(val) ? val : variableDef);
            }
            // Device fields come from copying the row's properties with matching names; the
            // command is then set to the substituted text.
            ConfigDataTmpDto configDataTmpBo = BeanUtil.copyProperties(cellData, ConfigDataTmpDto.class);
            configDataTmpBo.setCommand(replaceCommand);
            list.add(configDataTmpBo);
            // Detail file names are System.nanoTime() between "---" markers, so a name reflects
            // when the row was written, not its content; records later refer to these names
            // through bsonPath.
            String detailFileName = StrUtil.concat(false, "---", System.nanoTime() + "", "---" + SUFFIX_BSON);
            BsonUtils.saveToBsonFile(new File(detailConfigDirPath.toString(), detailFileName), configDataTmpBo);
        }
        // The combined command joins every row's substituted text with CRLF, in row order.
        StringBuilder sb = new StringBuilder();
        if (CollUtil.isNotEmpty(list)) {
            list.forEach(config -> sb.append(config.getCommand()).append("\r\n"));
            // The combined file takes its device fields from the first row only.
            ConfigDataTmpDto configDataTmpBo = ConfigDataTmpDto
                    .builder()
                    .deviceIp(list.get(0).getDeviceIp())
                    .deviceSn(list.get(0).getDeviceSn())
                    .deviceName(list.get(0).getDeviceName())
                    .devicePosition(list.get(0).getDevicePosition())
                    .command(sb.toString())
                    .build();
            // The combined file's name contains taskUid, which is how copyTaskById finds and
            // renames it for a copied task.
            BsonUtils.saveToBsonFile(new File(allConfigDirPath.toString(), "---" + taskUid + "_all---" + SUFFIX_BSON), configDataTmpBo);
        }
    }

    //   设备IP地址 设备SN 设备名称  设备位置
    private List<String> commonColumns() {
        // Column order: device IP address, SN, name, location.
        List<String> commonColumnList = new ArrayList<>();
        commonColumnList.add(ConfigGenNLSMessage.config_gen_device_ip_address);
        commonColumnList.add(ConfigGenNLSMessage.config_gen_device_sn);
        commonColumnList.add(ConfigGenNLSMessage.config_gen_device_name);
        commonColumnList.add(ConfigGenNLSMessage.config_gen_device_location);
        return commonColumnList;
    }

    private List<String> matchVariableList(String text) {
        List<String> variableList = new ArrayList<>();
        Pattern pattern = Pattern.compile(VARIABLE_PATTERN);
        Matcher matcher = pattern.matcher(text);
        // find() scans left to right without overlapping matches; each match includes both '%'
        // signs, which are stripped before the name is added.
        while (matcher.find()) {
            String matchText = matcher.group();
            //%%需要去除
            if (!matchText.matches(SPACE_PATTERN)) {
                variableList.add(matchText.replace("%", ""));
            }
        }
        // distinct keeps the first occurrence and its position, so "%a% %b% %a%" gives [a, b].
        return variableList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 导出任务变量
     * @param file 文件
     * @param exportType data | template
     * @param variableData 变量数据
     * @return 错误消息，为空时表示导出成功
     */
    public String exportTaskVariable(File file, String exportType, VariableDataVo variableData) {
        try {
            // A null payload returns the no-variable-info message and writes no file.
            if (variableData == null) {
                return ConfigGenNLSMessage.config_gen_error_exporting_data_no_variable_info;
            }
            List<String> params = new ArrayList<>();
            List<Map<String, Object>> data = new ArrayList<>();
            List<CellData> cellDataList = variableData.getCellDataList();
            if (CollUtil.isNotEmpty(cellDataList)) {
                // Headers are the keys of the first row's variable map only; keys that appear only
                // in later rows get no column.
                Map<String, String> variableMap = cellDataList.get(0).getVariableMap();
                params.addAll(variableMap.keySet());
                // Only the "data" type fills rows; any other value, such as "template", writes
                // headers only.
                if ("data".equals(exportType)) {
                    for (CellData cellData : cellDataList) {
                        // Each row map starts from the row's bean properties, then variable values
                        // overwrite keys of the same name.
                        Map<String, Object> beanToMap = BeanUtil.beanToMap(cellData);
                        beanToMap.putAll(cellData.getVariableMap());
                        data.add(beanToMap);
                    }
                }
            }
            byte[] variableExcel = VariableExcelUtil.variableExcel(variableData.getVariableExcelType(), params, data);
            // Hutool's touch creates the file and any missing parent directories before the bytes
            // are written.
            FileUtil.touch(file);
            FileUtil.writeBytes(variableExcel, file);
            // Opens the containing folder with the new file selected.
            RuntimeUtils.openDirAndSelect(file);
        } catch (Exception e) {
            // Every failure, whatever its cause, is reported with the file-exists message; an
            // empty string means success.
            LOGGER.error(ConfigGenNLSMessage.config_gen_error_exporting_variables, e);
            return ConfigGenNLSMessage.config_gen_error_exporting_data_file_exists;
        }
        return "";
    }

    /**
     * 导出任务配置模板
     * @param file 导出目标
     * @param taskId 任务id
     * @return 是否成功
     */
    public boolean exportTaskConfigTemplate(File file, String taskId) {
        try {
            FileUtil.touch(file);
            ConfigGenTaskCommand command = configGenTaskCommandDao.getCommandByTaskId(taskId);
            // A null or blank template becomes "", so an empty file is written instead of failing.
            String commandText = CharSequenceUtil.blankToDefault(command.getCommandText(), "");
            FileUtil.writeBytes(CharSequenceUtil.bytes(commandText), file);
            RuntimeUtils.openDirAndSelect(file);
            return true;
        } catch (Exception e) {
            LOGGER.error(ConfigGenNLSMessage.config_gen_exception_exporting_task_config_template, e);
            return false;
        }
    }

    /**
     * 生成配置结果
     * @param configGenTaskCreateDto 任务创建Dto
     * @throws IOException io异常
     */
    public void createVariableConfigResult(ConfigGenTaskCreateDto configGenTaskCreateDto) throws IOException {
        Path variableDirPath = ConfigGenPathUtil.getVariableDirPath(configGenTaskCreateDto.getTaskUid(), false);
        Path variableTmpBson = Paths.get(variableDirPath.toString(), configGenTaskCreateDto.getTaskUid() + SUFFIX_BSON);
        // The uploaded variable BSON must exist; if it does not, nothing is inserted or written.
        if (!PathUtil.exists(variableTmpBson, false)) {
            throw new BusinessException(ConfigGenNLSMessage.config_gen_error_uploading_variable_file);
        }
        // Properties with matching names are copied first; the explicit setters then fix id, name,
        // flags, date and user data. The stored task name comes from realTaskName.
        ConfigGenTask configGenTask = BeanUtil.copyProperties(configGenTaskCreateDto, ConfigGenTask.class);
        configGenTask.setId(IdUtil.getSnowflakeNextIdStr());
        configGenTask.setTaskName(configGenTaskCreateDto.getRealTaskName());
        configGenTask.setIsDelete(Boolean.FALSE);
        configGenTask.setTaskType(configGenTaskCreateDto.getTaskType());
        configGenTask.setQuantityType(configGenTaskCreateDto.getQuantityType());
        configGenTask.setCreateDate(DateUtil.date());
        configGenTask.setExportFileType(configGenTaskCreateDto.getExportFileType());
        configGenTask.setUserId(UserUtils.getUserId());
        configGenTask.setUserName(UserUtils.getUserName());
        configGenTask.setUserType(UserUtils.getUserType().getValue());
        VariableDataBo variableDataBo = BsonUtils.readFormBsonFile(variableTmpBson.toFile(), VariableDataBo.class);
        // num is 1 for SINGLE, since all rows go into one file, and the row count otherwise; e.g.
        // 12 rows in MULTI gives num 12.
        configGenTask.setNum(configGenTaskCreateDto.getQuantityType().equalsIgnoreCase(QuantityTypeEnum.SINGLE.name())
                ? 1 : variableDataBo.getCellDataList().size());
        // The template and its HTML form are stored as CLOBs keyed by the new task id.
        ConfigGenTaskCommand configGenTaskCommand = ConfigGenTaskCommand
                .builder()
                .taskId(configGenTask.getId())
                .command(ClobUtil.convertStr2Clob(configGenTaskCreateDto.getCommand()))
                .commandHtml(ClobUtil.convertStr2Clob(configGenTaskCreateDto.getCommandHtml()))
                .build();
        configGenTaskCommand.setIsDelete(Boolean.FALSE);
        configGenTaskCommand.setCreateDate(DateUtil.date());
        // The BSON files must be rebuilt before the txt step, which reads them back from the
        // detail and all directories.
        this.executeCreateConfigBsonFile(configGenTaskCreateDto.getTaskUid(), configGenTaskCreateDto.getCommand(), variableDataBo);
        List<ConfigGenTaskRecord> records = null;
        // Clearing the counter map restarts duplicate-name numbering for this run.
        alreadyExistMap.clear();
        if (configGenTaskCreateDto.getQuantityType().equalsIgnoreCase(QuantityTypeEnum.SINGLE.name())) {
            records = this.createConfigTxtFromBsonSingle(configGenTask.getId(), configGenTaskCreateDto);
        } else {
            records = this.createConfigTxtFromBsonMulti(configGenTask.getId(), configGenTaskCreateDto);
        }
        // A transaction is opened only if none is active; commit is called in both cases.
        if (!DSTransactionManager.inTrans()) {
            DSTransactionManager.start();
        }
        try {
            // Inserts the task, then the command, then all records in one batch; all three roll
            // back together on failure.
            configGenTaskDao.insert(configGenTask);
            configGenTaskCommandDao.insert(configGenTaskCommand);
            if (CollUtil.isNotEmpty(records)) {
                configGenTaskRecordDao.insertBatch(records);
            }
            DSTransactionManager.commit();
            // The upload runs on another thread after the commit, and only when the network check
            // passes, so its outcome does not affect this method.
            if (NetUtils.getNetStatus()) {
                // The lambda needs an effectively final copy of records.
                List<ConfigGenTaskRecord> finalRecords = records;
                ThreadUtils.run(() -> this.uploadTaskRecord(configGenTask, finalRecords));
            }
        } catch (Exception e) {
            // Rollback errors are ignored and the original cause is wrapped in a business
            // exception; result files written above stay on disk.
            try {
                DSTransactionManager.rollback();
            } catch (SQLException ignored) { }
            throw new BusinessException(ConfigGenNLSMessage.config_gen_exception_generating_config_file, e);
        }
    }

    /**
     * 清理临时文件缓存文件
     * @param taskUid taskUid
     */
    public void cleanTempDirOrFile(String taskUid) {
        // The check and delete run on a background thread, so the caller returns before either
        // happens.
        ThreadUtils.run(() -> {
            // LIKE "%-<taskUid>%" matches any task whose name contains "-" followed by the uid; if
            // one exists its files are still in use and nothing is deleted.
            List<ConfigGenTask> taskList = configGenTaskDao.createLambdaQuery()
                    .andLike(ConfigGenTask::getTaskName, "%-" + taskUid + "%")
                    .select();
            if (CollUtil.isNotEmpty(taskList)) {
                return;
            }
            // With no such task, the whole config-gen workspace directory for this uid is removed.
            Path taskUidConfigDir = ConfigGenPathUtil.getWorkspaceUserDirPath("config-gen", taskUid);
            FileUtil.del(taskUidConfigDir);
        });
    }

    /**
     * Builds SINGLE-mode output: each detail file's command is appended to one txt file, and one
     * record describes it.
     */
    private List<ConfigGenTaskRecord> createConfigTxtFromBsonSingle(String taskId,
                                                                    ConfigGenTaskCreateDto configGenTaskCreateDto) {
        Path resultDirPath = ConfigGenPathUtil.getResultDirPath(configGenTaskCreateDto.getTaskUid());
        // The result directory is emptied first because the appends below would otherwise add to
        // an old file.
        FileUtil.clean(resultDirPath.toFile());
        Path configDirPath = ConfigGenPathUtil.getConfigDirPath(configGenTaskCreateDto.getTaskUid(), DETAIL, false);
        Path allConfigDirPath = ConfigGenPathUtil.getConfigDirPath(configGenTaskCreateDto.getTaskUid(), "all", false);
        // The combined file's name becomes the record's bsonPath; it stays null when no combined
        // file exists.
        File[] allBsonFiles = allConfigDirPath.toFile().listFiles(bsonFile -> bsonFile.getName().endsWith(SUFFIX_BSON));
        // The default name is realTaskName plus "-config_ID.txt"; AtomicReference lets the loop
        // replace it.
        AtomicReference<String> destFileName = new AtomicReference<>(configGenTaskCreateDto.getRealTaskName() + SUFFIX_CONFIG_ID + ".txt");
        ConfigGenTaskRecord.ConfigGenTaskRecordBuilder taskRecordBuilder = ConfigGenTaskRecord.builder()
                .userId(UserUtils.getUserId())
                .userType(UserUtils.getUserType().getValue())
                .userName(UserUtils.getUserName())
                .bsonPath(allBsonFiles != null && allBsonFiles.length > 0
                        ? allBsonFiles[0].getName()
                        : null);
        // File.listFiles gives no guaranteed order, so which row counts as first depends on the
        // file system.
        File[] files = configDirPath.toFile().listFiles(bsonFile -> bsonFile.getName().endsWith(SUFFIX_BSON));
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                try {
                    ConfigDataTmpDto configDataTmpDto = BsonUtils.readFormBsonFile(file, ConfigDataTmpDto.class);
                    // Only the first file sets the record's trimmed device fields and the export
                    // name.
                    if (i == 0) {
                        taskRecordBuilder.deviceIp(StrUtil.trim(configDataTmpDto.getDeviceIp()));
                        taskRecordBuilder.deviceSn(StrUtil.trim(configDataTmpDto.getDeviceSn()));
                        taskRecordBuilder.deviceName(StrUtil.trim(configDataTmpDto.getDeviceName()));
                        taskRecordBuilder.devicePosition(StrUtil.trim(configDataTmpDto.getDevicePosition()));
                        if (configGenTaskCreateDto.getExportFileType().equalsIgnoreCase(ExportFileTypeEnum.IP.name())
                                && StrUtil.isNotBlank(configDataTmpDto.getDeviceIp())) {
                            destFileName.set(configDataTmpDto.getDeviceIp().trim() + ".txt");
                        } else if (configGenTaskCreateDto.getExportFileType().equalsIgnoreCase(ExportFileTypeEnum.SN.name())
                                && StrUtil.isNotBlank(configDataTmpDto.getDeviceSn())) {
                            destFileName.set(configDataTmpDto.getDeviceSn().trim() + ".txt");
                        } else if (configGenTaskCreateDto.getExportFileType().equalsIgnoreCase(ExportFileTypeEnum.NAME.name())
                                && StrUtil.isNotBlank(configDataTmpDto.getDeviceName())) {
                            destFileName.set(configDataTmpDto.getDeviceName().trim() + ".txt");
                        } else if (configGenTaskCreateDto.getExportFileType().equalsIgnoreCase(ExportFileTypeEnum.POSITION.name())
                                && StrUtil.isNotBlank(configDataTmpDto.getDevicePosition())) {
                            destFileName.set(configDataTmpDto.getDevicePosition().trim() + ".txt");
                        } else if (configGenTaskCreateDto.getExportFileType().equalsIgnoreCase(ExportFileTypeEnum.CUSTOM.name())) {
                            destFileName.set(configGenTaskCreateDto.getExportFileName() + SUFFIX_CONFIG_ID + ".txt");
                        }
                    }
                    // 文件名称处理
                    String replaceDestFileName = this.replaceSpecialCharacters(destFileName.get());
                    File destFile = Paths.get(resultDirPath.toString(), replaceDestFileName).toFile();
                    taskRecordBuilder.fileName(replaceDestFileName);
                    // Each row's command is followed by two CRLFs, which separate rows in the
                    // single file.
                    FileUtil.appendUtf8String(configDataTmpDto.getCommand() + "\r\n\r\n", destFile);
                } catch (IOException ignored) {}
            }
        }
        ConfigGenTaskRecord taskRecord = taskRecordBuilder.build();
        // Exactly one record is returned, with a fresh snowflake id, linked to the new task.
        taskRecord.setId(IdUtil.getSnowflakeNextIdStr());
        taskRecord.setTaskId(taskId);
        taskRecord.setIsDelete(Boolean.FALSE);
        return Collections.singletonList(taskRecord);
    }


    /**
     * Builds MULTI-mode output: one txt file and one record per detail BSON file.
     */
    private List<ConfigGenTaskRecord> createConfigTxtFromBsonMulti(String taskId,
                                                                   ConfigGenTaskCreateDto configGenTaskCreateDto) {
        Path resultDirPath = ConfigGenPathUtil.getResultDirPath(configGenTaskCreateDto.getTaskUid());
        // Old result files are removed first, so the directory holds only this run's output.
        FileUtil.clean(resultDirPath.toFile());
        Path configDirPath = ConfigGenPathUtil.getConfigDirPath(configGenTaskCreateDto.getTaskUid(), DETAIL, false);
        File[] files = configDirPath.toFile().listFiles(bsonFile -> bsonFile.getName().endsWith(SUFFIX_BSON));
        // The fallback base name for rows whose chosen device field is blank is taskName (not
        // realTaskName) plus "-config_ID".
        String defFileName = configGenTaskCreateDto.getTaskName() + SUFFIX_CONFIG_ID;
        AtomicReference<String> destFileName = new AtomicReference<>();
        List<ConfigGenTaskRecord> recordList = new ArrayList<>();
        // With no detail files an empty list is returned, and createVariableConfigResult then
        // inserts no records.
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        for (File file : files) {
            // bsonPath stores the detail file name, which the export and edit methods later use to
            // find the row's BSON.
            ConfigGenTaskRecord.ConfigGenTaskRecordBuilder recordBuilder = ConfigGenTaskRecord.builder()
                    .userId(UserUtils.getUserId())
                    .userType(UserUtils.getUserType().getValue())
                    .userName(UserUtils.getUserName())
                    .bsonPath(file.getName());
            try {
                ConfigDataTmpDto configDataTmpDto = BsonUtils.readFormBsonFile(file, ConfigDataTmpDto.class);
                String deviceIpKey = defFileName;
                String deviceSnKey = defFileName;
                String deviceNameKey = defFileName;
                String devicePositionKey = defFileName;
                // Each device field is trimmed and stored when non-blank; a blank one keeps the
                // fallback key and leaves the record field unset.
                if (StrUtil.isNotBlank(configDataTmpDto.getDeviceIp())) {
                    deviceIpKey = configDataTmpDto.getDeviceIp().trim();
                    recordBuilder.deviceIp(deviceIpKey);
                }
                if (StrUtil.isNotBlank(configDataTmpDto.getDeviceSn())) {
                    deviceSnKey = configDataTmpDto.getDeviceSn().trim();
                    recordBuilder.deviceSn(deviceSnKey);
                }
                if (StrUtil.isNotBlank(configDataTmpDto.getDeviceName())) {
                    deviceNameKey = configDataTmpDto.getDeviceName().trim();
                    recordBuilder.deviceName(deviceNameKey);
                }
                if (StrUtil.isNotBlank(configDataTmpDto.getDevicePosition())) {
                    devicePositionKey = configDataTmpDto.getDevicePosition().trim();
                    recordBuilder.devicePosition(devicePositionKey);
                }
                if (configGenTaskCreateDto.getExportFileType().equalsIgnoreCase(ExportFileTypeEnum.IP.name())) {
                    destFileName.set(this.handleAlreadyExistMap(deviceIpKey) + ".txt");
                } else if (configGenTaskCreateDto.getExportFileType().equalsIgnoreCase(ExportFileTypeEnum.SN.name())) {
                    destFileName.set(this.handleAlreadyExistMap(deviceSnKey) + ".txt");
                } else if (configGenTaskCreateDto.getExportFileType().equalsIgnoreCase(ExportFileTypeEnum.NAME.name())) {
                    destFileName.set(this.handleAlreadyExistMap(deviceNameKey) + ".txt");
                } else if (configGenTaskCreateDto.getExportFileType().equalsIgnoreCase(ExportFileTypeEnum.POSITION.name())) {
                    destFileName.set(this.handleAlreadyExistMap(devicePositionKey) + ".txt");
                } else if (configGenTaskCreateDto.getExportFileType().equalsIgnoreCase(ExportFileTypeEnum.CUSTOM.name())) {
                    String tmpKey = configGenTaskCreateDto.getExportFileName() + SUFFIX_CONFIG_ID;
                    // For CUSTOM the key is seeded with 0 before the call, so even the first file
                    // is numbered: exportFileName "cfg" gives "cfg-config_ID(1).txt", then
                    // "cfg-config_ID(2).txt".
                    if (!alreadyExistMap.containsKey(tmpKey)) {
                        alreadyExistMap.put(tmpKey, new AtomicInteger(0));
                    }
                    destFileName.set(this.handleAlreadyExistMap(configGenTaskCreateDto.getExportFileName() + SUFFIX_CONFIG_ID) + ".txt");
                }
                // 文件名称处理
                String replaceDestFileName = this.replaceSpecialCharacters(destFileName.get());
                File destFile = Paths.get(resultDirPath.toString(), replaceDestFileName).toFile();
                try {
                    // A write failure is logged, and the record is still added with this file
                    // name.
                    recordBuilder.fileName(destFile.getName());
                    FileUtil.writeString(configDataTmpDto.getCommand(), destFile, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    LOGGER.error(ConfigGenNLSMessage.config_gen_file_generation_exception, destFile.getName(), e);
                }
                ConfigGenTaskRecord taskRecord = recordBuilder.build();
                taskRecord.setId(IdUtil.getSnowflakeNextIdStr());
                taskRecord.setTaskId(taskId);
                taskRecord.setIsDelete(Boolean.FALSE);
                // isUpload starts false; uploadTaskRecord sets it to true after a successful post.
                taskRecord.setIsUpload(Boolean.FALSE);
                recordList.add(taskRecord);
            } catch (IOException ignored) {}
        }
        return recordList;
    }

    private String replaceSpecialCharacters(String text) {
        // Null or blank input is returned unchanged.
        if (StrUtil.isBlankIfStr(text)) {
            return text;
        }
        // The replacement "\\$" escapes '$' for replaceAll, so each reserved character becomes a
        // literal '$'.
        return text.replaceAll(SPECIAL_CHART_PATTERN, "\\$");
    }

    /**
     * Returns the key unchanged on first sight and "key(n)" afterwards, with n counting from 1;
     * synchronized makes the check and increment atomic across callers of this method.
     */
    private synchronized String handleAlreadyExistMap(String key) {
        String newKey = key;
        if (alreadyExistMap.containsKey(key)) {
            AtomicInteger value = alreadyExistMap.get(key);
            value.getAndIncrement();
            newKey = key + "(" + value.get() + ")";
            alreadyExistMap.put(key, value);
        } else {
            alreadyExistMap.put(key, new AtomicInteger(0));
        }
        return newKey;
    }

    /**
     * 上传任务记录
     * @param configGenTask 任务
     * @param recordList 任务记录
     */
    public void uploadTaskRecord(ConfigGenTask configGenTask, List<ConfigGenTaskRecord> recordList) {
        // A null task or an empty list sends nothing.
        if (configGenTask == null || CollUtil.isEmpty(recordList)) {
            return;
        }
        // Records are sent in batches of 50: 120 records become 50, 50 and 20, each posted
        // separately.
        List<List<ConfigGenTaskRecord>> partitionList = ListUtil.partition(recordList, 50);
        partitionList.forEach(partition -> {
            List<ConfigGenTaskRecordUploadDto> dtos = new ArrayList<>();
            partition.forEach(record -> {
                // Each DTO copies the record's properties with matching names, then adds task
                // fields; recordId carries the local record id.
                ConfigGenTaskRecordUploadDto configGenTaskRecordDto = BeanUtil.copyProperties(record, ConfigGenTaskRecordUploadDto.class);
                configGenTaskRecordDto.setTaskCreateDate(DateUtil.formatDateTime(configGenTask.getCreateDate()));
                configGenTaskRecordDto.setConfigFileName(record.getFileName());
                configGenTaskRecordDto.setTaskType(configGenTask.getTaskType());
                configGenTaskRecordDto.setTaskName(configGenTask.getTaskName());
                configGenTaskRecordDto.setCustomerName(configGenTask.getCustomerName());
                configGenTaskRecordDto.setCustomerId(configGenTask.getCustomerId());
                configGenTaskRecordDto.setRecordId(record.getId());
                dtos.add(configGenTaskRecordDto);
            });
            try {
                // Posts the batch to the cloud endpoint as a JSON array.
                HttpUtils.Response<String> response = PctoolCloudHttpUtils.postJson(Constants.BASE_URL + UPLOAD_TASK_RECORD_URL, JSONUtil.toJsonStr(dtos));
                // A non-200 status only logs a warning; that batch keeps isUpload false.
                if (response.statusCode() != 200) {
                    LOGGER.warn(ConfigGenNLSMessage.config_gen_exception_uploading_config_task, response.statusCode());
                } else {
                    // After a 200 the batch is marked uploaded both in memory and in the database.
                    partition.forEach(part -> part.setIsUpload(Boolean.TRUE));
                    configGenTaskRecordDao.updateBatch(partition);
                }
            } catch (IOException | SQLException e) {
                LOGGER.error(ConfigGenNLSMessage.config_gen_exception_uploading_to_cloud, e);
            }
        });
    }


    /**
     * 导出任务配置文件
     * @param file 文件
     * @param ids 任务id数组
     * @return 错误信息，为空时表示成功
     */
    public String exportTaskConfig(File file, List<String> ids) {
        List<ConfigGenTask> genTaskList = configGenTaskDao.createLambdaQuery().andIn(ConfigGenTask::getId, ids).select();
        // With no matching tasks, a not-found message is returned before any file is created.
        if (CollUtil.isEmpty(genTaskList)) {
            return ConfigGenNLSMessage.config_gen_config_task_info_not_found;
        }
        // All records of these tasks are fetched in one query; isDelete is not filtered here.
        List<ConfigGenTaskRecord> taskRecords = configGenTaskRecordDao.createLambdaQuery().andIn(ConfigGenTaskRecord::getTaskId, ids).select();
        FileUtil.touch(file);
        // Closing the streams through try-with-resources finishes the zip.
        try (FileOutputStream fos = new FileOutputStream(file);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            for (ConfigGenTask configGenTask : genTaskList) {
                // Each task becomes a folder named after its taskName; the prefix uses
                // File.separator, so entry names follow the platform separator.
                String taskFolderName = configGenTask.getTaskName() + File.separator;
                List<ConfigGenTaskRecord> recordList = taskRecords.stream()
                        .filter(record -> CharSequenceUtil.equals(record.getTaskId(), configGenTask.getId()))
                        .collect(Collectors.toList());
                // A task without records still appears as an empty folder entry.
                if (CollUtil.isEmpty(recordList)) {
                    zos.putNextEntry(new ZipEntry(taskFolderName));
                    zos.closeEntry();
                } else {
                    // Record BSON files are looked up under a directory derived from the task name
                    // and quantity type.
                    Path detailPath = ConfigGenPathUtil.getRecordConfigDirPath(configGenTask.getTaskName(), configGenTask.getQuantityType());
                    for (ConfigGenTaskRecord taskRecord : recordList) {
                        File detailBsonFile = new File(detailPath.toString(), taskRecord.getBsonPath());
                        // Missing BSON files are logged and skipped instead of failing the export.
                        if (!FileUtil.exist(detailBsonFile)) {
                            LOGGER.error(ConfigGenNLSMessage.config_gen_task_details_bson_file_not_found + detailBsonFile.getAbsolutePath());
                            continue;
                        }
                        ConfigDataTmpDto configDataTmpDto = BsonUtils.readFormBsonFile(detailBsonFile, ConfigDataTmpDto.class);
                        // getBytes() encodes with the platform default charset.
                        byte[] bytes = configDataTmpDto.getCommand().getBytes();
                        // Two records of one task with the same file name make ZipOutputStream
                        // throw a duplicate-entry ZipException, which the catch below reports as a
                        // failure.
                        zos.putNextEntry(new ZipEntry(taskFolderName + taskRecord.getFileName()));
                        zos.write(bytes);
                        zos.flush();
                        zos.closeEntry();
                    }
                }
            }
            RuntimeUtils.openDirAndSelect(file);
        } catch (Exception e) {
            // Any failure, including one that leaves a partly written zip, returns the file-exists
            // message.
            LOGGER.error(ConfigGenNLSMessage.config_gen_error_exporting_task_config, e);
            return ConfigGenNLSMessage.config_gen_error_exporting_task_config_file_exists;
        }
        return "";
    }

    /**
     * 导出任务
     * @param file 文件
     * @param genTask 任务
     * @param variableData 变量数据
     * @return 是否成功
     */
    public boolean exportTask(File file, ConfigGenTask genTask, VariableDataVo variableData) {
        FileUtil.touch(file);
        List<ConfigGenTaskRecord> taskRecords = configGenTaskRecordDao.createLambdaQuery()
                .andEq(ConfigGenTaskRecord::getTaskId, genTask.getId())
                .select();
        // The yyyyMMdd stamp is appended to the template and spreadsheet entry names; importTask
        // later finds these entries by their localized name prefixes.
        String today = DateUtil.format(new Date(), DatePattern.PURE_DATE_FORMAT);
        try (FileOutputStream fos = new FileOutputStream(file);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // The task's template text is written as the first entry, "" when it is blank.
            ConfigGenTaskCommand command = configGenTaskCommandDao.getCommandByTaskId(genTask.getId());
            String commandText = CharSequenceUtil.blankToDefault(command.getCommandText(), "");
            byte[] configTemplate = CharSequenceUtil.bytes(commandText);
            zos.putNextEntry(new ZipEntry(ConfigGenNLSMessage.config_gen_config_template + today + ".txt"));
            zos.write(configTemplate);
            zos.closeEntry();
            String configFolderName = ConfigGenNLSMessage.config_gen_config_file + File.separator;
            Path detailPath = ConfigGenPathUtil.getRecordConfigDirPath(genTask.getTaskName(), genTask.getQuantityType());
            // Each record's command goes into the localized config folder under the record's file
            // name; missing BSON files are logged and skipped.
            for (ConfigGenTaskRecord taskRecord : taskRecords) {
                File detailBsonFile = new File(detailPath.toString(), taskRecord.getBsonPath());
                if (!FileUtil.exist(detailBsonFile)) {
                    LOGGER.error(ConfigGenNLSMessage.config_gen_task_config_bson_file_not_found + detailBsonFile.getAbsolutePath());
                    continue;
                }
                ConfigDataTmpDto configDataTmpDto = BsonUtils.readFormBsonFile(detailBsonFile, ConfigDataTmpDto.class);
                byte[] bytes = configDataTmpDto.getCommand().getBytes();
                zos.putNextEntry(new ZipEntry(configFolderName + taskRecord.getFileName()));
                zos.write(bytes);
                zos.flush();
                zos.closeEntry();
            }
            // Variable spreadsheets are added only when data is given and has at least one row.
            if (!Objects.isNull(variableData)) {
                List<String> params = new ArrayList<>();
                List<Map<String, Object>> data = new ArrayList<>();
                List<CellData> cellDataList = variableData.getCellDataList();
                if (CollUtil.isNotEmpty(cellDataList)) {
                    Map<String, String> variableMap = cellDataList.get(0).getVariableMap();
                    params.addAll(variableMap.keySet());
                    // data is still empty here, so this first workbook has headers only; it must
                    // be written before the loop below fills data.
                    byte[] variableExcel = VariableExcelUtil.variableExcel(variableData.getVariableExcelType(), params, data);
                    zos.putNextEntry(new ZipEntry(ConfigGenNLSMessage.config_gen_variable_template + today + ".xlsx"));
                    zos.write(variableExcel);
                    zos.closeEntry();
                    // Filling the same list then gives the data workbook; headers come from the
                    // first row's variable keys.
                    for (CellData cellData : cellDataList) {
                        Map<String, Object> beanToMap = BeanUtil.beanToMap(cellData);
                        beanToMap.putAll(cellData.getVariableMap());
                        data.add(beanToMap);
                    }
                    byte[] variableDataByte = VariableExcelUtil.variableExcel(variableData.getVariableExcelType(), params, data);
                    zos.putNextEntry(new ZipEntry(ConfigGenNLSMessage.config_gen_variable_data + today + ".xlsx"));
                    zos.write(variableDataByte);
                    zos.closeEntry();
                }
            }
            RuntimeUtils.openDirAndSelect(file);
            // true means the zip was written; any exception is logged and gives false.
            return true;
        } catch (Exception e) {
            LOGGER.error(ConfigGenNLSMessage.config_gen_error_exporting_task, e);
            return false;
        }
    }


    /**
     * 导出任务记录配置文件
     * @param file 文件
     * @param ids 任务id数组
     * @return 错误信息，为空时表示成功
     */
    public String exportRecordConfig(File file, List<String> ids) {
        List<ConfigGenTaskRecord> taskRecords = configGenTaskRecordDao.createLambdaQuery().andIn(ConfigGenTaskRecord::getId, ids).select();
        // With no matching records, a not-found message is returned before any file is created.
        if (CollUtil.isEmpty(taskRecords)) {
            return ConfigGenNLSMessage.config_gen_task_details_data_not_found;
        }
        ConfigGenTaskRecord firstRecord = CollUtil.getFirst(taskRecords);
        // The task, and so the BSON directory, comes from the first record; records of other tasks
        // are looked up in that same directory.
        ConfigGenTask genTask = this.getTaskById(firstRecord.getTaskId());
        Path detailPath = ConfigGenPathUtil.getRecordConfigDirPath(genTask.getTaskName(), genTask.getQuantityType());
        String extName = FileUtil.extName(file);
        // A .txt target gets only the first record's command; any other extension produces a zip
        // of all records.
        if ("txt".equalsIgnoreCase(extName)) {
            try {
                File detailBsonFile = new File(detailPath.toString(), firstRecord.getBsonPath());
                if (!FileUtil.exist(detailBsonFile)) {
                    return ConfigGenNLSMessage.config_gen_config_file_not_found;
                }
                ConfigDataTmpDto configDataTmpDto = BsonUtils.readFormBsonFile(detailBsonFile, ConfigDataTmpDto.class);
                FileUtil.touch(file);
                FileUtil.writeBytes(configDataTmpDto.getCommand().getBytes(), file);
                RuntimeUtils.openDirAndSelect(file);
                return "";
            } catch (Exception e) {
                LOGGER.error(ConfigGenNLSMessage.config_gen_exception_exporting_single_config_info, e);
                return ConfigGenNLSMessage.config_gen_exception_exporting_data;
            }
        } else {
            FileUtil.touch(file);
            try (FileOutputStream fos = new FileOutputStream(file);
                 ZipOutputStream zos = new ZipOutputStream(fos)) {
                // Missing BSON files are skipped here without logging.
                for (ConfigGenTaskRecord taskRecord : taskRecords) {
                    File detailBsonFile = new File(detailPath.toString(), taskRecord.getBsonPath());
                    if (!FileUtil.exist(detailBsonFile)) {
                        continue;
                    }
                    ConfigDataTmpDto configDataTmpDto = BsonUtils.readFormBsonFile(detailBsonFile, ConfigDataTmpDto.class);
                    // Entries sit at the zip root, named by each record's file name.
                    zos.putNextEntry(new ZipEntry(taskRecord.getFileName()));
                    zos.write(configDataTmpDto.getCommand().getBytes());
                    zos.flush();
                    zos.closeEntry();
                }
                RuntimeUtils.openDirAndSelect(file);
                return "";
            } catch (ZipException e) {
                // ZipOutputStream reports a repeated entry name with a message containing
                // "duplicate entry", which gets its own message; other ZipExceptions fall through
                // to the generic one below.
                if (CharSequenceUtil.contains(e.getMessage(), "duplicate entry")) {
                    return ConfigGenNLSMessage.config_gen_error_exporting_data;
                }
            } catch (Exception e) {
                LOGGER.error(ConfigGenNLSMessage.config_gen_exception_exporting_multiple_config_info, e);
            }
            return ConfigGenNLSMessage.config_gen_error_exporting_data_contact_dev;
        }
    }

    /**
     * 获取任务配置内容
     * @param recordId 记录id
     * @return 配置内容
     */
    public String getTaskRecordConfig(String recordId) {
        List<ConfigGenTaskRecord> taskRecords = configGenTaskRecordDao.createLambdaQuery().andEq(ConfigGenTaskRecord::getId, recordId).select();
        if (CollUtil.isEmpty(taskRecords)) {
            // A missing record or a missing BSON file gives "", while a read failure gives
            // localized error text; callers receive both as plain strings.
            return "";
        }
        ConfigGenTaskRecord taskRecord = CollUtil.getFirst(taskRecords);
        ConfigGenTask genTask = this.getTaskById(taskRecord.getTaskId());
        Path detailPath = ConfigGenPathUtil.getRecordConfigDirPath(genTask.getTaskName(), genTask.getQuantityType());
        File detailBsonFile = new File(detailPath.toString(), taskRecord.getBsonPath());
        if (!FileUtil.exist(detailBsonFile)) {
            return "";
        }
        try {
            ConfigDataTmpDto configDataTmpDto = BsonUtils.readFormBsonFile(detailBsonFile, ConfigDataTmpDto.class);
            return configDataTmpDto.getCommand();
        } catch (Exception e) {
            LOGGER.error(ConfigGenNLSMessage.config_gen_exception_reading_task_config_colon, e);
        }
        return ConfigGenNLSMessage.config_gen_exception_reading_task_config;
    }

    /**
     * 更新记录
     * @param recordDto 记录Dto
     * @return 错误信息，为空时表示成功
     */
    public String updateRecode(ConfigGenTaskRecordDto recordDto) {
        List<ConfigGenTaskRecord> taskRecords = configGenTaskRecordDao.createLambdaQuery().andEq(ConfigGenTaskRecord::getId, recordDto.getId()).select();
        if (CollUtil.isEmpty(taskRecords)) {
            return ConfigGenNLSMessage.config_gen_task_details_data_not_exist;
        }
        ConfigGenTaskRecord taskRecord = CollUtil.getFirst(taskRecords);
        // The DTO's properties with matching names are copied onto the loaded record before the
        // file-name check.
        BeanUtil.copyProperties(recordDto, taskRecord);
        String fileName = taskRecord.getFileName();
        // Adds ".txt" unless the name already ends with it in any letter case: "sw1" becomes
        // "sw1.txt", and "SW1.TXT" is kept.
        if (!CharSequenceUtil.endWithIgnoreCase(fileName, ".txt")) {
            taskRecord.setFileName(fileName + ".txt");
        }
        // The row update and the BSON rewrite run in one transaction; the file write itself is not
        // rolled back, so it comes last, just before commit.
        DSTransactionManager.start();
        try {
            configGenTaskRecordDao.updateById(taskRecord);
            ConfigGenTask genTask = this.getTaskById(taskRecord.getTaskId());
            Path detailPath = ConfigGenPathUtil.getRecordConfigDirPath(genTask.getTaskName(), genTask.getQuantityType());
            File detailBsonFile = new File(detailPath.toString(), taskRecord.getBsonPath());
            // A missing BSON rolls back the row update and returns the not-found message.
            if (!FileUtil.exist(detailBsonFile)) {
                DSTransactionManager.rollback();
                return ConfigGenNLSMessage.config_gen_task_details_config_file_not_found;
            }
            ConfigDataTmpDto configDataTmpDto = BsonUtils.readFormBsonFile(detailBsonFile, ConfigDataTmpDto.class);
            // The same DTO is copied onto the BSON content, so edits reach both the record row and
            // the stored command data.
            BeanUtil.copyProperties(recordDto, configDataTmpDto);
            BsonUtils.saveToBsonFile(detailBsonFile, configDataTmpDto);
            DSTransactionManager.commit();
            return "";
        } catch (Exception e) {
            // Any exception is logged, the update is rolled back and a generic error message is
            // returned; an empty string means success.
            LOGGER.error(ConfigGenNLSMessage.config_gen_exception_modifying_task_config_colon, e);
            try {
                DSTransactionManager.rollback();
            } catch (SQLException ignored) {}
        }
        return ConfigGenNLSMessage.config_gen_exception_modifying_task_config;
    }


    /**
     * 导入任务
     * @param file zip文件
     * @param taskUid 任务id
     * @return 任务数据
     */
    public ConfigGenTaskEchoVo importTask(File file, String taskUid) {
        // ZipInputStream walks the entries in order, while ZipFile reopens an entry's content on
        // demand; both read the same file.
        try (ZipFile zf = new ZipFile(file);
             FileInputStream inputStream = new FileInputStream(file);
             BufferedInputStream bufferedIn = new BufferedInputStream(inputStream);
             ZipInputStream zin = new ZipInputStream(bufferedIn)) {
            String configTemplate = "";
            VariableDataBo variableDataBo = null;
            String variableFileName = null;
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                // Only file entries are considered; they are recognized by the localized name
                // prefixes that exportTask writes.
                if (ze.isDirectory()) continue;
                if (CharSequenceUtil.startWith(ze.getName(), ConfigGenNLSMessage.config_gen_config_template)) {
                    InputStream configInputStream = zf.getInputStream(ze);
                    byte[] bytes = IoUtil.readBytes(configInputStream);
                    // Decoded with the platform default charset; a later matching entry replaces
                    // an earlier one.
                    configTemplate = new String(bytes);
                }
                if (CharSequenceUtil.startWith(ze.getName(), ConfigGenNLSMessage.config_gen_variable_data)) {
                    // The variable data entry is handled like uploadVariableFile: a merged layout
                    // is required, then both the original bytes and the parsed BSON are saved for
                    // taskUid.
                    variableFileName = ze.getName();
                    InputStream variableDataInputStream = zf.getInputStream(ze);
                    ExcelReader reader = ExcelUtil.getReader(variableDataInputStream);
                    // 验证是否merged的excel文件
                    MergedCellType mergedCellType = ExcelExtendUtil.getMergedCellType(reader);
                    if (mergedCellType != null && ExcelExtendUtil.MergedCellType.isMerged(mergedCellType)) {
                        variableDataBo = ExcelExtendUtil.parseVariableExcel(reader);
                        Path variableDirPath = ConfigGenPathUtil.getVariableDirPath(taskUid, false);
                        // A fresh stream is taken from ZipFile because the reader has already
                        // consumed the first one.
                        byte[] bytes = IoUtil.readBytes(zf.getInputStream(ze));
                        FileUtil.writeBytes(bytes, Paths.get(variableDirPath.toString(), taskUid + "." + FileUtil.getSuffix(ze.getName())).toFile());
                        BsonUtils.saveToBsonFile(new File(variableDirPath.toFile(), taskUid + SUFFIX_BSON), variableDataBo);
                        IoUtil.close(reader);
                    } else {
                        // A non-merged sheet aborts the import; like the checks below, this
                        // exception is caught by the outer catch and replaced with the generic
                        // import exception.
                        throw new PctoolException(ConfigGenNLSMessage.config_gen_invalid_variable_data_file_format_error);
                    }
                }
            }
            LOGGER.info(ConfigGenNLSMessage.config_gen_config_template_content, configTemplate);
            LOGGER.info(ConfigGenNLSMessage.config_gen_variable_data_content, variableDataBo);
            // Both a template and variable data must be found in the zip.
            if (CharSequenceUtil.isBlank(configTemplate)) {
                throw new PctoolException(ConfigGenNLSMessage.config_gen_invalid_config_template);
            }
            if (Objects.isNull(variableDataBo)) {
                throw new PctoolException(ConfigGenNLSMessage.config_gen_invalid_variable_data_file);
            }
            // The task name is the zip file name before its last '-': "siteA-export.zip" gives
            // "siteA", and a name with no '-' fails.
            int index = CharSequenceUtil.lastIndexOfIgnoreCase(file.getName(), "-");
            if (index == -1) {
                throw new PctoolException(ConfigGenNLSMessage.config_gen_invalid_task_name);
            }
            String taskName = CharSequenceUtil.sub(file.getName(), 0, index);
            // Imported tasks default to MULTI quantity and IP-based file names, with customer id,
            // export name and HTML form empty.
            return ConfigGenTaskEchoVo
                    .builder()
                    .taskName(taskName)
                    .command(configTemplate)
                    .variableFileName(variableFileName)
                    .quantityType(QuantityTypeEnum.MULTI.getValue())
                    .exportFileType(ExportFileTypeEnum.IP.name())
                    .customerId("")
                    .exportFileName("")
                    .commandHtml("")
                    .build();
        } catch (Exception e) {
            // Each failure is logged and rethrown as one generic import exception, so callers do
            // not see the specific cause.
            LOGGER.error(ConfigGenNLSMessage.config_gen_import_failed, e);
            throw new PctoolException(ConfigGenNLSMessage.config_gen_import_failed_data_exception);
        }
    }

    /**
     * 更新在线编辑数据
     * @param cefWindow cef窗口
     * @param editDataDto 在线编辑DTO
     * @throws IOException IO异常
     */
    public void updateOnlineEdit(CefWindow cefWindow, OnlineEditDataDto editDataDto) throws IOException {
        Path variableDirPath = ConfigGenPathUtil.getVariableDirPath(editDataDto.getTaskUid(), false);
        Path bsonPath = Paths.get(variableDirPath.toString(), editDataDto.getTaskUid() + SUFFIX_BSON);
        // A missing variable BSON shows an error in the window and returns without throwing.
        if (!FileUtil.exists(bsonPath, false)) {
            CefDialogUtils.showInnerMessage(cefWindow, ConfigGenNLSMessage.config_gen_variable_file_not_found, "error");
            return;
        }
        VariableDataBo variableDataBo = BsonUtils.readFormBsonFile(bsonPath.toFile(), VariableDataBo.class);
        // Each edit is checked against each row; a row matches when its non-null rowId equals the
        // edit id, ignoring case.
        editDataDto.getDataList().forEach(data -> variableDataBo.getCellDataList().forEach(cell -> {
            if (cell.getRowId() != null && cell.getRowId().equalsIgnoreCase(data.getId())) {
                // The four device field names, compared ignoring case, set device properties; any
                // other field name is stored in the variable map, adding the key if it is absent.
                if (data.getField().equalsIgnoreCase("deviceIp")) {
                    cell.setDeviceIp(data.getValue());
                } else if (data.getField().equalsIgnoreCase("deviceSn")) {
                    cell.setDeviceSn(data.getValue());
                } else if (data.getField().equalsIgnoreCase("deviceName")) {
                    cell.setDeviceName(data.getValue());
                } else if (data.getField().equalsIgnoreCase("devicePosition")) {
                    cell.setDevicePosition(data.getValue());
                } else {
                    cell.getVariableMap().put(data.getField(), data.getValue());
                }
            }
        }));
        // The data is written to <taskUid>_new.bson and then renamed over <taskUid>.bson with
        // overwrite, so a failed write leaves the previous file in place.
        Path newBsonPath = Paths.get(variableDirPath.toString(), editDataDto.getTaskUid() + "_new" + SUFFIX_BSON);
        BsonUtils.saveToBsonFile(newBsonPath.toFile(), variableDataBo);
        FileUtil.rename(newBsonPath, editDataDto.getTaskUid() + SUFFIX_BSON, true);
    }


    /**
     * 复制任务
     * @param sourceTaskId source task ID
     * @param taskUid 目标任务id
     * @return copy结果
     */
    public ConfigGenTaskEchoVo copyTaskById(String sourceTaskId, String taskUid) {
        ConfigGenTask task = configGenTaskDao.getById(sourceTaskId);
        ConfigGenTaskCommand command = configGenTaskCommandDao.getCommandByTaskId(sourceTaskId);
        // The source uid is the text after the last '-' in the task name: "core-abc123" gives uid
        // "abc123" and name "core". A name with no '-' gives lastIndex -1, so the whole name
        // becomes the uid and substring(0, -1) below throws.
        int lastIndex = task.getTaskName().lastIndexOf("-");
        String sourceTaskUid = task.getTaskName().substring(lastIndex + 1);

        Path sourceDirPath = ConfigGenPathUtil.getWorkspaceUserDirPath("config-gen", sourceTaskUid);
        Path destDirPath = ConfigGenPathUtil.getWorkspaceUserDirPath("config-gen", taskUid);
        // The source workspace is copied only if it exists, and existing destination files are
        // replaced.
        if (PathUtil.exists(sourceDirPath, false)) {
            FileUtil.copyContent(sourceDirPath, destDirPath, StandardCopyOption.REPLACE_EXISTING);
        }
        // Files in the combined directory whose names contain the source uid are renamed to the
        // new uid; detail files are named by time and keep their names.
        Path allBsonPath = ConfigGenPathUtil.getConfigDirPath(taskUid, "all", false);
        File[] allBsonFiles = allBsonPath.toFile().listFiles();
        // The assert runs only with assertions enabled; without them, a missing directory leaves
        // listFiles null and Arrays.stream throws.
        assert allBsonFiles != null;
        Arrays.stream(allBsonFiles).forEach(file -> {
            if (file.getName().contains(sourceTaskUid)) {
                String newFileName = file.getName().replace(sourceTaskUid, taskUid);
                FileUtil.rename(file, newFileName, true);
            }
        });
        Path variableDirPath = ConfigGenPathUtil.getVariableDirPath(taskUid, false);
        // The variable directory's <uid>.bson and spreadsheet copy get the same renaming, so later
        // steps find them under taskUid.
        File[] variableFiles = variableDirPath.toFile().listFiles();
        assert variableFiles != null;
        Arrays.stream(variableFiles).forEach(file -> {
            if (file.getName().contains(sourceTaskUid)) {
                String newFileName = file.getName().replace(sourceTaskUid, taskUid);
                FileUtil.rename(file, newFileName, true);
            }
        });
        // The returned data pre-fills the form for the new task; the name drops the "-uid" part
        // and the template comes from the source command row.
        return ConfigGenTaskEchoVo
                .builder()
                .taskName(task.getTaskName().substring(0, lastIndex))
                .quantityType(task.getQuantityType())
                .variableFileName(task.getVariableFileName())
                .customerId(task.getCustomerId())
                .exportFileType(task.getExportFileType())
                .exportFileName(task.getExportFileName())
                .command(command.getCommandText())
                .commandHtml(command.getCommandHtmlStr())
                .build();
    }



}
