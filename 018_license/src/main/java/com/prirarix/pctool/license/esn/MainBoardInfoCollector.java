/*
 * Runs wmic BaseBoard get SerialNumber through cmd.exe, parses the GBK output and stores the board
 * serial in a static map under SerialNumber. collectMainBoardId starts the process, closes its
 * input and parses its output. It destroys the process in a finally block, so the process ends
 * even when parsing throws. The return value counts SerialNumber headers seen, and EsnManager
 * reads 0 as a cloud desktop.
 */
package com.prirarix.pctool.license.esn;

import com.prirarix.pctool.license.util.SafetyInputUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取主板信息收集类
 */
public final class MainBoardInfoCollector {

    private static Logger LOGGER = LoggerFactory.getLogger(MainBoardInfoCollector.class);

    private static MainBoardInfoCollector instance = null;

    private static Map<String, String> mainBoardMap = new HashMap<String, String>();

    /**
     * Reading stops at the second blank line.
     */
    private int breakPoint = 2;

    private static Object lock = new Object();

    public static MainBoardInfoCollector getInstance() {
        synchronized(lock) {
            if (null == instance) {
                instance = new MainBoardInfoCollector();
            }

            return instance;
        }
    }

    /**
     * 收集主板序列号
     * @return 读取到的SerialNumber属性个数，0表示云桌面
     * @throws IOException
     */
    public int collectMainBoardId() throws IOException, ValidationException {
        int flag = 0;
        // 通过wmic BaseBoard get SerialNumber 获取主板序列号
        String[] cmdStr = { "cmd.exe","/k", "wmic", "BaseBoard", "get", "SerialNumber"} ;

        Process pro = null;
        try {
            ProcessBuilder pb=new ProcessBuilder(cmdStr);
            // Error output is merged into standard output so the parser sees both on one stream.
            pb= pb.redirectErrorStream(true);

            pro = pb.start();
            pro.getOutputStream().close();
            flag = analysisCmdOutPutInfo(pro);//收集信息   
        }
        finally {
            if(pro != null) {
                pro.destroy();
            }
        }
        return flag;
    }

    private int analysisCmdOutPutInfo(Process pro) throws UnsupportedEncodingException, ValidationException {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader in = null;
        // cnt为属性值计数
        int cnt = 0;
        String value = "";
        SafetyInputUtil safetyInputHandler = SafetyInputUtil.inputHandler();
        try {
            is = pro.getInputStream();
            isr = new InputStreamReader(is, "GBK");
            in = new BufferedReader(isr);

            // processIndex为属性index
            int processIndex = -1;
            String line = null;

            int emptyNum = 0;
            // Example: "SerialNumber  " then "XYZ789  " gives cnt 1 and value "XYZ789"; with no
            // header line, cnt stays 0 and an empty value is stored.
            while ((line = safetyInputHandler.safeReadLine(in)) != null) {
                if(StringUtils.isBlank(line)) {
                    emptyNum++;
                    if(breakPoint <= emptyNum) {
                        break;
                    }
                    continue;
                }
                // The header is counted and skipped with continue, so it is never taken as the
                // value.
                if (-1 != line.indexOf("SerialNumber")) {
                    cnt++;
                    processIndex = cnt;
                    continue;
                }
                // 读取属性所对应的值，与上面的属性index对应
                if (-1 != processIndex && emptyNum >= 0) {
                    // emptyNum is never negative, so the first non-blank line after the header is
                    // the value, with or without a blank line before it; text up to the first
                    // space is kept and reading stops.
                    int emptyStrIndex = line.indexOf(" ");
                    value = line.substring(0, emptyStrIndex);
                    break;

                }
            }
        }
        finally {
            // In finally, so the map is written on every exit, with an empty string when no value
            // line was found.
            mainBoardMap.put("SerialNumber", value);
            try {
                in.close();
                isr.close();
                is.close();
            }
            catch (IOException e) {
                LOGGER.error("", e);
            }
        }

        return cnt;
    }

    public static Map<String, String> getMainBoardMap() {
        return mainBoardMap;
    }

    /**
     * @param mainBoardMap need to set
     */
    public static void setMainBoardMap(Map<String, String> mainBoardMap) {
        MainBoardInfoCollector.mainBoardMap = mainBoardMap;
    }

}
