/*
 * Shared constants for the patch upgrade module: a module name, event and data-key names, status
 * messages, local folder names, a cloud base URL, FTP and TFTP ports and default login values.
 */
package com.prirarix.pctool.plugins.toolkit.misc;

public class PatchConstants {

   public static final String MODULE_NAME = "patchUpgrade";
   public static final String PERCENT = "percent";
   public static final String LINK_MSG = "msg";
   public static final String CONNECTION_TEST_PROCESS_EVENT_NAME = "connectionTestProcess";
   public static final String STATUS_REFRESH_EVENT_NAME = "statusRefreshProcess";
   public static final String CONNECT_FAIL_MSG = "状态刷新失败，请确认连接信息是否正确？";
   public static final String CONNECT_SUCCESS_MSG = "设备均在线";
   public static final String DEVICE_DATA_REFRESH_EVENT_NAME = "dataRefresh";
   public static final String LOCAL_FOLDER_NAME = "patch-batch-upgrade";
   public static final String UPGRADE_TASK_DATA_REFRESH_EVENT_NAME = "upgradeTaskDataRefresh";
   public static final String BATCH_UPGRADE_CLOUD_URL = "https://api.vendor.example/reliability-api";
   /**
    * The private constructor keeps the class a holder of static values that is never instantiated.
    */
   private PatchConstants() {
   }

   /**
    * 21 is the well-known default FTP port and 69 the default TFTP port.
    */
   public static final Integer FTP_PORT = 21;

   public static final Integer TFTP_PORT = 69;

   public static final String DEFAULT_NAME = "default-user";

   public static final String DEFAULT_PASSWORD = "<PASSWORD>";

   public static final String LOG_FOLDER = "logs";

   public static final String REPORT_FOLDER = "reports";
}
