/*
 * Holds shared constants for this module: path prefixes and the file names of the default banner
 * images.
 */
package com.prirarix.pctool.home.util;

import java.util.ArrayList;
import java.util.List;

public class HomeContants {

	public static final String STAT_PREFIX = "pctool/com.prirarix.pctool.home/";
	
	public static final String BUNDLE_PATH_PREFIX = "platform:/plugin/com.prirarix.pctool.home";
	
	public static List<String> defaultBannerList = new ArrayList<String>() {
		{
			add("1.jpg");
			add("2.jpg");
			add("3.jpg");
		}
	};
}
