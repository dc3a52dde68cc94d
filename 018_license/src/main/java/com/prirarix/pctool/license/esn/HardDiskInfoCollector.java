/*
 * Runs wmic DiskDrive get PNPDeviceID through cmd.exe and stores the device id, with backslashes
 * removed, in a static map under the key PNPDeviceID. collectHardDiskInfo starts the command
 * through getProcess, which reads the process output to end of stream before returning. It then
 * closes the process input, parses the same process stream and destroys the process. The collector
 * is a lazily created singleton, while the map is static and shared by all callers.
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
 * 获取硬盘信息收集类
 */
public final class HardDiskInfoCollector{

    private static Logger LOGGER = LoggerFactory.getLogger(HardDiskInfoCollector.class);
    
    private static HardDiskInfoCollector instance = null;

    /**
     * Not cleared before a run, so an earlier PNPDeviceID stays when a run stores nothing.
     */
    private static Map<String, String> harddiskInfoMap = new HashMap<String, String>();
    
    /**
     * Blank-line count from which the stored id is set to empty; parsing still goes on afterwards.
     */
    private int breakPoint = 2;
    
    private static Object lock = new Object();
    
    public static HardDiskInfoCollector getInstance()
    {
        synchronized(lock)
        {
            if (null == instance)
            {
                instance = new HardDiskInfoCollector();
            }
            
            return instance;
        }
    }

    /**
     * 采集硬盘信息
     * @return 读取到的PNPDeviceID属性个数
     * @throws IOException 
     * @throws ValidationException 
     */
    public int collectHardDiskInfo() throws IOException, ValidationException
    {
        
        int flag = 0;
        // 通过 wmic DiskDrive get PNPDeviceID 获取硬盘序列号
        String[] cmdStr = { "cmd.exe","/k", "wmic", "DiskDrive", "get", "PNPDeviceID"} ;
        Process pro = getProcess(cmdStr);
        pro.getOutputStream().close();
        flag = analysisCmdOutPutInfo(pro);
        pro.destroy();
        return flag;
    }
    
    
    /**
     * 启动命令进程，并读完其输出
     * @param command 命令及参数
     * @return 已启动的进程
     * @throws IOException 
     */
    public static Process getProcess(String... command) throws IOException
    {
        ProcessBuilder pb=new ProcessBuilder(command);
        pb= pb.redirectErrorStream(true);
        
        Process proc = pb.start();

        InputStream is = proc.getInputStream();
        int c;
        // Reads one byte at a time until end of stream, discarding the data and logging a debug
        // line per byte; the call blocks until the child closes its output.
        while ((c = is.read()) != -1) {
            LOGGER.debug("reading file");         
        }
        
        LOGGER.debug("execCmd success");
        return proc;           
    }
    
    /**
     * 获取硬盘序列号
     * @param pro 命令进程
     * @throws ValidationException 
     * @throws UnsupportedEncodingException 
     */
    private int analysisCmdOutPutInfo(Process pro) throws ValidationException, UnsupportedEncodingException
    {

        // cnt为属性值计数
        int cnt = 0;

        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader in = null;
        try
        {

            is = pro.getInputStream();
            isr = new InputStreamReader (is,"GBK");
            in = new BufferedReader(isr);

            // index为属性index
            int serialIndex = -1;
            String line = null;
            int emptyNum = 0;
            
            SafetyInputUtil inputUtil = SafetyInputUtil.inputHandler();
            while ((line = inputUtil.safeReadLine(in)) != null)
            {
                if(StringUtils.isBlank(line))
                {
                    emptyNum++;
                    if(breakPoint <= emptyNum)
                    {
                        // From the second blank line on, each blank line stores an empty id, but
                        // unlike the CPU collector the loop keeps reading.
                        harddiskInfoMap.put("PNPDeviceID", "");
                    }
                    continue;
                }
                // The header is not skipped after counting, so if a blank line came before it, the
                // header line itself passes the next test and is stored as the value.
                if (-1 != line.indexOf("PNPDeviceID"))
                {
                    cnt++;
                    serialIndex = cnt;
                }
            
                // Only the first qualifying line is used: it is trimmed, stripped of backslashes
                // and stored, and cnt is returned at once, so later drives are ignored.
                if (-1 != serialIndex && emptyNum > 0)
                {
                    line = StringUtils.trim(line);
                    if(StringUtils.isBlank(line))
                    {
                        continue;
                    }
                    // Example: "SCSI\DISK\ABC" becomes "SCSIDISKABC".
                    line = line.replace("\\", "");
                    harddiskInfoMap.put("PNPDeviceID", line);
                    return cnt;
                }

            }
            // Reached when output ends before any value line; cnt is 0 if no header appeared.
            return cnt;
        }
        finally
        {
            try
            {
                in.close();
                isr.close();
                is.close();
            }
            catch (IOException e)
            {
                LOGGER.error("", e);
            }
        }
        
    }

    public static Map<String, String> getHarddiskInfoMap()
    {
        return harddiskInfoMap;
    }

    /**
     * @param harddiskInfoMap need to set
     */
    public static void setHarddiskInfoMap(Map<String, String> harddiskInfoMap)
    {
        HardDiskInfoCollector.harddiskInfoMap = harddiskInfoMap;
    }


}
