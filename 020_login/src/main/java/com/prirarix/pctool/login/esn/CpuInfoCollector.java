/*
 * Reads this PC's CPU ProcessorId by running wmic through cmd and parsing the output. The result
 * is stored under the key ProcessorId in a static map shared by all callers. collectCpuProccerId
 * starts the process and hands it to the parser, whose count of header lines becomes the return
 * value, so callers check that count before reading the map. A zero count means no header was
 * seen, and the map then holds an empty string.
 */
package com.prirarix.pctool.login.esn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class CpuInfoCollector {
    
	private static CpuInfoCollector instance = null;

    /**
     * Holds the "ProcessorId" read by the last collection pass.
     */
    private static Map<String, String> cpuInfoMap = new HashMap<String, String>();

    /**
     * 设置锁对象
     */
    private static final Object lock = new Object();

    /**
     * Lazily creates the single instance under the lock, so concurrent first calls share it.
     */
    public static CpuInfoCollector getInstance() {
        synchronized (lock) {
            if (null == instance) {
                instance = new CpuInfoCollector();
            }
        }
        return instance;
    }

    /**
     * 采集CPU-ID
     * @return int
     * @throws IOException
     */
    public int collectCpuProccerId()
        throws IOException {
        int flag = 0;
        String[] cmdStr = new String[] { "cmd", "/k ", "wmic", "CPU", "get", "ProcessorID" };

        Process pro = null;
        ProcessBuilder pb = new ProcessBuilder(cmdStr);
        // Error output is merged into the stream the parser reads.
        pb.redirectErrorStream(true);
        pro = pb.start();
        // Closing the child's standard input lets the shell started with /k, which would otherwise
        // wait for further commands, reach end of input.
        pro.getOutputStream().close();
        flag = analysisCmdOutPutInfo(pro);
        pro.destroy();
        return flag;
    }

    private int analysisCmdOutPutInfo(Process pro)
        throws IOException {
        int cnt = 0;
        String value = "";
        // 发送本机的命令之后，会有返回
        try (InputStream is = pro.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "GBK");
                BufferedReader in = new BufferedReader(isr);) {
            String line = "";
            int processIndex = -1; // 定位有关键字ProcessorId所在的行

            int breakPoint = 2;
            int emptyNum = 0;
            while (null != (line = in.readLine())) {

                //如果遇到空行，则emptyNum加1
                if (StringUtils.isBlank(line)) {
                    // emptyNum is never reset, so the loop stops at the second blank line overall,
                    // not only at two in a row.
                    emptyNum++;
                    if (breakPoint <= emptyNum) {
                        break; //连续两行空则退出（跳过头尾空行）
                    }
                    continue;
                }

                if (line.contains("ProcessorId")) {
                    cnt++;
                    processIndex = cnt;
                }
                // A value is taken only after the header has been seen and at least one blank line
                // counted. It keeps the text before the first space, and a later qualifying line
                // overwrites an earlier one. For the lines ProcessorId, blank, ABC123 plus spaces,
                // blank: the header makes cnt 1, the first blank makes emptyNum 1, ABC123 is
                // stored, and the second blank stops the loop.
                if (-1 != processIndex && 0 < emptyNum) {          
                	int emptyStrIndex = line.indexOf(" ");
                	value = line.substring(0, emptyStrIndex);
                }
            }
        }
        // Runs after the stream is closed and overwrites any earlier value, storing an empty
        // string if no line qualified.
        cpuInfoMap.put("ProcessorId", value);

        return cnt;
    }

    /**
     * Replaces the shared map for all later collections and reads.
     */
    public static void setCpuInfoMap(Map<String, String> cpuInfoMap) {
        CpuInfoCollector.cpuInfoMap = cpuInfoMap;
    }

    public static Map<String, String> getCpuInfoMap() {
        return cpuInfoMap;
    }       
}
