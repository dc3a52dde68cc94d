/*
 * Writes a template's driver to disk as two UTF-8 files in the driver directory for the given
 * template code and version. The script body goes to the DRIVER_JS file, and the rest of the
 * driver goes to the DRIVER_JSON file as JSON. Callers reach it through the shared instance from
 * getInstance.
 */
package com.prirarix.pctool.plugins.template.misc.producer;

import com.prirarix.pctool.crt.template.entity.enums.TemplateNamed;
import com.prirarix.pctool.crt.template.utils.TemplateUtil;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.util.file.FileUtils;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.template.entity.Driver;
import com.prirarix.pctool.plugins.template.i18n.TemplateNLSMessage;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateAddDTO;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Objects;

public class DriverProducer extends AbstractProducer<TemplateAddDTO> {

    @Override
    public void producerFile(TemplateAddDTO templateAddDTO, int version) throws Exception {
        // A null driver aborts before any path is built or any file is written.
        if (Objects.isNull(templateAddDTO.getDriver())) {
            throw new BusinessException(TemplateNLSMessage.template_driver_empty);
        }
        String driverJson = Paths.get(TemplateUtil.buildDriverDir(templateAddDTO.getTemplateCode(), version), TemplateNamed.DRIVER_JSON.getNamed()).toString();
        String driverJs =Paths.get(TemplateUtil.buildDriverDir(templateAddDTO.getTemplateCode(), version), TemplateNamed.DRIVER_JS.getNamed()).toString();

        final Driver driver = templateAddDTO.getDriver();
        org.apache.commons.io.FileUtils.writeStringToFile(FileUtils.createFileAndDirectory(driverJs), driver.getScript(),StandardCharsets.UTF_8.name());
        // The script is written to its own file first and only then cleared on the driver object,
        // so the JSON written below does not carry the script text.
        driver.setScript(null);
        org.apache.commons.io.FileUtils.writeStringToFile(FileUtils.createFileAndDirectory(driverJson), JsonUtils.toJson(driver),StandardCharsets.UTF_8.name());
    }

    /**
     * 单例
     */
    private static class SingletonHolder {
        /**
         * With the holder-class idiom, the JVM creates INSTANCE once and lazily, on the first
         * getInstance call.
         */
        private static final DriverProducer INSTANCE = new DriverProducer();
    }
    public static final DriverProducer getInstance() {
        return DriverProducer.SingletonHolder.INSTANCE;
    }
}
