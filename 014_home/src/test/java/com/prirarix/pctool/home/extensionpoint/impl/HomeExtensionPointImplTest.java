package com.prirarix.pctool.home.extensionpoint.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.common.dao.StatLocalPvDao;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.entity.StatLocalPv;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.home.CloudStandIn;
import com.prirarix.pctool.home.TestDatabase;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;

/**
 * The upload of the locally kept page views that the home navigation item schedules, to the stand-in of the
 * statistics server that pctool.buried.base-url points at.
 */
class HomeExtensionPointImplTest {

    @Test
    void pageViewsAreMarkedUploadedOnlyWhenTheServerTookThem() throws Exception {
        IEclipseContext context = TestDatabase.context();
        UserDto user = new UserDto();
        user.setUserId("u1");
        user.setToken("token-1");
        UserUtils.setUser(user);
        StatLocalPvDao pvDao = ContextInjectionFactory.make(StatLocalPvDao.class, context);
        StatLocalPv pv = new StatLocalPv();
        pv.setStatId("pctool/com.prirarix.pctool.home/banner/spring.png");
        pv.setIsUpload(0);
        pvDao.insert(pv);
        HomeExtensionPointImpl home = ContextInjectionFactory.make(HomeExtensionPointImpl.class, context);

        // refused: the row stays for the next run
        CloudStandIn.reply(500, "");
        home.batchPvToServer();
        assertEquals("POST /anno/api/pctool/monStat/uploadPvDataBatch", CloudStandIn.requested);
        String form = URLDecoder.decode(CloudStandIn.received, StandardCharsets.UTF_8.name());
        assertTrue(form.startsWith("pvStatDataBatch=[{") && form.contains(pv.getStatId()), form);
        assertEquals(0, pvDao.unique(pv.getId()).getIsUpload());

        CloudStandIn.reply(200, "{}");
        home.batchPvToServer();
        assertEquals(1, pvDao.unique(pv.getId()).getIsUpload());
    }
}
