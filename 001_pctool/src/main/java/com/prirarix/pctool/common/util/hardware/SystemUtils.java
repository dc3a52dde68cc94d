package com.prirarix.pctool.common.util.hardware;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.net.NetUtil;

import com.prirarix.pctool.common.dto.StatEnvDataDto;
import com.prirarix.pctool.common.entity.CpuInfo;
import com.prirarix.pctool.framework.util.properties.PreferenceUtils;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本机系统信息：内存、CPU、操作系统、网络地址及机器标识
 */
public final class SystemUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemUtils.class);

    /**
     * 获取机器标识失败时返回文本的前缀
     */
    public static final String MACHINE_UUID_ERROR_PREFIX = "machineUUID";

    /**
     * 保存机器标识和硬件信息的偏好分组（JavaFX 版页面使用）
     */
    private static final String MACHINE_GROUP = "system.machine";

    private SystemUtils() {
    }

    /**
     * 采集运行环境信息
     */
    public static StatEnvDataDto getSystemInfo() {
        StatEnvDataDto info = new StatEnvDataDto();

        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long total = os.getTotalMemorySize();
        long free = os.getFreeMemorySize();
        info.setTotalMemory(FileUtil.readableFileSize(total));
        info.setFreeMemory(FileUtil.readableFileSize(free));
        info.setUsedMemory(FileUtil.readableFileSize(total - free));
        info.setMemoryPer(percent(total - free, total));

        Runtime runtime = Runtime.getRuntime();
        long jvmTotal = runtime.totalMemory();
        long jvmFree = runtime.freeMemory();
        info.setJvmTotalMemory(FileUtil.readableFileSize(jvmTotal));
        info.setJvmFreeMemory(FileUtil.readableFileSize(jvmFree));
        info.setJvmMaxMemory(FileUtil.readableFileSize(runtime.maxMemory()));
        info.setJvmMemoryPer(percent(jvmTotal - jvmFree, jvmTotal));

        info.setOsName(System.getProperty("os.name"));
        info.setOsBits(System.getProperty("sun.arch.data.model", "") + "bit");
        info.setTotalThread(ManagementFactory.getThreadMXBean().getThreadCount());
        info.setCpuRatio(String.format("%.2f%%", Math.max(0d, os.getCpuLoad()) * 100));
        info.setCpuCoreNum(runtime.availableProcessors());

        CpuInfo cpuInfo = PerformanceUtils.getCpuInfo();
        String cpuModel = cpuInfo != null ? cpuInfo.getCpuName()
                : Objects.toString(System.getenv("PROCESSOR_IDENTIFIER"), System.getProperty("os.arch"));
        info.setCpuModel(cpuModel);
        info.setCpuScore(cpuInfo != null ? cpuInfo.getScore() : null);
        info.setCpuFrequency(Objects.toString(cpuInfo != null ? cpuInfo.getCpuRate() : null, ""));
        info.setCpuSer(HardwareUtils.getCpuSerialNumber());

        info.setPcIp(getMachineIp());
        info.setPcMac(ethernet());
        info.setPcName(NetUtil.getLocalHostName());
        info.setLoginName(System.getProperty("user.name"));
        return info;
    }

    private static String percent(long part, long total) {
        return total <= 0 ? "0.00%" : String.format("%.2f%%", part * 100.0 / total);
    }

    /**
     * 机器标识：由硬件序列号（CPU、主板或C盘，取第一个能读到的）生成的 UUID
     *
     * @return UUID 文本；读取失败时返回以 "machineUUID" 开头的错误说明
     */
    public static String getMachineUuid() {
        try {
            return HardwareUtils.getHardware().getHardwareId().toString();
        } catch (Exception e) {
            LOGGER.debug("Failed to get the machine uuid", e);
            return MACHINE_UUID_ERROR_PREFIX + " unavailable: " + e.getMessage();
        }
    }

    /**
     * 取机器标识并保存，供 getMachineUUid 读取；出错说明（以 "machineUUID" 开头）不保存
     */
    public static String getAndSaveMachineUuid() {
        String machineUuid = getMachineUuid();
        if (!machineUuid.startsWith(MACHINE_UUID_ERROR_PREFIX)) {
            PreferenceUtils.put(MACHINE_GROUP, "machineUuid", machineUuid);
        }
        return machineUuid;
    }

    /**
     * 已保存的机器标识；getAndSaveMachineUuid 保存之前为空
     */
    public static String getMachineUUid() {
        return PreferenceUtils.get(MACHINE_GROUP, "machineUuid", "");
    }

    /**
     * 已保存的本机硬件信息（getComposite4Id 的文本）；refresh 为 true 或尚未保存时，按当前硬件重新取得并保存
     */
    public static String getAndSaveMacPhysicInfo(boolean refresh) {
        String physicInfo = PreferenceUtils.get(MACHINE_GROUP, "physicInfo", "");
        if (refresh || physicInfo.isEmpty()) {
            physicInfo = String.valueOf(getComposite4Id());
            PreferenceUtils.put(MACHINE_GROUP, "physicInfo", physicInfo);
        }
        return physicInfo;
    }

    /**
     * 由四项硬件标识（CPU序列号、主板序列号、C盘卷序列号、MAC地址）组合生成的 UUID，读不到的项不参与组合
     *
     * @return UUID；四项都读不到时为 null
     */
    public static UUID getComposite4Id() {
        String composite = Stream.of(HardwareUtils.getCpuSerialNumber(), HardwareUtils.getMotherboardSerialNumber(),
                        HardwareUtils.getDiskSerialNumber("c"), HardwareUtils.getMac())
                .map(it -> it == null ? "" : it)
                .collect(Collectors.joining("|"));
        if (composite.replace("|", "").isEmpty()) {
            return null;
        }
        return UUID.nameUUIDFromBytes(composite.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 本机IPv4地址（非回环地址）
     */
    public static String getMachineIp() {
        return NetUtil.getLocalhostStr();
    }

    /**
     * 本机网卡MAC地址
     *
     * @return MAC地址，读不到时为 null
     */
    public static String ethernet() {
        return HardwareUtils.getMac();
    }
}
