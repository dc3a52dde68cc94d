/*
 * Result of getTop10PointList. appPoints holds the ranking entries and myPoint the current user's
 * entry. Both stay null until set.
 */
package com.prirarix.pctool.titlebox.dto;

import java.util.List;

/**
 * 积分排行榜--接口封装类
 *
 */
public class UserPointRankDto {
  private List<UserPointItemDto> appPoints;
  private UserPointItemDto myPoint;

  public void setAppPoints(List<UserPointItemDto> appPoints) {
    this.appPoints = appPoints;
  }

  public void setMyPoint(UserPointItemDto myPoint) {
    this.myPoint = myPoint;
  }

  public List<UserPointItemDto> getAppPoints() {
    return appPoints;
  }

  public UserPointItemDto getMyPoint() {
    return myPoint;
  }
}
