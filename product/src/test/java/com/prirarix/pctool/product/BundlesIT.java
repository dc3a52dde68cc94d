package com.prirarix.pctool.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class BundlesIT {

    /** Every bundle of the installation resolves and the product's bundles are started. */
    @Test
    void everyBundleResolvesAndStarts() throws Exception {
        List<String> notActive = Arrays.stream(EquinoxHost.start().getBundles())
                .filter(b -> b.getSymbolicName().startsWith("com.prirarix.pctool") ? b.getState() != Bundle.ACTIVE
                        : b.getState() == Bundle.INSTALLED)
                .map(b -> b.getSymbolicName() + "=" + b.getState()).collect(Collectors.toList());
        assertEquals(List.of(), notActive);
    }
}
