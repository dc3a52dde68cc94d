package com.prirarix.pctool.product;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The Toolbox's tools: 025 registers its own handles, and 027/028/029 join them from their own start-up code. */
class ToolboxIT {

    @Test
    void toolsOfThePlugInsJoinTheToolbox() throws Exception {
        StartIT.cefStart();
        List<?> handles = (List<?>) EquinoxHost.type("com.prirarix.pctool.plugins.toolkit", "com.prirarix.pctool.plugins.toolkit.service.ToolkitService").getField("HANDLES").get(null);
        List<String> types = handles.stream().map(h -> h.getClass().getName()).collect(Collectors.toList());
        for (String handler : new String[] {
                "com.prirarix.pctool.plugins.toolkit.config_gen.controller.jshandler.ConfigGenTaskJsHandler",
                "com.prirarix.pctool.plugins.toolkit.ipv4.controller.jshandler.Ipv4JsHandler",
                "com.prirarix.pctool.plugins.toolkit.ipv6.controller.jshandler.Ipv6JsHandler"}) {
            assertTrue(types.contains(handler), handler + " in " + types);
        }
        assertTrue(types.size() > 20, types.toString());
    }
}
