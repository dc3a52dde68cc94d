package com.prirarix.pctool.plugins.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.crt.extension.inspect.entity.DevicePlatform;
import com.prirarix.pctool.crt.template.constants.TemplateConstants;
import com.prirarix.pctool.plugins.device.inspect.util.PageBean;
import com.prirarix.pctool.plugins.template.controller.jshandler.TemplateAddJsHandler;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateDTO;
import com.prirarix.pctool.plugins.template.pojo.bo.TemplateSelectorDTO;
import com.prirarix.pctool.plugins.template.service.CbgUserIdService;
import com.prirarix.pctool.plugins.template.service.TemplateService;

import java.io.File;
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

        // an original engineer who is not in cbguser.json must fill in the project code
        assertTrue(DeviceTestEnv.make(CbgUserIdService.class).isNeedFillProjectCode());
    }
}
