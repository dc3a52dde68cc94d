/*
 * Reads the mainboard serial number by running wmic through cmd.exe and parsing the output. The
 * result is stored under SerialNumber in a static map shared by all callers. collectMainBoardId
 * starts the process, passes it to the parser and destroys it in a finally block, and the parser's
 * count of header lines is the return value. The map is written even when reading fails, so after
 * a failure it holds the value found before the error, or an empty string.
 */
package com.prirarix.pctool.login.esn;

import com.prirarix.pctool.login.util.SafetyInputUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.ValidationException;

import org.apache.commons.lang.StringUtils;

public final class MainBoardInfoCollector {

	/**
	 * 主板ID关键字.
	 */
	private static final String SN = "SerialNumber";
	
	private static MainBoardInfoCollector instance = null;
	
	/**
	 * 主板信息Map
	 */
	private static Map<String, String> mainBoardMap = new ConcurrentHashMap<String, String>();
	
	/**
	 * 设置锁对象.
	 */
	private static Object lock = new Object();
	
	/**
	 * Lazily creates the single instance under the lock, so concurrent first calls share it.
	 */
	public static MainBoardInfoCollector getInstance() {
		synchronized(lock) {
			if (null == instance) {
				instance = new MainBoardInfoCollector();
			}
		}
		
		return instance;
	}
	
	 /**
     * 主板ID原始ID
     * @return int
     * @throws IOException
     * @throws ValidationException 
     */
    public int collectMainBoardId() throws IOException, ValidationException {
        int flag = 0;
        Process pro = null;
        try {
            String[] cmdStr = new String[]{"cmd.exe", "/k", "wmic", "BaseBoard", "get", "SerialNumber"};
            
            ProcessBuilder pb = new ProcessBuilder(cmdStr);
            pb.redirectErrorStream(true);
            pro = pb.start();
            //关闭该进程的输出流，
            pro.getOutputStream().close();
            flag = analysisCmdOutPutInfo(pro);
        } finally {
        	if (null != pro) {
        		pro.destroy();
        	}
        }
        
        return flag;
    }

    private int analysisCmdOutPutInfo(Process pro) throws IOException, ValidationException  {
        int cnt = 0;
        String value = "";
        
        // Lines are read through SafetyInputUtil's safeReadLine rather than readLine directly, and
        // any ValidationException it raises passes up to the caller.
        SafetyInputUtil safetyInputHandler = SafetyInputUtil.inputHandler();
        
        try (InputStream is = pro.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "GBK");
                BufferedReader in = new BufferedReader(isr);) {
            String line = "";
            int processIndex = -1; // 定位有关键字SerialNumber所在的行
            int breakPoint = 2;
            int emptyNum = 0;
			while (null != (line = safetyInputHandler.safeReadLine(in))) {

				// 如果遇到空行，则emptyNum加1
				if (StringUtils.isBlank(line)) {
					// emptyNum is never reset, so the second blank line overall ends the loop.
					emptyNum++;
					if (breakPoint <= emptyNum) {
						break; // 连续两行空则退出（跳过头尾空行）
					}

					continue;
				}

				if (line.contains(SN)) {
					cnt++;
					processIndex = cnt;
					// Skipping the header line keeps it from being taken as the value.
					continue;
				}

				// emptyNum is never negative, so this admits the first non-blank line after the
				// header. Its text up to the first space is stored and reading stops. For the
				// lines SerialNumber, blank, XYZ plus spaces: cnt becomes 1 and XYZ is stored.
				if (-1 != processIndex && 0 <= emptyNum) {
					int emptyStrIndex = line.indexOf(" ");
					value = line.substring(0, emptyStrIndex);
					break;
				}
			}
        } finally {
        	// Runs even if reading throws, so the map is always updated, with an empty string when
        	// no serial line was reached.
        	mainBoardMap.put(SN, value);
        }
        
        // Zero when wmic printed no SerialNumber header, which EsnManager reads as a cloud
        // terminal.
        return cnt;
    }
    
    
	/**
	 * Replaces the shared map for all later collections and reads.
	 */
	public static void setMainBoardMap(Map<String, String> mainBoardMap) {
		MainBoardInfoCollector.mainBoardMap = mainBoardMap;
	}

	public static Map<String, String> getMainBoardMap() {
		return mainBoardMap;
	}   
}
