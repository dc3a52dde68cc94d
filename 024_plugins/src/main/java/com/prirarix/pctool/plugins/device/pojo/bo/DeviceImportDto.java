package com.prirarix.pctool.plugins.device.pojo.bo;

import java.util.List;

import lombok.Data;

/**
 * 导入设备 excel 读出的表头和数据行
 */
@Data
public class DeviceImportDto {
    private String[] header;
    private List<Object[]> rows;
}
