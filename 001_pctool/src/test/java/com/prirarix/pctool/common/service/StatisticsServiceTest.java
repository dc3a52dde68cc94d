package com.prirarix.pctool.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.common.dao.StatFailLogDao;
import com.prirarix.pctool.common.dao.StatLocalFuncDao;
import com.prirarix.pctool.common.dao.StatLocalPvDao;
import com.prirarix.pctool.common.dto.UserDto;
import com.prirarix.pctool.common.entity.StatFailLog;
import com.prirarix.pctool.common.entity.StatLocalFunc;
import com.prirarix.pctool.common.entity.StatLocalPv;
import com.prirarix.pctool.common.util.app.UserUtils;
import com.prirarix.pctool.framework.StandIn;
import com.prirarix.pctool.framework.util.properties.PreferenceUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Where a statistics record goes: model type 2 keeps it in the local table (isUpload 0, for the later batch
 * upload); otherwise it is posted to the cloud, and a failed post leaves both a fail-log backup and a local record.
 */
class StatisticsServiceTest {

    static StatLocalPvDao pvDao;
    static StatLocalFuncDao funcDao;
    static StatFailLogDao failLogDao;

    final StatisticsService service = new StatisticsService();

    @BeforeAll
    static void standIn() throws Exception {
        StandIn.start();
        pvDao = StandIn.dao(new StatLocalPvDao());
        funcDao = StandIn.dao(new StatLocalFuncDao());
        failLogDao = StandIn.dao(new StatFailLogDao());
        UserDto user = new UserDto();
        user.setUserId("u1");
        user.setUserName("tester");
        UserUtils.setUser(user);
    }

    @BeforeEach
    void daos() throws Exception {
        pvDao.executeUpdate("delete from stat_local_pv");
        funcDao.executeUpdate("delete from stat_local_func");
        failLogDao.executeUpdate("delete from stat_fail_log");
        StandIn.REQUESTS.clear();
        set("statLocalPvDao", pvDao);
        set("statLocalFuncDao", funcDao);
        set("statFailLogDao", failLogDao);
    }

    private void set(String name, Object dao) throws Exception {
        Field field = StatisticsService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(service, dao);
    }

    private static <T> List<T> await(Supplier<List<T>> rows) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (rows.get().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return rows.get();
    }

    @Test
    void offlineModelKeepsPvLocallyWithoutPosting() throws Exception {
        PreferenceUtils.put("system.preference", "pctool.modelType", "2");
        service.pv("pctool/home", "open home");

        StatLocalPv pv = await(pvDao::all).get(0);
        assertEquals("pctool/home", pv.getStatId());
        assertEquals("u1", pv.getUserId());
        assertEquals("0", pv.getUserType());
        assertEquals("pctool", pv.getAppId());
        assertEquals(Integer.valueOf(0), pv.getIsUpload());
        assertTrue(StandIn.REQUESTS.isEmpty());
        assertTrue(failLogDao.all().isEmpty());
    }

    @Test
    void onlineFuncIsPostedAndNotStored() throws Exception {
        PreferenceUtils.put("system.preference", "pctool.modelType", "1");
        service.func("pctool/tool", "ping", "open ping");

        String request = await(() -> List.copyOf(StandIn.REQUESTS)).get(0);
        assertTrue(request.startsWith("/anno/api/pctool/monStat/uploadFuncData funcStatData="), request);
        assertTrue(request.contains("pctool%2Ftool"), request);
        Thread.sleep(300);
        assertTrue(funcDao.all().isEmpty());
        assertTrue(failLogDao.all().isEmpty());
    }

    @Test
    void failedFuncPostKeepsBackupAndLocalRecord() throws Exception {
        PreferenceUtils.put("system.preference", "pctool.modelType", "1");
        StandIn.status = request -> request.startsWith("/anno/api/pctool/monStat/uploadFuncData") ? -1 : 200;
        try {
            service.func("pctool/tool", "ping", "open ping");

            StatLocalFunc local = await(funcDao::all).get(0);
            StatFailLog failLog = failLogDao.selectAll().get(0);
            assertEquals("/anno/api/pctool/monStat/uploadFuncData", failLog.getUrl());
            assertEquals("funcStatData", failLog.getFieldName());
            assertTrue(failLog.getFieldValue().contains("\"statId\":\"pctool/tool\""));
            assertEquals("ping", local.getContent());
            assertEquals(Integer.valueOf(0), local.getIsUpload());
            // the backup is kept for six days
            assertEquals(0, failLogDao.deleteTiemoutLog(6));
            assertEquals(1, failLogDao.deleteTiemoutLog(0));
        } finally {
            StandIn.status = request -> 200;
        }
    }
}
