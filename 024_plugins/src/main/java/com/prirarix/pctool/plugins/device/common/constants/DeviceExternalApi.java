/*
 * Relative REST paths of the remote services the device plugin calls; each starts with a slash and
 * carries no scheme or host, so a base address has to be put in front.
 */
package com.prirarix.pctool.plugins.device.common.constants;

public class DeviceExternalApi {
    private DeviceExternalApi() {

    }
    /**
     * Template group: product tree, check-item tree, device list and, further down, the template
     * file.
     */
    public static final String GET_SZDN_PRODUCT = "/anno/api/ins/template/getProductTree";
    public static final String GET_SZDN_CHECK_ITEM = "/anno/api/ins/template/getCheckTree";
    public static final String GET_SZDN_DEVICE_LIST = "/anno/api/ins/template/getDeviceList";
    /**
     * Plugin group: the download list for updates and the full list of downloadable plugins.
     */
    public static final String GET_PLUGIN_UPDATE = "/anno/api/ins/plugin/getDownloadList";
    public static final String GET_EXIST_PLUGIN = "/anno/api/ins/plugin/getAllDownloadList";
    public static final String GET_NEW_TEMPLATE = "/anno/api/ins/template/getTemplateFile";
    /**
     * Data-sync group under sec/dr: customer lists and trees, version date, and upload and
     * download of sync data.
     */
    public static final String GET_DW_ALL_CUSTOMER = "/anno/api/sec/dr/get-dwCustomer";
    public static final String GET_VERSION_DATE = "/anno/api/sec/dr/getVersionDate";
    public static final String GET_CUSTOMER_TREE = "/anno/api/sec/dr/getCustomerTree";
    public static final String GET_CLOUD_CUSTOMER_TREE = "/anno/api/sec/dr/getCloudCustomerTree";
    public static final String UPLOAD_DATA = "/anno/api/sec/dr/saveSyncData";
    public static final String UPLOAD_DATA_MAP = "/anno/api/sec/dr/saveSyncDataMap";
    public static final String UPLOAD_LOGX_DATA_MAP = "/anno/api/sec/dr/saveSyncDecryptionLogx";
    public static final String DOWNLOAD_DATA = "/anno/api/sec/dr/downloadSyncData";
    public static final String GET_FEATURE_DETAILS = "/anno/api/pctool/rest/selectFeatureListByFeatureIds";
}
