package com.prirarix.pctool.plugins.toolkit.batchconfig.dto;

import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigTaskBundle;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务包列表项：任务包记录加上当前进度（0-100）。
 */
@Getter
@Setter
public class BatchConfigTaskBundleDto extends BatchConfigTaskBundle {

    private Integer process;
}
