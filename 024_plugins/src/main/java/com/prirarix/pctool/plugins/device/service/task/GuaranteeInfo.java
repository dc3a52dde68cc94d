package com.prirarix.pctool.plugins.device.service.task;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @description 保障信息,服务tag信息接受
 */
@Data
@EqualsAndHashCode
@ToString
public class GuaranteeInfo {
    /**
     * 保修开始时间
     */
    private String guaranteeBeginTime;
    /**
     * 保修结束时间
     */
    private String guaranteeEndTime;
    /**
     * 在保状态
     */
    private String guaranteeState;

}
