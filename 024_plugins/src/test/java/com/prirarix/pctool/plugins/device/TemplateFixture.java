package com.prirarix.pctool.plugins.device;

import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplatePlatformEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * A custom inspection template package (.rjtpl: the AES zip of one .bson) for the stand-in device's model
 * S5750 on platform 11.x, with a CLI login driver that answers the stand-in's prompts.
 */
public final class TemplateFixture {
    public static final String TEMPLATE_ID = "T_S5750";

    /** The template's CLI login driver, as the cloud stand-in lists it for the add-template page. */
    private static final JsonObject DRIVER = driver();

    public static final String DRIVER_SCRIPT = DRIVER.get("script").getAsString();

    private TemplateFixture() {
    }

    private static JsonObject driver() {
        try {
            // the tests run in target/test-work
            String list = new String(Files.readAllBytes(
                    Paths.get("../../../stubs/cloud/anno/api/ins/template/getDeviceList")), StandardCharsets.UTF_8);
            return JsonParser.parseString(list).getAsJsonArray().get(0).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes T_S5750_v{version}.rjtpl into dir. */
    public static File pack(File dir, int version) throws Exception {
        TemplateEntry entry = TemplateEntry.builder()
                .name("S5750 health")
                .templateCode(TEMPLATE_ID)
                .type(TemplateTypeEnum.CUSTOM)
                .platform(TemplatePlatformEnum.INSPECT)
                .protocol(TemplateProtocolEnum.CLI)
                .version(version)
                .productInfo(Collections.singletonList(TemplateEntry.ProductInfo.builder()
                        .productLine("switch").productSerial("S57").productModel("S5750").productPlatform("11.x").build()))
                .build();
        DriverEntry driver = DriverEntry.builder().name(DRIVER.get("name").getAsString()).script(DRIVER_SCRIPT)
                .templateId(TEMPLATE_ID).type(DRIVER.get("type").getAsInt()).build();
        driver.setId(DRIVER.get("id").getAsString());
        TemplateDto dto = TemplateDto.builder().templateEntry(entry).driverEntry(driver)
                .collectEntry(Collections.singletonList(CollectEntry.builder().name("version").cmd("show version").build()))
                .featureEntries(Collections.emptyList())
                .build();
        // the package's entry is named <id>_v<version>.bson: the id is read from it
        File bson = new File(Files.createTempDirectory("template").toFile(), TEMPLATE_ID + "_v" + version + ".bson");
        BsonUtils.saveToBsonFile(bson, dto);
        File rjtpl = new File(dir, TEMPLATE_ID + "_v" + version + ".rjtpl");
        Zip4jCipherUtil.zipCipher(rjtpl, bson);
        Files.delete(bson.toPath());
        return rjtpl;
    }
}
