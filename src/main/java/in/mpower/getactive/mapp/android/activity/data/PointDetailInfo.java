/*
 * Pairs a date-time string with the list of points transactions under it. Both are given to the
 * constructor and can be replaced through setters, and the getters return the stored references.
 */
package in.mpower.getactive.mapp.android.activity.data;

import in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo;

import java.util.List;

public class PointDetailInfo {

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
	public void setInfos(List<PointsTransactionInfo> infos) {
		this.infos = infos;
	}
	public String getDateTime() {
		return dateTime;
	}
	public List<PointsTransactionInfo> getInfos() {
		return infos;
	}
	String dateTime;
	List<PointsTransactionInfo> infos;
	public PointDetailInfo(String dateTime ,     List<PointsTransactionInfo> infos) {
    this.dateTime = dateTime; 
    this.infos =  infos;
	} 
	
	
}
