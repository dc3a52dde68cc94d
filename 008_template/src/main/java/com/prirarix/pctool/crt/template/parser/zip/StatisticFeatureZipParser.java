/*
 * Loads statistic features from the second-level directory under the statistics base directory of
 * an encrypted template zip. For each listed header it takes the third path segment as the feature
 * id and reads the statistic JSON into a StatisticFeatureEntry. Only when the algorithm type is
 * RIIP_STATISTIC does it attach the statistic script. Unreadable or unparsable headers are
 * dropped, an empty result becomes an empty Optional, and the template JSON is not consulted.
 */
package com.prirarix.pctool.crt.template.parser.zip;

import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.StatisticFeatureEntry;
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
 * 统计特征解析类
 */
public class StatisticFeatureZipParser extends AbstractParser<List<StatisticFeatureEntry>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticFeatureZipParser.class);

    private static class Holder {
        private static final StatisticFeatureZipParser INSTANCE = new StatisticFeatureZipParser();
    }

    public static StatisticFeatureZipParser getInstance() {
        return StatisticFeatureZipParser.Holder.INSTANCE;
    }

    /**
     * 拦截zip指定文件提取统计特征子目录信息
     *
     * @param file zip
     * @return 统计特征信息
     * @throws IOException 异常Zip文件
     */
    @Override
    public Optional<List<StatisticFeatureEntry>> parse(File file) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        // The path joins the two TemplateNamed names with a slash, so only that subdirectory is
        // listed.
        List<FileHeader> fileDirHeaders = Zip4jCipherUtil.extractCipherDir(file, TemplateNamed.STATISTICS_BASE_DIR.getNamed() +
            "/" + TemplateNamed.STATISTIC_SECOND_DIR.getNamed(), false);

        // No headers means no statistic features: a warning is logged and no entry extraction is
        // attempted.
        if (fileDirHeaders == null || fileDirHeaders.isEmpty()) {
            LOGGER.warn("StatisticFeatureZipParser fileDirHeaders is empty");
            return Optional.empty();
        }

        List<StatisticFeatureEntry> featureList = fileDirHeaders.stream()
            .map(fileHeader -> {
                try {
                    String parseBeforeFeatureId = fileHeader.getFileName();
                    String[] parseFile = parseBeforeFeatureId.split("/");
                    // 路径层级不足，无法解析特征
                    if (parseFile.length < 3) {
                        return null;
                    }
                    // For a name such as "s/d/f1/" the split gives ["s", "d", "f1"], so the id is
                    // "f1".
                    String parseAfterFeatureId = parseFile[2];
                    String featureStr = Zip4jCipherUtil.extractCipherEntry(file, fileHeader +
                        formatFeaturePath(TemplateNamed.STATISTIC_JSON, parseAfterFeatureId));
                    StatisticFeatureEntry featureEntry = GsonUtils.toBean(featureStr, StatisticFeatureEntry.class);
                    // The RIIP_STATISTIC comparison ignores case, and entries of other types are
                    // still returned, just without a script.
                    if (featureEntry != null && FeatureSourceEnum.RIIP_STATISTIC.getText()
                        .equalsIgnoreCase(featureEntry.getAlgorithmType())) {
                        // 只解析riip该情况的algorithmType
                        String script = Zip4jCipherUtil.extractCipherEntry(file,
                            fileHeader + formatFeaturePath(TemplateNamed.STATISTIC_JS, parseAfterFeatureId));
                        featureEntry.setScript(script);
                    }
                    return featureEntry;
                } catch (IOException e) {
                    return null;
                }
            })
            .filter(it -> !Objects.isNull(it))
            .collect(Collectors.toList());

        return !featureList.isEmpty() ? Optional.of(featureList) : Optional.empty();
    }
}
