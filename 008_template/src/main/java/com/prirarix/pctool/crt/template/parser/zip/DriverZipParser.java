/*
 * Builds DriverEntry objects from encrypted template zips. Each driver's JSON and script come from
 * the driver directory, and its templateId comes from TemplateZipParser, so a driver is returned
 * only when the template's own JSON also parses. parse handles one file, while parseList walks
 * many files, skipping unreadable drivers, optionally loading scripts, removing id duplicates and
 * sorting by name. getDriverByProtocolOnlyStandard and getDriverByTemplateId select files through
 * TemplateFileManager and hand them to parseList or parse.
 */
package com.prirarix.pctool.crt.template.parser.zip;

import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.BaseEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplateNamed;
import com.prirarix.pctool.crt.template.parser.AbstractParser;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;
import com.prirarix.pctool.crt.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IllegalFormatFlagsException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 驱动解析类
 */
public class DriverZipParser extends AbstractParser<DriverEntry> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DriverZipParser.class);

    private static class Holder {
        private static final DriverZipParser INSTANCE = new DriverZipParser();
    }

    /**
     * 获取单例
     */
    public static DriverZipParser getInstance() {
        return DriverZipParser.Holder.INSTANCE;
    }

    /**
     * 直接解析当前文件
     *
     * @param file 文件
     * @return DriverEntry
     * @throws IllegalFormatFlagsException 格式错误异常
     */
    @Override
    public Optional<DriverEntry> parse(File file) throws IllegalFormatFlagsException, IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        // 驱动文件
        String driverJson = Zip4jCipherUtil.extractCipherEntry(file, TemplateNamed.DRIVER_DIR.getNamed() +
            "/" + TemplateNamed.DRIVER_JSON.getNamed());
        // 脚本信息
        String driverScript = Zip4jCipherUtil.extractCipherEntry(file, TemplateNamed.DRIVER_DIR.getNamed() +
            "/" + TemplateNamed.DRIVER_JS.getNamed());
        DriverEntry driverEntry = GsonUtils.toBean(driverJson, DriverEntry.class);
        if (driverEntry == null) {
            return Optional.empty();
        }
        driverEntry.setScript(driverScript);
        // 认证模板的模板ID
        Optional<TemplateEntry> templateOptional = TemplateZipParser.getInstance().parse(file);
        if (templateOptional.isPresent()) {
            driverEntry.setTemplateId(templateOptional.get().getId());
        } else {
            return Optional.empty();
        }
        return Optional.of(driverEntry);
    }

    /**
     * 解析驱动列表
     *
     * @param files        传入需要解析的所有认证模板列表
     * @param withScript   是否返回脚本
     * @param duplicateRemoval 是否去重
     * @return Optional<List < DriverEntry>>
     * @throws Exception 解析zip异常
     */
    public Optional<List<DriverEntry>> parseList(List<File> files, boolean withScript, boolean duplicateRemoval)
        throws Exception {
        List<DriverEntry> driverList = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                // json starts null, so a failed extraction is only logged and the loop goes on;
                // the value still reaches toBean, and a null entry from it skips the file.
                String json = null;
                try {
                    // Here the driver JSON is read with the driver directory prefix that parse uses.
                    json = Zip4jCipherUtil.extractCipherEntry(file, TemplateNamed.DRIVER_DIR.getNamed() +
                        "/" + TemplateNamed.DRIVER_JSON.getNamed());
                } catch (Exception e) {
                    LOGGER.error("from {} parse driver exception", file.getName(), e);
                }
                DriverEntry driverEntry = GsonUtils.toBean(json, DriverEntry.class);
                // 驱动信息无法解析时跳过该模板
                if (driverEntry == null) {
                    continue;
                }
                // Unlike the JSON read, script extraction and the template parse below are outside
                // the try block. Their IOException therefore stops parseList for all remaining
                // files.
                if (withScript) {
                    // 脚本信息
                    String driverScript = Zip4jCipherUtil.extractCipherEntry(file, TemplateNamed.DRIVER_DIR.getNamed() +
                        "/" + TemplateNamed.DRIVER_JS.getNamed());
                    driverEntry.setScript(driverScript);
                }
                Optional<TemplateEntry> templateOptional = TemplateZipParser.getInstance().parse(file);
                // A file whose template JSON does not parse contributes no driver at all.
                if (templateOptional.isPresent()) {
                    driverEntry.setTemplateId(templateOptional.get().getId());
                    driverList.add(driverEntry);
                }
            }
        }
        // The TreeSet ordered by BaseEntry::getId rejects later entries whose id is already
        // present, so the first driver per id in file order survives. For example, ids A, B, A
        // keep the first A and B. The copy into an ArrayList comes out in id order, which the name
        // sort below replaces.
        if (duplicateRemoval) {
            driverList = driverList.stream().filter(Objects::nonNull)
                .collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(BaseEntry::getId))),
                    ArrayList::new));
        }
        if (null != driverList && !driverList.isEmpty()) {
            // The name sort is case-insensitive, and because List.sort is stable, drivers whose
            // names differ only in case keep their earlier relative order.
            driverList.sort((DriverEntry lastEntry, DriverEntry curEntry) -> lastEntry.getName()
                .compareToIgnoreCase(curEntry.getName()));
        }
        // driverList is never null here, so the Optional is always present, possibly holding an
        // empty list.
        return Optional.ofNullable(driverList);
    }

    /**
     * 按协议匹配标准模板得到的驱动列表返回
     *
     * @param protocolValue    协议值
     * @param duplicateRemoval 是否去重
     * @return Optional<List < DriverEntry>>
     * @throws Exception 没有打开的模板或解析异常
     */
    public Optional<List<DriverEntry>> getDriverByProtocolOnlyStandard(Integer protocolValue, boolean duplicateRemoval)
        throws Exception {
        // Only standard templates are considered, and each template's protocol value must equal
        // protocolValue by equals.
        Optional<List<File>> standardTemplateList =
            TemplateFileManager.getInstance().getLatestStandardTemplateList(
                s -> true,
                entry -> entry.getProtocol().getValue().equals(protocolValue));
        if (!standardTemplateList.isPresent()) {
            return Optional.empty();
        }
        // Scripts are never loaded on this path, because withScript is passed as false.
        return this.parseList(standardTemplateList.get(), false, duplicateRemoval);
    }

    public Optional<DriverEntry> getDriverByTemplateId(String templateId) throws IOException {
        if (templateId == null || templateId.equalsIgnoreCase("")) {
            return Optional.empty();
        }
        Optional<List<File>> fileListOptional = TemplateFileManager.getInstance().getLatestAllTemplateListById(
            filename -> true, templateId);
        // This is the same lookup as CollectZipParser.getCollectByTemplateId: only the first file
        // for the id is parsed.
        if (fileListOptional.isPresent() && !fileListOptional.get().isEmpty()) {
            File templateFile = fileListOptional.get().get(0);
            return DriverZipParser.getInstance().parse(templateFile);
        } else {
            return Optional.empty();
        }
    }
}
