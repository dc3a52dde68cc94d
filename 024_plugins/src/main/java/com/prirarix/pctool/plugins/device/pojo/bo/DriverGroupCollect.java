package com.prirarix.pctool.plugins.device.pojo.bo;

import com.prirarix.pctool.crt.template.entity.DriverEntry;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 驱动模板里所有驱动Entry的信息
 *
 * @file : DriverGroupCollect
 */
@Data
public class DriverGroupCollect {
  /**
   * 平铺的所有驱动Entry
   */
  private List<DriverEntry> allDriverEntryList;

  /**
   * 标准驱动（子目录）的Entry
   */
  private List<DriverEntry> standardDriverEntryList;

  /**
   * 非标准驱动（模板根目录）的Entry
   */
  private List<DriverEntry> otherDriverEntryList;

  /**
   * 标准驱动按第一节（有缩进就找到第一个tab\t）预链接标识分组的map
   */
  private Map<String, List<DriverEntry>> standardCollect;

  /**
   * 非标准驱动按第一节(以->隔开)预链接标识分组的map
   */
  private Map<String, List<DriverEntry>> otherCollect;
}
