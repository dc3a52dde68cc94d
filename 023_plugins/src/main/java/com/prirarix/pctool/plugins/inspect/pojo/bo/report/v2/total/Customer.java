package com.prirarix.pctool.plugins.inspect.pojo.bo.report.v2.total;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 报告封面上的客户（报告模板的 customer.name）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Customer {
    private String name;
}
