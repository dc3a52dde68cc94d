package com.prirarix.pctool.plugins.inspect.constants;

import com.prirarix.pctool.common.constants.Constants;
import com.prirarix.pctool.framework.util.properties.PropertiesUtils;

/**
 * 巡检云服务地址：在云服务地址（Constants.BASE_URL）之后拼接接口路径，路径可由配置（系统属性或 pctool.properties）改写
 */
public final class InspectConstants {

    private InspectConstants() {
    }

    /**
     * INS（巡检）服务地址
     */
    public static final String INS_BASE_URL = Constants.BASE_URL
            + PropertiesUtils.getString("pctool.ins.base-url", "/anno/api/ins");

    /**
     * 巡检日志上传地址
     */
    public static final String LOG_UPLOAD_URL = Constants.BASE_URL
            + PropertiesUtils.getString("pctool.log.upload-url", "/anno/api/ins/log/upload");

    /**
     * 巡检报告上传地址
     */
    public static final String REPORT_UPLOAD_URL = Constants.BASE_URL
            + PropertiesUtils.getString("pctool.report.upload-url", "/anno/api/ins/report/upload");
}
