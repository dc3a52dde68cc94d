package com.prirarix.pctool.plugins.toolkit.config_gen.pojo;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页数据: 当前页号、页大小、总条数与当前页的记录 (服务端模板分页与变量数据分页共用)
 */
@Data
@NoArgsConstructor
public class PageWrapper<T> implements Serializable {
    /**
     * 当前页号
     */
    private long current;
    /**
     * 页大小
     */
    private long size;
    /**
     * 总条数
     */
    private long total;
    /**
     * 当前页的记录
     */
    private List<T> records = Collections.emptyList();

    public PageWrapper(long current, long size, long total) {
        this.current = current;
        this.size = size;
        this.total = total;
    }

    /**
     * 当前页是否没有记录
     */
    public boolean isCurrentEmpty() {
        return records == null || records.isEmpty();
    }
}
