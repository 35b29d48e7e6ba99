/*
 * Holds a total points value given at construction and an optional list of PointDetailInfo
 * entries, read and changed through getters and setters. The list stays null until it is set.
 */
package in.mpower.getactive.mapp.android.activity.data;

import java.util.List;

public class PointDetailData {
	
	public PointDetailData(long totalPoints) {
		this.totalPoints = totalPoints;
	}
	public void setDetailInfos(List<PointDetailInfo> detailInfos) {
		this.detailInfos = detailInfos;
	}
	long totalPoints; 
	public void setTotalPoints(long totalPoints) {
		this.totalPoints = totalPoints;
	}
	public long getTotalPoints() {
		return totalPoints;
	}
	public List<PointDetailInfo> getDetailInfos() {
		return detailInfos;
	}
	List<PointDetailInfo> detailInfos;

}
