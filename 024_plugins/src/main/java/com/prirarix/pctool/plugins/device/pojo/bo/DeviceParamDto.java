package com.prirarix.pctool.plugins.device.pojo.bo;

import lombok.Getter;
import lombok.Setter;

/**
 * 请求request对象
 *
 */
@Getter
@Setter
public class DeviceParamDto {
  /**
   * 客户id
   */
  private String customerId;

  /**
   * 设备所属分组id
   */
  private String groupId;

  /**
   * 搜索类型
   */
  private String searchType;

  /**
   * 搜索关键字
   */
  private String searchKeywords;

  /**
   * 用户id
   */
  private String userId;
}
