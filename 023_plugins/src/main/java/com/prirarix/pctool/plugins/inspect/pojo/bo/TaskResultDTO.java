/*
 * Adds a task progress value to TaskResult, with Lombok accessors and an equals/hashCode that
 * include the parent's fields.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo;

import com.prirarix.pctool.plugins.inspect.entity.TaskResult;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class TaskResultDTO extends TaskResult {


    /**
     * 任务进度：0～1.00，不涉及算法时，固定为1.0；点击暂停时为任务实际进度。
     */
    protected double progress;


}
