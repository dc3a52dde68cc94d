/*
 * Carries a point ranking as two plain fields: a list of UserPointItemDto entries in appPoints and
 * one separate entry in myPoint, stored and returned as given.
 */
package com.prirarix.pctool.basic.dto;

import java.util.List;

public class UserPointRankDto {
	private List<UserPointItemDto> appPoints;
	private UserPointItemDto myPoint;

	public List<UserPointItemDto> getAppPoints() {
		return appPoints;
	}

	public void setAppPoints(List<UserPointItemDto> appPoints) {
		this.appPoints = appPoints;
	}

	public UserPointItemDto getMyPoint() {
		return myPoint;
	}

	public void setMyPoint(UserPointItemDto myPoint) {
		this.myPoint = myPoint;
	}

}
