/*
 * Extracts the feature definitions stored under the features directory of an encrypted template
 * zip. parse lists that directory's headers and requires the template JSON to parse. For each
 * header it then derives a feature id from its name, reads the feature JSON and, only for the RIIP
 * algorithm type, reads the feature script. Headers that fail to read or yield no entry are
 * dropped, and an empty result is reported as an empty Optional.
 */
package com.prirarix.pctool.crt.template.parser.zip;

import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.FeatureSourceEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateNamed;
import com.prirarix.pctool.crt.template.parser.AbstractParser;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;
import com.prirarix.pctool.crt.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.lingala.zip4j.model.FileHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 特征解析类
 */
public class FeatureZipParser extends AbstractParser<List<FeatureEntry>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureZipParser.class);

    private static class Holder {
        private static final FeatureZipParser INSTANCE = new FeatureZipParser();
    }

    public static FeatureZipParser getInstance() {
        return FeatureZipParser.Holder.INSTANCE;
    }

    /**
     * 拦截zip指定文件提取特征子目录信息
     *
     * @param file zip
     * @return 特征信息
     * @throws IOException 异常Zip文件
     */
    @Override
    public Optional<List<FeatureEntry>> parse(File file) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        List<FileHeader> fileDirHeaders = Zip4jCipherUtil.extractCipherDir(file,
            TemplateNamed.FEATURES_DIR.getNamed(), false);
        // An absent or empty directory listing is logged as a warning and yields an empty Optional
        // before the template JSON is read.
        if (fileDirHeaders == null || fileDirHeaders.isEmpty()) {
            LOGGER.warn("FeatureZipParser fileDirHeaders is empty");
            return Optional.empty();
        }
        // 校验template.json 是否存在，若存在才能解析特征
        Optional<TemplateEntry> templateOptional = TemplateZipParser.getInstance().parse(file);
        // No features are returned for a zip whose template JSON fails to parse, even when feature
        // files exist.
        if (!templateOptional.isPresent()) {
            return Optional.empty();
        }
        List<FeatureEntry> featureList = fileDirHeaders.stream().map(fileHeader -> {
            try {
                // When the name contains a slash, the id is its second path segment, so "dir/abc/"
                // gives "abc". A name without a slash is used whole.
                String parseFeatureId = fileHeader.getFileName().lastIndexOf("/") != -1
                    ? fileHeader.getFileName().split("/")[1] : fileHeader.getFileName();
                String featureStr = Zip4jCipherUtil.extractCipherEntry(file, fileHeader +
                    formatFeaturePath(TemplateNamed.FEATURES_JSON, parseFeatureId));
                FeatureEntry featureEntry = GsonUtils.toBean(featureStr, FeatureEntry.class);
                // The match against FeatureSourceEnum.RIIP ignores case, and entries of other
                // types are returned without a script being loaded.
                if (featureEntry != null && FeatureSourceEnum.RIIP.getText()
                    .equalsIgnoreCase(featureEntry.getAlgorithmType())) {
                    String script = Zip4jCipherUtil.extractCipherEntry(file, fileHeader +
                        formatFeaturePath(TemplateNamed.FEATURES_JS, parseFeatureId));
                    featureEntry.setScript(script);
                }
                return featureEntry;
            } catch (IOException e) {
                return null;
            }
        }).filter(it -> !Objects.isNull(it)).collect(Collectors.toList());
        return !featureList.isEmpty() ? Optional.of(featureList) : Optional.empty();
    }
}
