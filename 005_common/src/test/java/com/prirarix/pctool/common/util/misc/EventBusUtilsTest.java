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
    void aKeyHoldsOneHandlerTheLastRegistered() {
        // 004's device manager registers its connection-test handler again under the same key on every list load
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        EventBusUtils.register("test.messageEventHandler", first);
        EventBusUtils.register("test.messageEventHandler", second);
        EventBusUtils.getEventBus().post("end");
        EventBusUtils.unregister("test.messageEventHandler", second);
        // a page's clean-up may unregister twice
        EventBusUtils.unregister("test.messageEventHandler", second);
        EventBusUtils.getEventBus().post("later");

        assertEquals(List.of(), first.events);
        assertEquals(List.of("end"), second.events);
    }
}
