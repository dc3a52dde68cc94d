package com.prirarix.pctool.common.ui.component.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class Ipv4ComparatorTest {

    @Test
    void addressesSortByValueAndOthersLast() {
        List<String> ips = new ArrayList<>(Arrays.asList("switch-a", "192.168.1.1", "10.0.0.10", null, "10.0.0.9",
                "256.1.1.1", "9.255.255.255"));
        ips.sort(new Ipv4Comparator());
        assertEquals(Arrays.asList("9.255.255.255", "10.0.0.9", "10.0.0.10", "192.168.1.1", "256.1.1.1", "null",
                "switch-a"), ips.stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()));
    }
}
