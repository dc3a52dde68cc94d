/*
 * Matches the local CPU model, read through Sigar, against a CPU list unmarshalled from the
 * classpath resource /cpuList/cpu-list.xml. The best entry is the one sharing the longest common
 * substring with the model, found by getMaxSubString. cpuRank logs that entry with its list index.
 * getCpuInfo returns it, replacing its name with the Sigar model when the match is short.
 * getModelType reads a single preference value.
 */
package com.prirarix.pctool.common.util.hardware;

import com.prirarix.pctool.common.entity.CpuInfo;
import com.prirarix.pctool.common.entity.CpuList;
import com.prirarix.pctool.framework.util.properties.PreferenceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.hyperic.sigar.Sigar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerformanceUtils.class);

    private PerformanceUtils() {
    }

    public static List<CpuInfo> getCpuList() throws JAXBException {
        // An IOException gives an empty list, while a JAXBException goes to the caller.
        try (InputStream inputStream = PerformanceUtils.class.getResourceAsStream("/cpuList/cpu-list.xml")) {
            return CpuList.fromXmlFile(inputStream).getCupInfoList();
        } catch (IOException e) {
            LOGGER.error("CPU LIST", e);
            return Collections.emptyList();
        }
    }

    public static void cpuRank() {
        try {
            Sigar sigar = new Sigar();
            // Only the first CPU entry's model is used; if Sigar reports none, the array access
            // throws and the catch below handles it.
            String model = sigar.getCpuInfoList()[0].getModel();

            List<CpuInfo> cupInfoList = getCpuList();

            CpuInfo cpuInformation = null;
            int rank = 0;
            int i = 0;
            String maxSubString = "";
            for (CpuInfo cpuInfo : cupInfoList) {
                String commonSubString = getMaxSubString(cpuInfo.getCpuName(), model);
                // Strict greater-than keeps the earlier entry on ties, and an entry that shares no
                // character is never chosen.
                if (commonSubString.length() > maxSubString.length()) {
                    maxSubString = commonSubString;
                    cpuInformation = cpuInfo;
                    // The rank is the zero-based position in file order, logged against the list
                    // size.
                    rank = i;
                }
                i++;
            }
            if (cpuInformation == null) {
                return;
            }
            LOGGER.info("matching model: {}, score: {}, rank: {}/{}", cpuInformation.getCpuName(),
                    cpuInformation.getScore(), rank, cupInfoList.size());

        } catch (Exception e) {
            // 不用捕获的异常
        }
    }

    public static CpuInfo getCpuInfo() {
        CpuInfo cpuInformation = null;
        try {
            Sigar sigar = new Sigar();
            String model = sigar.getCpuInfoList()[0].getModel();

            List<CpuInfo>cupInfoList = getCpuList();

            String maxSubString = "";
            for (CpuInfo cpuInfo : cupInfoList) {
                String commonSubString = getMaxSubString(cpuInfo.getCpuName(), model);
                if (commonSubString.length() > maxSubString.length()) {
                    maxSubString = commonSubString;
                    cpuInformation = cpuInfo;
                }
            }

            // A longest shared substring of 5 characters or fewer counts as a weak match, so the
            // entry's name is replaced by the actual model while its score is kept.
            if (maxSubString.length() <=5 && cpuInformation != null) {
                cpuInformation.setCpuName(model);
            }

        } catch (Exception e) {
            LOGGER.error("Models that failed to obtain CPU information", e);
        }

        // null when Sigar or loading fails, the list is empty, or no entry shares a character with
        // the model.
        return cpuInformation;
    }

    // Longest common substring of the two strings, or "" if none
    public static String getMaxSubString(String s1, String s2) {
        // Tries substrings of the shorter string from longest to shortest, sliding each window
        // from left to right, so the first hit is the longest and leftmost. Example: "Core i7"
        // against "i7-9700" fails at lengths 7 down to 3, then at length 2 checks
        // "Co","or","re","e "," i" before "i7" matches.
        String max = "";
        String min = "";
        max = (s1.length() > s2.length()) ? s1 : s2;
        min = max.equals(s1) ? s2 : s1;
        for (int x = 0; x < min.length(); x++) {
            // x is how many characters shorter than min the window is; z is the exclusive end, and
            // the loop stops once the window's end has passed min.length().
            for (int y = 0, z = min.length() - x; z != min.length() + 1; y++, z++) {
                String temp = min.substring(y, z);
                if (max.contains(temp)) {
                    return temp;
                }
            }
        }

        return "";
    }

    public static String getModelType() {
        // Reads the key pctool.modelType from the system.preference store through PreferenceUtils.
        return PreferenceUtils.get("system.preference", "pctool.modelType");
    }

}
