/*
 * Reads hardware identifiers on Windows by writing a small VBScript to a temp file, running it
 * with cscript and collecting what it prints. getHardware builds a machine ID from the first
 * identifier it can get: the CPU ProcessorId, then the baseboard serial, then the volume serial of
 * drive c. It hashes the source label plus the value into a name-based UUID. It caches the
 * resulting bean in a static field, guarded by the class lock, so later calls return the same
 * object. The MAC lookup goes through Netty and takes no part in the ID.
 */
package com.prirarix.pctool.common.util.hardware;

import io.netty.util.internal.MacAddressUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareUtils {

    private HardwareUtils() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(HardwareUtils.class);

    private static final String NONE_STR = "None";

    /**
     * Filled only by a successful getHardware call; a call that throws leaves it null, so the next
     * call probes the hardware again.
     */
    private static HardwareBean hardwareBean;

    /**
     * 获取主板序列号
     *
     * @return 主板序列号或null
     */
    public static String getMotherboardSerialNumber() {
        // The WMI query walks Win32_BaseBoard but leaves the loop after the first echo, so only
        // the first board's SerialNumber is printed.
        String vbs =
                "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
                        + "Set colItems = objWMIService.ExecQuery _ \n"
                        + "   (\"Select * from Win32_BaseBoard\") \n"
                        + "For Each objItem in colItems \n"
                        + "    Wscript.Echo objItem.SerialNumber \n" + "    exit for  ' do the first cpu only! \n"
                        + "Next \n";
        return executeVbscript(vbs);
    }

    /**
     * 获取CPU序列号
     *
     * @return CPU序列号或null
     */
    public static String getCpuSerialNumber() {
        // Like the baseboard query, exit for stops after the first Win32_Processor, so on
        // multi-socket machines only the first processor's ProcessorId is returned.
        String vbs =
                "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\n"
                        + "Set colItems = objWMIService.ExecQuery _ \n" + "   (\"Select * from Win32_Processor\") \n"
                        + "For Each objItem in colItems \n" + "    Wscript.Echo objItem.ProcessorId \n"
                        + "    exit for  ' do the first cpu only! \n" + "Next \n";
        return executeVbscript(vbs);
    }

    /**
     * 获取磁盘卷SN号
     *
     * @param drive 盘符 例如 c
     * @return 磁盘卷SN号或null
     */
    public static String getDiskSerialNumber(String drive) {
        // The drive string is placed as-is inside the Drives.item lookup, so a value such as "c"
        // selects that volume's serial number.
        String vbs =
                "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\n" + "Set colDrives = objFSO.Drives\n"
                        + "Set objDrive = colDrives.item(\"" + drive + "\")\n"
                        + "Wscript.Echo objDrive.SerialNumber";
        return executeVbscript(vbs);
    }

    /**
     * 获取Mac地址
     *
     * @return MAC地址或空
     */
    public static String getMac() {
        byte[] macBytes = MacAddressUtil.bestAvailableMac();
        // bestAvailableMac can return null when no usable interface is found; that null is passed
        // straight to the caller.
        if (macBytes == null) {
            return null;
        } else {
            return MacAddressUtil.formatAddress(macBytes);
        }
    }

    /**
     * vbs执行器
     *
     * @param vbs 脚本内容
     * @return 执行结果或null
     */
    private static String executeVbscript(String vbs) {
        StringBuilder result = new StringBuilder();
        try {
            // The .vbs suffix lets cscript pick the VBScript engine; deleteOnExit still removes
            // the file if an exception skips the explicit delete below.
            File file = File.createTempFile("temp_vbs", ".vbs");
            file.deleteOnExit();
            try (FileWriter fw = new FileWriter(file)) {
                fw.write(vbs);
            }
            // //NoLogo suppresses the cscript banner so standard output holds only the echoed
            // value, and the array form passes the temp path without shell parsing.
            Process p = Runtime.getRuntime().exec(new String[] {"cscript", "//NoLogo", file.getPath()});
            try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = input.readLine()) != null) {
                    // Lines are appended with no separator, so multi-line output becomes a single
                    // string.
                    result.append(line);
                }
            }
            // Runs only after the output stream has been read to its end.
            Files.deleteIfExists(file.toPath());
        } catch (Exception exp) {
            LOGGER.error("Failed to execute vbs: {}", vbs, exp);
            return null;
        }
        // Empty output or "None" means the value is not available
        if (result.toString().trim().isEmpty() || NONE_STR.contentEquals(result)) {
            return null;
        }
        // Surrounding whitespace is dropped, e.g. "  ABC123 " becomes "ABC123".
        return result.toString().trim();
    }

    /**
     * 获取计算机硬件Id
     *
     * @return 硬件Id
     * @throws IllegalStateException 异常
     */
    public static synchronized HardwareBean getHardware() throws IllegalStateException {
        // Because the method is synchronized and returns the cached bean, concurrent first callers
        // probe the hardware only once.
        if (hardwareBean != null) {
            return hardwareBean;
        }

        String hardwareIdTemp = getCpuSerialNumber();
        String hardwareIdSource;
        if (hardwareIdTemp != null) {
            hardwareIdSource = "cpu";
        } else {
            hardwareIdTemp = getMotherboardSerialNumber();
            if (hardwareIdTemp != null) {
                hardwareIdSource = "motherboard";
            } else {
                hardwareIdTemp = getDiskSerialNumber("c");
                if (hardwareIdTemp != null) {
                    hardwareIdSource = "disk";
                } else {
                    // Reached only when all three lookups return null; nothing is cached.
                    throw new IllegalStateException("Failed to obtain hardware ID");
                }
            }
        }
        LOGGER.info("hardwareIdSource:{}", hardwareIdSource);
        LOGGER.info("hardwareIdTemp:{}", hardwareIdTemp);
        // nameUUIDFromBytes gives an MD5-based type 3 UUID, so the same input always yields the
        // same ID. Prefixing the source keeps equal raw values from different sources apart, e.g.
        // "cpu"+"XYZ" and "disk"+"XYZ" hash to different UUIDs.
        UUID hardwareId =
                UUID.nameUUIDFromBytes((hardwareIdSource + hardwareIdTemp).getBytes(StandardCharsets.UTF_8));
        // The os field is always set to "win32" here.
        hardwareBean = new HardwareBean(hardwareId, hardwareIdSource, "win32");
        return hardwareBean;
    }

    /**
     * Lombok generates the accessors, equals, hashCode and toString; the no-arg constructor is
     * private and the all-args one is public.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static class HardwareBean {
        private UUID hardwareId;
        private String hardwareIdSource;
        private String os;
    }
}
