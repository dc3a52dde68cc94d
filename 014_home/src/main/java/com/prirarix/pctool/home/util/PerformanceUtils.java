/*
 * Compares this machine's CPU with a ranked list bundled as /cpu-list.xml and may show a
 * notification. cpuRank reads the first CPU model through Sigar and picks the list entry whose
 * name shares the longest run of characters with it, using getMaxSubString. The entry's position
 * gives the percentage of CPUs beaten, and a notification appears only when the matched score is
 * below 1000. Any exception, including one caused by no entry matching, ends the method without a
 * message.
 */
package com.prirarix.pctool.home.util;

import com.prirarix.pctool.common.ui.component.notification.NotificationUtils;
import com.prirarix.pctool.common.entity.CpuInfo;
import com.prirarix.pctool.home.entity.CpuList;

import javafx.stage.Stage;

import org.hyperic.sigar.Sigar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(PerformanceUtils.class);

	/**
	 * CPU对比
	 */
	public static void cpuRank(Stage stage) {
		try {
			Sigar sigar = new Sigar();
			String model = sigar.getCpuInfoList()[0].getModel();
			CpuList cpuList = CpuList.fromXmlFile(PerformanceUtils.class.getResourceAsStream("/cpu-list.xml"));
			CpuInfo cpuInfomation = null;
			String maxSubString = "";
			int rank = 0;
			for (int i = 0; i < cpuList.getCupInfoList().size(); i++) {
				String subString = getMaxSubString(cpuList.getCupInfoList().get(i).getCpuName(), model);
				// The comparison is strictly greater, so on a tie the earlier entry in the list is
				// kept.
				if (subString.length() > maxSubString.length()) {
					maxSubString = subString;
					cpuInfomation = cpuList.getCupInfoList().get(i);
					rank = i;
				}
			}
			LOGGER.info("匹配的型号：{}，分数：{}，排名：{}/{}", cpuInfomation.getCpuName(), cpuInfomation.getScore(), rank,
					cpuList.getCupInfoList().size());
			// Rank 1 of 3 gives (1 - 1/3) * 100 = 66.666…, so an earlier position gives a higher
			// percentage.
			double per = (1 - (double) rank / cpuList.getCupInfoList().size()) * 100;
			// Rounds to two decimals: 66.666… becomes 6666.67, rounds to 6667, and 6667 / 100 =
			// 66.67.
			per = Math.round(per * 100) / 100D;

			if (cpuInfomation.getScore() < 1000) {
				NotificationUtils
						.notification(stage,
								"小锐检测到您的cpu型号为："+ model + "，击败了 " + per + "% 的对手\n\n排名有点落后哦，赶快升级下电脑让小锐更高效为您服务吧 (●'◡'●)",
								10);
			}

		} catch (Exception ignore) {
		}

	}

	/**
	 * 传入两个字符串，返回这两个字符串的最大连续公共字符串
	 */
	
	public static String  getMaxSubString(String s1, String s2) {
		String max = "";
		String min = "";

		max = (s1.length() > s2.length()) ? s1 : s2;
		// When both strings are the same length, s2 is the one searched and s1 supplies the
		// candidates.
		min = (max == s1) ? s2 : s1;
		for (int x = 0; x < min.length(); x++) {
			// x is how many characters are dropped, so the window length shrinks from the full
			// length down to 1, and the first hit is the longest. For "abcd" inside "xbcy", the
			// first match is "bc" at x = 2.
			for (int y = 0, z = min.length() - x; z != min.length() + 1; y++, z++) {
				String temp = min.substring(y, z);
				if (max.contains(temp))
					return temp; 
			}
		}

		// Reached when no single character is shared, or at once when the shorter string is empty.
		return ""; 
	}

}
