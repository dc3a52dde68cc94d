package com.prirarix.pctool.home.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.common.entity.CpuInfo;
import com.prirarix.pctool.home.entity.CpuList;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The CPU rank hint's data: the bundled /cpu-list.xml as cpuRank reads it, and the name match it ranks by.
 */
class PerformanceUtilsTest {

    @Test
    void bundledListRanksFromBestScoreDown() throws Exception {
        List<CpuInfo> cpus = CpuList.fromXmlFile(PerformanceUtils.class.getResourceAsStream("/cpu-list.xml")).getCupInfoList();
        assertEquals("AMD Ryzen 9 7950X", cpus.get(0).getCpuName());
        // the rank is the list index ("beats (1 - rank / size) of the others"), so scores must fall
        for (int i = 1; i < cpus.size(); i++) {
            assertTrue(cpus.get(i - 1).getScore() >= cpus.get(i).getScore(), cpus.get(i).getCpuName());
        }
        // the hint is shown below 1000 points: the list holds such entries
        assertTrue(cpus.get(cpus.size() - 1).getScore() < 1000);
    }

    @Test
    void modelIsMatchedByTheLongestCommonRun() {
        String sigarModel = "Intel(R) Core(TM) i5-10400 CPU @ 2.90GHz";
        assertEquals(" i5-10400", PerformanceUtils.getMaxSubString("Intel Core i5-10400", sigarModel));
        // either argument may be the longer one
        assertEquals(" i5-10400", PerformanceUtils.getMaxSubString(sigarModel, "Intel Core i5-10400"));
        assertEquals("Intel", PerformanceUtils.getMaxSubString("Intel Core i3-2120", sigarModel));
        assertEquals("", PerformanceUtils.getMaxSubString("xyz", "ABC"));
    }
}
