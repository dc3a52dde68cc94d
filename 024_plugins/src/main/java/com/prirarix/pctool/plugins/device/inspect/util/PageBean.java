package com.prirarix.pctool.plugins.device.inspect.util;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页结果：页码、每页条数、总条数和本页数据
 */
@Data
@NoArgsConstructor
public class PageBean<T> {
    private long pageNumber;
    private long pageSize;
    private long total;
    private List<T> data;

    public PageBean(long pageNumber, long pageSize, long total, List<T> data) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.total = total;
        this.data = data;
    }
}
