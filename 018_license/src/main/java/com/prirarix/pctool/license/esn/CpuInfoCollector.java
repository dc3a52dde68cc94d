/*
 * Runs wmic CPU get ProcessorID through cmd, reads its output as GBK text, and stores the
 * processor id in a static map under the key ProcessorId. Callers take the shared collector from
 * getInstance and call collectCpuProccerId before reading getCpuInfoMap, since the map holds
 * whatever the last run stored. The return value counts header lines seen, and EsnManager treats a
 * count above zero as success.
 */
package com.prirarix.pctool.license.esn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

 /**
  * 获取CPU信息收集类
  */
 public final class CpuInfoCollector
 {
 
     private static Logger LOGGER = LoggerFactory.getLogger(CpuInfoCollector.class);
     
     private static CpuInfoCollector instance = null;
 
     /**
      * Static and shared by every caller; each run overwrites the ProcessorId entry, with an empty
      * string when no value line was read.
      */
     private static Map<String, String> cpuInfoMap = new HashMap<String, String>();
     
     /**
      * Number of blank lines after which parsing stops; the count is never reset, so the second
      * blank line anywhere ends the read.
      */
     private int breakPoint = 2;
     
     private static Object lock = new Object();
     
     public static CpuInfoCollector getInstance()
     {
         synchronized(lock)
         {
             if (null == instance)
             {
                 instance = new CpuInfoCollector();
             }
             
             return instance;
         }
     }
 
     /**
      * 收集CPU信息
      * 
      * @return int 读取到的ProcessorId属性个数，大于0表示信息收集成功
      * @throws IOException 
      */
     public int collectCpuProccerId() throws IOException
     {
         int flag = 0;
         // 通过wmic CPU get ProcessorID获取cpu ProcessorId
         String[] cmdStr = {"cmd", "/k ", "wmic", "CPU", "get", "ProcessorID"};
         Process pro = null;
         ProcessBuilder pb=new ProcessBuilder(cmdStr);
         // Error output is merged into standard output so the parser reads everything from one
         // stream.
         pb.redirectErrorStream(true);
         pro = pb.start();
         // With /k the shell keeps reading commands after wmic runs; closing its standard input
         // leaves it nothing more to read.
         pro.getOutputStream().close();
 
         flag = analysisCmdOutPutInfo(pro);
         
         pro.destroy();
         
         return flag;
     }
 
     private int  analysisCmdOutPutInfo(Process pro)
         throws IOException
     {
         InputStream is = null;
         InputStreamReader isr = null;
         BufferedReader in = null;
         // cnt为属性值计数
         int cnt = 0;
         String value = "";
         try
         {
             is = pro.getInputStream();
             isr = new InputStreamReader (is,"GBK");
             in = new BufferedReader(isr);
             
             // index为属性index
             int processIndex = -1;
             String line = null;
             int emptyNum = 0;
 
             // Trace: lines "ProcessorId  ", "", "ABC123  ", "" give cnt 1 at the header, one
             // blank, value "ABC123" cut at the first space, then the second blank returns 1.
             while ((line = in.readLine()) != null)
             {
                 if (StringUtils.isBlank(line))
                 {
                     emptyNum++;
                     if (breakPoint <= emptyNum)
                     {
                         return cnt;
                     }
                     continue;
                 }
                 if (-1 != line.indexOf("ProcessorId"))
                 {
                     cnt++;
                     processIndex = cnt;
                 }
                 // 读取属性所对应的值，与上面的属性index对应
                 if (-1 != processIndex && emptyNum > 0)
                 {
                     // A value is taken only after the header and at least one blank line; later
                     // qualifying lines overwrite earlier ones, so the last one before the stop is
                     // kept.
                     int emptyStrIndex = line.indexOf(" ");
                     value = line.substring(0, emptyStrIndex);
                 }
             }
         }
         finally
         {
             // Runs in finally, so the map is updated even when reading returns early or throws.
             cpuInfoMap.put("ProcessorId",value);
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
         return cnt;
     }
 
     public static Map<String, String> getCpuInfoMap()
     {
         return cpuInfoMap;
     }
 
     /**
      * @param cpuInfoMap need to set
      */
     public static void setCpuInfoMap(Map<String, String> cpuInfoMap)
     {
         CpuInfoCollector.cpuInfoMap = cpuInfoMap;
     }
 
 }
