/*
 * One points-ranking entry, as read into UserPointRankDto by getTop10PointList. rank and
 * total_point are primitives, so they stay 0 if never set.
 */
package com.prirarix.pctool.titlebox.dto;

/**
 * 积分记录--接口封装类
 *
 */
public class UserPointItemDto {
   private String id;
   private int rank;
   private String user_id;
   private int total_point;

   public void setId(String id) {
      this.id = id;
   }

   public void setRank(int rank) {
      this.rank = rank;
   }

   public void setUser_id(String user_id) {
      this.user_id = user_id;
   }

   public void setTotal_point(int total_point) {
      this.total_point = total_point;
   }

   public String getId() {
      return id;
   }

   public int getRank() {
      return rank;
   }

   public String getUser_id() {
      return user_id;
   }

   public int getTotal_point() {
      return total_point;
   }
}
