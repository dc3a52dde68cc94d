/*
 * Builds an EsnObj from the CPU and mainboard collectors and checks a given ESN string against the
 * current machine. matchEsn calls collectEsn on every check, so each check reruns both wmic
 * commands.
 */
package com.prirarix.pctool.license.esn;

import java.io.IOException;

import javax.xml.bind.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 这个类获取当前机器物理信息
 */
public final class EsnManager {
	
	private static Logger LOGGER = LoggerFactory.getLogger(EsnManager.class);
	
	private static EsnManager instance = null;
	
	/**
	 * 单例
	 * @return esn manager
	 */
	public static EsnManager getInstance() {
		synchronized(EsnManager.class){
			if (null == instance) {
				instance = new EsnManager();
			}
			
			return instance;
		}
	}
	
	public EsnObj collectEsn() throws IOException, ValidationException {
		
		EsnObj esn = new EsnObj();
		
		//获取CPUId
		int ret = CpuInfoCollector.getInstance().collectCpuProccerId();
		// A count of zero or less means no ProcessorId header was seen, and the whole ESN is
		// dropped as null.
		if (ret <= 0) {
            LOGGER.error("collect cpu info failed!");
            return null;
		}
		String _cpuid = CpuInfoCollector.getCpuInfoMap().get("ProcessorId");
	    esn.setCpuProcessorId(_cpuid);
		
	    //获取主板序列号
		ret = MainBoardInfoCollector.getInstance().collectMainBoardId();
		// A count of zero, meaning no SerialNumber header, is taken as a cloud desktop with an
		// empty board id, so its ESN hashes the CPU id alone.
		if (ret == 0){//为云桌面
            esn.setCloudDesk(true);
            esn.setMainboardId("");
		}else if (ret < 0) {
            LOGGER.error("collect mainboard info failed!");
            return null;
        }else{
            esn.setCloudDesk(false);
            String _mainboardid =MainBoardInfoCollector.getMainBoardMap().get("SerialNumber");
            esn.setMainboardId(_mainboardid);
        } 
	    
	    return esn;
	}

	public boolean matchEsn(String esn) throws IOException, ValidationException {
	    if(StringUtils.isBlank(esn))
	    {
	    	return false;
	    }
	    EsnObj currentEsnObj = collectEsn();
	    if(currentEsnObj == null)
	    {
	    	return false;
	    }
	    // Gives the CPU+board hash only for a 65-character input, else an empty string, which ends
	    // the check as false.
	    String currentEsn = currentEsnObj.toString(esn);
	    String onlyCpuIdesn = currentEsnObj.cpuIdtoString();

	    if(StringUtils.isBlank(currentEsn))
        {
	    	return false;
        }
        
        // Accepts a string containing either the CPU+board hash or the CPU-only hash.
        if(esn.contains(currentEsn) || esn.contains(onlyCpuIdesn))
        {
        	return true;
        }
        
        return false;

	}
}
