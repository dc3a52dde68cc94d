package com.prirarix.pctool.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.pctool.common.dao.UnCatchExceptionLogDao;
import com.prirarix.pctool.common.entity.UnCatchExceptionLog;
import com.prirarix.pctool.framework.StandIn;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Unsent error logs are uploaded to the cloud with their log file; only those the server accepted (HTTP 200)
 * are marked sent, the rest stay unsent for the next run.
 */
class UncaughtExceptionServiceTest {

    @Test
    void onlyAcceptedLogsAreMarkedSent() throws Exception {
        StandIn.start();
        UnCatchExceptionLogDao dao = StandIn.dao(new UnCatchExceptionLogDao());
        dao.insert(log("id-ok", "err-ok", "0"));
        dao.insert(log("id-refused", "err-refused", "0"));
        dao.insert(log("id-old", "err-old", "1"));
        UncaughtExceptionService service = new UncaughtExceptionService();
        Field field = UncaughtExceptionService.class.getDeclaredField("unCatchExceptionLogDao");
        field.setAccessible(true);
        field.set(service, dao);
        StandIn.REQUESTS.clear();
        StandIn.status = request -> request.contains("err-ok") ? 200 : 500;
        try {
            service.uploadLogs();
        } finally {
            StandIn.status = request -> 200;
        }

        assertEquals(List.of("id-refused"),
                dao.getUnSendLogList().stream().map(UnCatchExceptionLog::getId).collect(Collectors.toList()));
        // the refused log is tried five times, the accepted one once, the sent one not at all
        assertEquals(6, StandIn.REQUESTS.stream().filter(r -> r.startsWith("/anno/api/clientException/uploadLog")).count());
    }

    private static UnCatchExceptionLog log(String id, String errorId, String send) throws Exception {
        UnCatchExceptionLog log = new UnCatchExceptionLog();
        log.setId(id);
        log.setErrorId(errorId);
        log.setSend(send);
        log.setErrorLog(StandIn.file(errorId + ".txt", "stack of " + errorId).getPath());
        return log;
    }
}
