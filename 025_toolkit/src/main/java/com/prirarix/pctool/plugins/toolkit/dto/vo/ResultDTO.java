package com.prirarix.pctool.plugins.toolkit.dto.vo;

import com.prirarix.pctool.plugins.toolkit.entity.enums.ResultCode;
import lombok.Data;

/**
 * 执行结果
 */
@Data
public class ResultDTO {
    /**
     * TaskId
     */
    private String taskId;
    /**
     * 上级任务id
     */
    private String taskPId;
    /**
     * 执行结果代码
     */
    private ResultCode code;
    /**
     * 执行结果消息
     */
    private String msg;
    /**
     * 耗时
     */
    private Long costTime;
    /**
     * 补丁版本号
     */
    private String patchVersion;
    /**
     * 补丁应用状态
     */
    private String patchStatus;
    /**
     * 补丁安装前版本号
     */
    private String beforePatchVersion;
}
