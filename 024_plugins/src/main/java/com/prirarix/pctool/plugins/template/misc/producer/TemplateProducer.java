/*
 * Builds the files for a custom template under a versioned template directory. producerFile and
 * createTemplateInfoFile both copy the request's matching properties into a TemplateInfoVo, then
 * set the version, force the type to CUSTOM, default the protocol to CLI and the platform to
 * INSPECT when null, and write the result as UTF-8 JSON. createTemplateFileZip first clears the
 * old template by id, then encrypts and zips the directory, deletes the directory, converts the
 * zip to bson, copies the bson into the index directory, and packs that copy into a .rjtpl
 * archive. The directory is deleted once zipped, so the info file must be written before
 * createTemplateFileZip runs if it is to be in the archive.
 */
package com.prirarix.pctool.plugins.template.misc.producer;

import com.prirarix.pctool.crt.template.context.TemplateFileManager;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataIndex;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.enums.TemplateNamed;
import com.prirarix.pctool.crt.template.entity.enums.TemplatePlatformEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.crt.template.utils.TemplateConvertUtil;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateAddDTO;
import com.prirarix.pctool.plugins.template.pojo.vo.TemplateInfoVo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateProducer extends AbstractProducer<TemplateAddDTO> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateProducer.class);

    /**
     * Holds the shared instance, which is created only when getInstance first loads this class.
     */
    private static class SingletonHolder {
        private static final TemplateProducer INSTANCE = new TemplateProducer();
    }

    public static final TemplateProducer getInstance() {
        return TemplateProducer.SingletonHolder.INSTANCE;
    }


    @Override
    public void producerFile(TemplateAddDTO fileUploadDTO, int version) throws Exception {
        String templateDir = TemplateUtil.buildTemplateDir(fileUploadDTO.getTemplateCode(), version);
        String templateInfoJsonPath = Paths.get(templateDir, TemplateNamed.TEMPLATE_JSON.getNamed()).toString();

        TemplateInfoVo templateInfoVo = new TemplateInfoVo();
        // Argument order is destination first; the setters below then overwrite version, type,
        // protocol and platform, whatever was copied.
        BeanUtils.copyProperties(templateInfoVo, fileUploadDTO);
        templateInfoVo.setVersion(version);
        templateInfoVo.setType(TemplateTypeEnum.CUSTOM);
        // A request without a protocol, such as one with protocol null, is stored as CLI.
        templateInfoVo.setProtocol(Objects.isNull(fileUploadDTO.getProtocol()) ? TemplateProtocolEnum.CLI : fileUploadDTO.getProtocol());
        templateInfoVo.setPlatform(Objects.isNull(fileUploadDTO.getPlatform()) ? TemplatePlatformEnum.INSPECT
                : fileUploadDTO.getPlatform());

        // writeStringToFile replaces any existing content, so writing again for the same code and
        // version overwrites the previous JSON.
        org.apache.commons.io.FileUtils.writeStringToFile(FileUtils.createFileAndDirectory(templateInfoJsonPath),
                JsonUtils.toJson(templateInfoVo), StandardCharsets.UTF_8.name());

    }

    /**
     * 创建template-info.json
     *
     * @param templateAddDTO
     */
    public void createTemplateInfoFile(TemplateAddDTO templateAddDTO, int version) throws IOException, InvocationTargetException, IllegalAccessException {
        String templateDir = TemplateUtil.buildTemplateDir(templateAddDTO.getTemplateCode(), version);
        // Joins the literal file name by string concatenation, where producerFile takes the name
        // from TemplateNamed.
        String templateInfoJsonPath = templateDir + File.separator + "template-info.json";

        TemplateInfoVo templateInfoVo = new TemplateInfoVo();
        BeanUtils.copyProperties(templateInfoVo, templateAddDTO);
        templateInfoVo.setType(TemplateTypeEnum.CUSTOM);
        templateInfoVo.setVersion(version);
        templateInfoVo.setProtocol(Objects.isNull(templateAddDTO.getProtocol()) ? TemplateProtocolEnum.CLI : templateAddDTO.getProtocol());
        templateInfoVo.setPlatform(Objects.isNull(templateAddDTO.getPlatform()) ? TemplatePlatformEnum.INSPECT
                : templateAddDTO.getPlatform());
        org.apache.commons.io.FileUtils.writeStringToFile(FileUtils.createFileAndDirectory(templateInfoJsonPath),
                JsonUtils.toJson(templateInfoVo), StandardCharsets.UTF_8.name());
    }

    /**
     * 创建zip格式模版文件
     *
     * @param templateAddDTO
     * @return
     * @throws IOException
     */
    public File createTemplateFileZip(TemplateAddDTO templateAddDTO, int version) throws IOException {
        try {
            // 先删除老的模板文件
            deleteOldTemplate(templateAddDTO);
            // The same code and version give the source directory here and, with the true flag,
            // the zip path on the next line.
            String templateDir = TemplateUtil.buildTemplateDir(templateAddDTO.getTemplateCode(), version);
            String templateZip = TemplateUtil.buildTemplateDir(templateAddDTO.getTemplateCode(), version, true);
            // 加密压缩模板目录
            File templateFile = new File(templateDir);
            File templateZipFile = new File(templateZip);
            // Encrypts and compresses the whole directory into the zip file; the steps below
            // depend on this zip.
            Zip4jCipherUtil.zipCipher(templateZipFile, templateFile);
            // Removes the source directory and ignores any failure to do so.
            org.apache.commons.io.FileUtils.deleteQuietly(templateFile);
            // Keeps a copy beside the zip whose name adds ".bak", e.g. t.zip gives t.zip.bak.
            org.apache.commons.io.FileUtils.copyFile(templateZipFile, new File(templateZipFile.getParentFile(), templateZipFile.getName() + ".bak"));
            // Zip->bson
            File file = TemplateConvertUtil.zipConvertToBsonFile(templateZipFile, templateZipFile.getParentFile().toPath(), false, false);
            // 保存bson模板文件
            Path tPath = Paths.get(TemplateBsonDataIndex.TEMPLATE_INDEX_PATH.toString(), file.getName());
            // REPLACE_EXISTING lets a rebuilt template overwrite an earlier bson of the same name
            // in the index directory.
            Path copiedPath = Files.copy(file.toPath(), tPath, StandardCopyOption.REPLACE_EXISTING);
            // The archive path is the bson path with its extension swapped, e.g. /x/t.bson gives
            // /x/t.rjtpl, next to the converted bson.
            Path compressPath = Paths.get(file.getAbsolutePath().replace(".bson", ".rjtpl"));
            // The bson is read from the index copy, and try-with-resources closes the stream even
            // if compression fails.
            try (InputStream in = Files.newInputStream(copiedPath)){
                // 压缩bson模版文件到rjtpl
                Zip4jCipherUtil.zipCipher(new File(compressPath.toString()), in, copiedPath.getFileName().toString(), true);
            }

            // Only the converted bson beside the zip is removed; the index copy and the zip
            // remain.
            Files.deleteIfExists(file.toPath());
            // Removes a leftover file named as the zip path with "___rename" appended, if one
            // exists.
            Files.deleteIfExists(new File(templateZipFile.getAbsolutePath() + "___rename").toPath());
            return compressPath.toFile();
        } catch (Exception e) {
            // The full stack trace goes to the log; callers get an IOException carrying only the
            // message.
            LOGGER.error("TemplateProducer.createTemplateFileZip error" + e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * 删除老模板数据
     *
     * @param templateAddDTO
     */
    private void deleteOldTemplate(TemplateAddDTO templateAddDTO) throws IOException {
        try {
            // Removal goes by template id, not by the code used to build paths, clearing stored
            // files first and then the cached index entry.
            TemplateFileManager.getInstance().deleteTemplateById(templateAddDTO.getTemplateId());
            TemplateBsonDataLoader.getInstance().removeCacheIndexFileOne(templateAddDTO.getTemplateId(), true);
        } catch (Exception e) {
            // Any failure here aborts createTemplateFileZip before the directory is zipped or
            // deleted.
            LOGGER.error("Delete old version template error: " + e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

}
