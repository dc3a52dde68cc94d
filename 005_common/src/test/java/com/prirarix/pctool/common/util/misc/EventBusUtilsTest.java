package com.prirarix.pctool.common.util.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventBusUtilsTest {

    static class Recorder {
        final List<String> events = new ArrayList<>();

        @Subscribe
        public void on(String event) {
            events.add(event);
        }
    }

    @Test
    void handlersUnderOneKeyAllReceiveUntilUnregistered() {
        // 036's task packages register one handler each under the same key
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        EventBusUtils.register("test.taskPackageEvent.handler", first);
        EventBusUtils.register("test.taskPackageEvent.handler", second);
        EventBusUtils.getEventBus().post("end");
        EventBusUtils.unregister("test.taskPackageEvent.handler", first);
        EventBusUtils.getEventBus().post("later");
        EventBusUtils.unregister("test.taskPackageEvent.handler", second);
        // a page's clean-up may unregister twice
        EventBusUtils.unregister("test.taskPackageEvent.handler", second);

        assertEquals(List.of("end"), first.events);
        assertEquals(List.of("end", "later"), second.events);
    }
}
