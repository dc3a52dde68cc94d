package com.prirarix.pctool.elearning.dto;

import lombok.Data;

/**
 * 课程列表查询条件：学习平台页的搜索、筛选、排序和翻页都写入同一个对象
 */
@Data
public class ElearingRequestVo {

    /**
     * 页码，从1开始
     */
    private Integer pageIndex;

    /**
     * 每页条数（ElearingService.PAGE_SIZE）
     */
    private Integer pageSize;

    /**
     * 课程名称（搜索框内容）
     */
    private String courseName;

    /**
     * 课程类别ID（产品线），空串为不限
     */
    private String catalogId;

    /**
     * 完成情况：-1 不限，1 已完成，0 未完成
     */
    private String status;

    /**
     * 排序字段：1 开始时间，2 完成时间，3 学习进度，空串为默认
     */
    private String orderBy;

    /**
     * 排序方向
     */
    private String sort;
}
