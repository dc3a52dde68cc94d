package com.prirarix.pctool.plugins.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.pctool.plugins.device.service.DataRoamingService;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Every customer, group and agent add, edit and delete asks for a sync after a delay (syncDataDelay); edits
 * in a row end in one sync (syncData, which uploads then downloads), run once the delay after the last has passed.
 */
class DataRoamingJobTest {

    @Test
    void editsInARowLeadToOneSyncAfterTheDelay() throws Exception {
        AtomicInteger syncs = new AtomicInteger();
        DataRoamingService service = new DataRoamingService() {
            @Override
            public void syncData(Boolean needFeed) {
                syncs.incrementAndGet();
            }
        };
        // a customer add, then its default group (CustomerJsHandler#addCustomer), then a group edit
        service.syncDataDelay(1000);
        service.syncDataDelay(1000);
        service.syncDataDelay(1000);
        assertEquals(0, syncs.get());
        for (int i = 0; i < 50 && syncs.get() == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1500);
        assertEquals(1, syncs.get());
    }
}
