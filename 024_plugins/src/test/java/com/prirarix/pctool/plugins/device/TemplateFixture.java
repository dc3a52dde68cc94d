package com.prirarix.pctool.plugins.device;

import com.prirarix.pctool.crt.template.entity.CollectEntry;
import com.prirarix.pctool.crt.template.entity.DriverEntry;
import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.DriverTypeEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplatePlatformEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateProtocolEnum;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.crt.template.utils.BsonUtils;
import com.prirarix.pctool.crt.template.utils.Zip4jCipherUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * A custom inspection template package (.rjtpl: the AES zip of one .bson) for the stand-in device's model
 * S5750 on platform 11.x, with a CLI login driver that answers the stand-in's prompts.
 */
public final class TemplateFixture {
    public static final String TEMPLATE_ID = "T_S5750";

    public static final String DRIVER_SCRIPT = String.join("\n",
            "function telnetLogin() {",
            "  var i = crt.Screen.WaitForStrings(['Username:', '#'], 5);",
            "  if (i == 1) {",
            "    crt.Screen.Send(user.getUsername() + '\\r\\n');",
            "    crt.Screen.WaitForStrings(['Password:'], 5);",
            "    crt.Screen.Send(user.getPassword() + '\\r\\n');",
            "    i = crt.Screen.WaitForStrings(['#', 'invalid'], 5);",
            "    return i == 1;",
            "  }",
            "  return i == 2;",
            "}",
            "function getDeviceInfo() {",
            "  crt.Screen.Send('show version\\r\\n');",
            "  var text = crt.Screen.ReadString(['#'], 5);",
            "  return {name: 'R1', model: /\\((\\S+)\\) By/.exec(text)[1],",
            "    softwareVersion: /software version\\s*:\\s*([^\\r\\n]*)/.exec(text)[1],",
            "    serialNumber: /serial number\\s*:\\s*(\\S+)/.exec(text)[1], vendorId: 'prirarix', type: 2};",
            "}");

    private TemplateFixture() {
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
        DriverEntry driver = DriverEntry.builder().name("stand-in CLI").script(DRIVER_SCRIPT)
                .templateId(TEMPLATE_ID).type(DriverTypeEnum.CLI.getValue()).build();
        driver.setId("D_CLI");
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
