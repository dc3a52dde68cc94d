package com.prirarix.pctool.plugins.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONUtil;

import com.prirarix.pctool.crt.extension.inspect.entity.DevicePlatform;
import com.prirarix.pctool.crt.template.constants.TemplateConstants;
import com.prirarix.pctool.crt.template.context.bson.TemplateBsonDataLoader;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.framework.util.lang.JsonUtils;
import com.prirarix.pctool.plugins.device.inspect.util.PageBean;
import com.prirarix.pctool.plugins.template.controller.jshandler.TemplateAddJsHandler;
import com.prirarix.pctool.plugins.template.misc.producer.DriverProducer;
import com.prirarix.pctool.plugins.template.misc.producer.FeatureProducer;
import com.prirarix.pctool.plugins.template.misc.producer.TemplateProducer;
import com.prirarix.pctool.plugins.template.pojo.bo.FeatureDetailDto;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateAddDTO;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateDTO;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateSelectorDTO;
import com.prirarix.pctool.plugins.template.service.CbgUserIdService;
import com.prirarix.pctool.plugins.template.service.TemplateService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Templates: a custom .rjtpl imported (the step below the Windows open dialog of checkTemplate), then listed
 * on the template page and selected for a device model and platform.
 */
class TemplateJobTest {

    @TempDir
    Path tmp;

    /** Imports the stand-in's template (version 1) the way checkTemplate does after the dialog. */
    static Map<String, Object> importTemplate(File dir) throws Exception {
        return DeviceTestEnv.make(TemplateService.class).importTemplate(TemplateFixture.pack(dir, 1));
    }

    @Test
    void importListAndSelect() throws Exception {
        Map<String, Object> result = importTemplate(tmp.toFile());
        assertEquals(1, result.get("status"));
        assertTrue(new File(TemplateConstants.CUSTOMER_TEMPLATE_DIR.toFile(), TemplateFixture.TEMPLATE_ID + "_v1.rjtpl").isFile());

        PageBean<TemplateDTO> page = DeviceTestEnv.make(TemplateAddJsHandler.class).getTemplate(1, 10, "S5750");
        assertEquals(1, page.getData().size());
        assertEquals(TemplateFixture.TEMPLATE_ID, page.getData().get(0).getId());
        assertEquals("custom/" + TemplateFixture.TEMPLATE_ID + "_v1.rjtpl", page.getData().get(0).getFilePath());

        List<TemplateSelectorDTO> selected = DeviceTestEnv.make(TemplateService.class)
                .getTemplateIdByProductInfos(Collections.singletonList(new DevicePlatform("S5750", "11.4")), false);
        assertEquals(TemplateFixture.TEMPLATE_ID, selected.get(0).getId());
        // two devices of the template's one model, chosen together: the template fits them all
        selected = DeviceTestEnv.make(TemplateService.class).getTemplateIdByProductInfos(
                List.of(new DevicePlatform("S5750", "11.4"), new DevicePlatform("S5750", "11.4")), true);
        assertEquals(TemplateFixture.TEMPLATE_ID, selected.get(0).getId());

        // an original engineer who is not in cbguser.json must fill in the project code
        assertTrue(DeviceTestEnv.make(CbgUserIdService.class).isNeedFillProjectCode());
    }

    @Test
    void aCustomTemplateMadeHereIsReadBackAsCustomWithItsRules() throws Exception {
        DeviceTestEnv.context();
        TemplateAddDTO dto = JsonUtils.toBean("{\"id\":\"C_S5750\",\"templateCode\":\"C_S5750\",\"name\":\"mine\",\"protocol\":\"CLI\","
                + "\"driver\":{\"id\":\"D_CLI\",\"script\":\"function telnetLogin() {}\",\"type\":0},"
                + "\"productInfo\":[{\"productModel\":\"S5750\",\"productPlatform\":\"11.x\"}]}", TemplateAddDTO.class);
        // createTemplateFile's steps, with a feature's details as the cloud answers them
        DriverProducer.getInstance().producerFile(dto, 1);
        Method feature = FeatureProducer.class.getDeclaredMethod("writeFeatureFiles", TemplateAddDTO.class, int.class, String.class, FeatureDetailDto.class);
        feature.setAccessible(true);
        feature.invoke(FeatureProducer.getInstance(), dto, 1, "F-CLK", JSONUtil.toBean("{\"featureId\":\"F-CLK\",\"ruleId\":\"R-CLK\","
                + "\"algorithmType\":\"regex\",\"algorithm\":\"[{\\\"name\\\":\\\"clock\\\",\\\"cmd\\\":\\\"show clock\\\"}]\"}", FeatureDetailDto.class));
        TemplateProducer.getInstance().createTemplateInfoFile(dto, 1);
        TemplateBsonDataLoader.getInstance().loadCacheIndexFileOne(TemplateProducer.getInstance().createTemplateFileZip(dto, 1));

        TemplateDto made = TemplateBsonDataLoader.getInstance().getTemplateById("C_S5750").get();
        assertEquals(TemplateTypeEnum.CUSTOM, made.getTemplateEntry().getType());
        assertEquals("show clock", made.getFeatureEntries().get(0).getAlgorithm().get(0).getCmd());
    }
}
