/*
 * Builds an ESN for the current PC from its CPU ProcessorId and mainboard serial, and checks
 * whether a stored ESN string belongs to this machine. collectEsn runs the CPU collector and then
 * the mainboard collector. It reads each result from that collector's static map right after the
 * matching collection call, so the call must come before the read. matchEsn hashes the collected
 * values through EsnObj and accepts the stored ESN if it contains either the CPU-plus-mainboard
 * hash or the CPU-only hash.
 */
package com.prirarix.pctool.login.esn;

import java.io.IOException;

import javax.xml.bind.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EsnManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(EsnManager.class);
    private static EsnManager instance = null;

    public static EsnManager getInstance() {
        synchronized (EsnManager.class) {
            if (null == instance) {
                instance = new EsnManager();
            }
        }
        return instance;
    }

    /**
     * 采集当前PC的ESN值
     * @return EsnObj
     * @throws IOException
     * @throws ValidationException 
     */
    public EsnObj collectEsn()
        throws IOException, ValidationException {
        EsnObj esn = new EsnObj();
        // 收集CPU-Id
        if (0 >= CpuInfoCollector.getInstance().collectCpuProccerId()) {
            LOGGER.error("collect cpu info failed!");
            return null;
        }
        // Reads the CPU ID the collection pass stored in CpuInfoCollector's map.
        esn.setCpuProcessorId(CpuInfoCollector.getCpuInfoMap().get("ProcessorId"));

        // 采集主板ID
        int ret = MainBoardInfoCollector.getInstance().collectMainBoardId();
        // A zero header count is read as a cloud terminal with an empty mainboard id. A negative
        // count is failure, and a positive one is a physical PC.
        if (0 == ret) {
            // 是云终端
            esn.setCloudDesk(true);
            esn.setMainboardId("");
        } else if (0 > ret) {
            LOGGER.error("collect mainboard info failed!");
            return null;
        } else {
            // 是物理机
            esn.setCloudDesk(false);
            esn.setMainboardId(MainBoardInfoCollector.getMainBoardMap().get("SerialNumber"));
        }

        return esn;
    }

    public boolean matchEsn(String esn)
        throws IOException, ValidationException  {
        if (StringUtils.isBlank(esn)) {
            return false;
        }
        
        EsnObj currentEsnObj = collectEsn();
        if (null == currentEsnObj) {
            return false;
        }

        // toString(esn) yields an empty string unless the stored ESN is exactly 65 characters
        // long, which makes the match fail below.
        String currentEsn = currentEsnObj.toString(esn);
        String onlyCpuIdesn = currentEsnObj.cpuIdtoString();
        if (StringUtils.isBlank(currentEsn)) {
            return false;
        }

        // For a cloud terminal the mainboard id is empty, so both hashes are equal and the second
        // test adds nothing.
        return esn.contains(currentEsn) || esn.contains(onlyCpuIdesn) ? true : false;
    }
}
