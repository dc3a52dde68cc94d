/*
 * Turns a template zip into a BSON file, optionally packs that BSON into an .rjtpl zip with
 * optional encryption, and unpacks such archives again. Both convert entry points parse the zip
 * into a TemplateDto and derive the output name from the template id and version. They write
 * <name>.bson in the output folder; when saving, they zip it to <name>.rjtpl and delete the .bson.
 * Any IOException, including the empty-parse case, is rethrown wrapped with a localized
 * conversion-failed message.
 */
package com.prirarix.pctool.crt.template.utils;

import com.prirarix.pctool.crt.template.parser.zip.TemplateZipParser;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateConvertDto;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import javax.activation.UnsupportedDataTypeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板工具类
 *
 */
public class TemplateConvertUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateConvertUtil.class);

    private TemplateConvertUtil() {
    }

    /**
     * Resolved once at class initialization, so it uses whatever locale I18nUtils holds at that
     * moment.
     */
    private static final String CONVERT_FAILED_MESSAGE = I18nUtils.getMessage("pctool_riip_template_convert_failed");

    /**
     * 模板zip文件转换成bson文件，并zip压缩此bson文件，将其存储到指定文件夹中
     *
     * @param template zip模板资源
     * @param output   文件存储地址
     * @return 返回文件句柄
     */
    public static File zipConvertToBsonFile(File template, Path output, boolean saveFile, boolean encrypt) throws IOException {
        return zipConvertToBsonFile(template, output, saveFile, encrypt, true);
    }

    /**
     * 模板zip文件转换成bson文件，并zip压缩此bson文件，将其存储到指定文件夹中
     *
     * @param template zip模板资源
     * @param output   文件存储地址
     * @param encrypt  是否加密
     * @param isDelete 是否删除原始的
     * @return 返回文件句柄
     */
    public static File zipConvertToBsonFile(File template, Path output, boolean saveFile, boolean encrypt, boolean isDelete) throws IOException {
        try {
            if (!output.toFile().exists()) {
                Files.createDirectories(output);
            }
            Optional<TemplateDto> optionalTemplate = TemplateZipParser.getInstance().parseTemplateAllInfo(template);
            // An empty parse result throws UnsupportedDataTypeException, an IOException subtype,
            // so the catch below wraps it too.
            if (!optionalTemplate.isPresent()) {
                throw new UnsupportedDataTypeException(I18nUtils.getMessage("pctool_riip_template_parse_content_empty"));
            } else {
                return convertToBson(optionalTemplate.get(), template, output, saveFile, encrypt, isDelete);
            }
        } catch (IOException e) {
            throw new IOException(CONVERT_FAILED_MESSAGE, e);
        }
    }

    /**
     * 模板zip文件转换成bson文件，返回模板id和文件句柄
     */
    public static TemplateConvertDto zipConvertToBsonFileReturnId(File template, Path output, boolean saveFile, boolean encrypt, boolean rawFile) throws IOException {
        try {
            if (!output.toFile().exists()) {
                Files.createDirectories(output);
            }
            Optional<TemplateDto> optionalTemplate = TemplateZipParser.getInstance().parseTemplateAllInfo(template);
            if (!optionalTemplate.isPresent()) {
                throw new UnsupportedDataTypeException(I18nUtils.getMessage("pctool_riip_template_parse_content_empty"));
            }
            TemplateDto templateDto = optionalTemplate.get();
            // The output name comes from the template id and version. Two templates with the same
            // pair overwrite each other's files in one folder.
            String templateName = TemplateUtil.formatVersionByTemplateName(templateDto.getTemplateEntry().getId(), templateDto.getTemplateEntry().getVersion(), false);
            // 存储bson文件
            Path storageBSON = Paths.get(output.toString(), templateName + ".bson");
            BsonUtils.saveToBsonFile(storageBSON.toFile(), templateDto);
            File storageFile = null;
            if (saveFile) {
                Path storageRJTPL = Paths.get(output.toString(), templateName + ".rjtpl");
                Zip4jCipherUtil.zipCipher(storageRJTPL.toFile(), storageBSON.toFile(), encrypt);
                // 删除原始bson文件
                Files.deleteIfExists(storageBSON);
                storageFile = storageRJTPL.toFile();
            }
            // 返回id和文件句柄
            return new TemplateConvertDto(templateDto.getTemplateEntry().getId(), rawFile ? storageFile : null, storageFile != null ? storageFile.getName() : null);
        } catch (IOException e) {
            throw new IOException(CONVERT_FAILED_MESSAGE, e);
        }
    }

    private static File convertToBson(TemplateDto templateDto, File rawTemplate, Path output, boolean saveFile, boolean encrypt, boolean isDelete) throws IOException {
        String templateName = TemplateUtil.formatVersionByTemplateName(templateDto.getTemplateEntry().getId(), templateDto.getTemplateEntry().getVersion(), false);
        // The source zip is moved aside to <path>___rename before anything is written. A failed
        // rename is only logged, and the conversion goes on.
        File temp = new File(rawTemplate.getAbsolutePath() + "___rename");
        if (!rawTemplate.renameTo(temp)) {
            LOGGER.warn("[doConvertToBsonFile] rename file error");
        }
        // 存储bson文件
        Path storageBSON = Paths.get(output.toString(), templateName + ".bson");
        BsonUtils.saveToBsonFile(storageBSON.toFile(), templateDto);
        if (saveFile) {
            Path storageRJTPL = Paths.get(output.toString(), templateName + ".rjtpl");
            Zip4jCipherUtil.zipCipher(storageRJTPL.toFile(), storageBSON.toFile(), encrypt);
            // 删除原始bson文件
            Files.deleteIfExists(storageBSON);
            // 删除源文件
            if (isDelete) {
                // Reached only when saveFile is true, so with saveFile false or isDelete false the
                // source stays on disk under its renamed path. If the rename failed, the source
                // keeps its original name and nothing is deleted here.
                Files.deleteIfExists(temp.toPath());
            }
            return storageRJTPL.toFile();
        } else {
            // Without saveFile, the caller gets the unpacked .bson file.
            return storageBSON.toFile();
        }
    }

    /**
     * 将加密压缩包bson再解压回bson文件
     *
     * @param rjtplFile   加密压缩的rjtpl文件
     * @param outputPath 解压后的存储路径（不含文件名）
     */
    public static File unCompressZipBsonFile(File rjtplFile, Path outputPath) throws IOException {
        try {
            if (!outputPath.toFile().exists()) {
                Files.createDirectories(outputPath);
            }
            // Extracts every entry of the archive into outputPath; the method returns that folder,
            // not the extracted file.
            Zip4jCipherUtil.extractAll(rjtplFile, outputPath);

        } catch (IOException e) {
            throw new IOException(CONVERT_FAILED_MESSAGE, e);
        }
        return outputPath.toFile();
    }

}
