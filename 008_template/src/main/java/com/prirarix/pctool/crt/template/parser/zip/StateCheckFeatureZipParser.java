/*
 * Loads state-check features from the state-check base directory of an encrypted template zip. A
 * listed header is kept only when it is itself the feature's JSON file, as rebuilt from its
 * directory and the feature id. That JSON becomes a StateCheckFeatureEntry, and the script from
 * the same directory is attached to it. Unlike the other feature parsers here, it lists the
 * directory with the flag true and does not consult the template JSON.
 */
package com.prirarix.pctool.crt.template.parser.zip;

import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.entity.StateCheckFeatureEntry;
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
public class StateCheckFeatureZipParser extends AbstractParser<List<StateCheckFeatureEntry>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(StateCheckFeatureZipParser.class);

    private static class Holder {
        private static final StateCheckFeatureZipParser INSTANCE = new StateCheckFeatureZipParser();
    }

    public static StateCheckFeatureZipParser getInstance() {
        return StateCheckFeatureZipParser.Holder.INSTANCE;
    }

    /**
     * 拦截zip指定文件提取特征子目录信息
     *
     * @param file zip
     * @return 特征信息
     * @throws IOException 异常Zip文件
     */
    @Override
    public Optional<List<StateCheckFeatureEntry>> parse(File file) throws IOException {
        TemplateFileManager.getInstance().checkFileSuffixExistException(file);
        List<FileHeader> fileDirHeaders = Zip4jCipherUtil.extractCipherDir(file,
            TemplateNamed.STATE_CHECK_BASE_DIR.getNamed(), true);

        if (fileDirHeaders == null || fileDirHeaders.isEmpty()) {
            LOGGER.warn("StateCheckFeatureZipParser fileDirHeaders is empty");
            return Optional.empty();
        }

        List<StateCheckFeatureEntry> featureList = fileDirHeaders.stream()
            .map(fileHeader -> {
                try {
                    String fileName = fileHeader.getFileName();
                    String[] parseFile = fileName.split("/");
                    // A name with fewer than three segments has no feature id at index 2 and is
                    // skipped.
                    if (parseFile.length < 3) {
                        return null;
                    }
                    String parseFeatureId = parseFile[2];
                    // catalog is the name up to and including its last slash. For "a/b/f1/x.json"
                    // the id is "f1" and catalog is "a/b/f1/".
                    String catalog = fileName.substring(0, fileName.lastIndexOf("/")) + "/";
                    // 加载 json 文件
                    String jsonPath = catalog + formatFeaturePath(TemplateNamed.STATE_CHECK_JSON, parseFeatureId);
                    // Only the header whose name equals the expected JSON path passes, so each
                    // feature directory yields one entry. Its script and directory headers are
                    // ignored at this point.
                    if (!fileName.equals(jsonPath)) {
                        return null;
                    }
                    String featureStr = Zip4jCipherUtil.extractCipherEntry(file, jsonPath);
                    StateCheckFeatureEntry featureEntry = GsonUtils.toBean(featureStr, StateCheckFeatureEntry.class);
                    // The script is read for every parsed entry, with no algorithm-type check.
                    if (featureEntry != null) {
                        // 加载 脚本文件
                        String script = Zip4jCipherUtil.extractCipherEntry(file,
                            catalog + formatFeaturePath(TemplateNamed.STATE_CHECK_JS, parseFeatureId));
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
