package com.prirarix.pctool.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BundlesIT {

    /** Every bundle of the installation resolves and the product's bundles are started. */
    @Test
    void everyBundleResolvesAndStarts() throws Exception {
        List<String> notActive = new ArrayList<>();
        for (Object b : EquinoxHost.bundles()) {
            String name = (String) EquinoxHost.call(b, "getSymbolicName");
            int state = (Integer) EquinoxHost.call(b, "getState");
            if (name.startsWith("com.prirarix.pctool") ? state != EquinoxHost.ACTIVE : state == EquinoxHost.INSTALLED) {
                notActive.add(name + "=" + state);
            }
        }
        assertEquals(List.of(), notActive);
    }
}
