package com.prirarix.pctool.framework.handle.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.prirarix.pctool.common.service.StatisticsService;
import com.prirarix.pctool.framework.annotation.CefField;
import com.prirarix.pctool.framework.annotation.CefMethod;
import com.prirarix.pctool.framework.annotation.CefParam;
import com.prirarix.pctool.framework.exception.BusinessException;
import com.prirarix.pctool.framework.exception.CefMethodNotFoundException;
import com.prirarix.pctool.framework.handle.CefFieldFinder;
import com.prirarix.pctool.framework.handle.CefJavaMethod;
import com.prirarix.pctool.framework.i18n.FrameworkNLSMessage;
import com.prirarix.pctool.framework.jshandler.StatisticsJsHandler;
import com.prirarix.pctool.framework.util.ui.JfxCefUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A page calls "FQCN#method" with JSON parameters; the bridge finds the registered handler through the
 * window's field finder (as MainApp registers the jsHandlerItems) and answers with JSON.
 */
class CefJavaMethodImplTest {

    static final List<String> PV_CALLS = new ArrayList<>();

    static final BusinessException FAILURE = new BusinessException("device offline");

    public static class Bean {
        public String name;
        public int count;
    }

    public static class TestHandler {
        @CefMethod
        public Bean echo(@CefParam("name") String name, @CefParam("count") int count) {
            Bean bean = new Bean();
            bean.name = name;
            bean.count = count;
            return bean;
        }

        @CefMethod
        public String whole(@CefParam("bean") Bean bean) {
            return bean.name + "/" + bean.count;
        }

        @CefMethod
        public void fail() {
            throw FAILURE;
        }
    }

    public static class Inner {
        @CefMethod
        public String where() {
            return "inner";
        }
    }

    public static class Outer {
        @CefField
        Inner inner = new Inner();

        @CefMethod
        public String where() {
            return "outer";
        }
    }

    static CefJavaMethod bridge;

    @BeforeAll
    static void registerHandlers() throws Exception {
        FrameworkNLSMessage.initializeMessages(FrameworkNLSMessage.class);
        StatisticsJsHandler statistics = new StatisticsJsHandler();
        Field field = StatisticsJsHandler.class.getDeclaredField("statisticsService");
        field.setAccessible(true);
        field.set(statistics, new StatisticsService() {
            @Override
            public void pv(String id, String auditLog) {
                PV_CALLS.add(id + "|" + auditLog);
            }
        });
        Map<String, Object> handlers = Map.of(
                StatisticsJsHandler.class.getName(), statistics,
                TestHandler.class.getName(), new TestHandler(),
                "outer", new Outer());
        CefFieldFinder finder = handlers::get;
        JfxCefUtils.initialize(null, finder);
        bridge = CefJavaMethod.bindObject(finder);
    }

    private static String call(String method, String params) {
        return bridge.call(1L, new CefJavaMethod.Function(method, params));
    }

    @Test
    void pageCallReachesTheRegisteredStatisticsHandler() {
        PV_CALLS.clear();
        call(StatisticsJsHandler.class.getName() + "#pv", "{\"statId\":\"pctool/home\",\"statName\":\"open home\"}");
        // a blank statId is dropped by the handler
        call(StatisticsJsHandler.class.getName() + "#pv", "{\"statName\":\"no id\"}");
        assertEquals(List.of("pctool/home|open home"), PV_CALLS);
    }

    @Test
    void resultIsJsonAndMissingParametersTakeTheirDefault() {
        assertEquals("{\"name\":\"sw1\",\"count\":3}", call(TestHandler.class.getName() + "#echo", "{\"name\":\"sw1\",\"count\":3}"));
        assertEquals("{\"count\":0}", call(TestHandler.class.getName() + "#echo", "{}"));
        // the same route from Java (URL protocol, second instance) goes through the default finder
        assertEquals("{\"name\":\"a\",\"count\":1}",
                JfxCefUtils.invokeQuery(TestHandler.class.getName() + "#echo", "{\"name\":\"a\",\"count\":1}"));
    }

    @Test
    void singleParameterWithoutItsKeyTakesTheWholeObject() {
        assertEquals("r1/7", call(TestHandler.class.getName() + "#whole", "{\"name\":\"r1\",\"count\":7}"));
    }

    @Test
    void businessExceptionReachesThePageUnwrapped() {
        assertSame(FAILURE, assertThrows(BusinessException.class, () -> call(TestHandler.class.getName() + "#fail", null)));
    }

    @Test
    void dottedPathCallsTheMethodOnTheLastSegment() {
        assertEquals("inner", call("outer.inner#where", "{}"));
    }

    @Test
    void unknownHandlerOrMethodIsReportedAsNotFound() {
        assertThrows(CefMethodNotFoundException.class, () -> call(TestHandler.class.getName() + "#nothing", "{}"));
        assertThrows(CefMethodNotFoundException.class, () -> call("com.example.Missing#pv", "{}"));
    }
}
