/*
 * Parameters for a leaderboard fetch: user, board type, a reference id, page size, flank count,
 * first- and last-page flags, a pagination cursor and a time key. LeaderboardTracker serializes it
 * with toJSON for every request and changes only paginationid between fetches.
 */
package in.mpower.getactive.mapp.android.backend.leaderboard;

import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JLeaderboardRequest extends JSONAdapter {
	String userid;
	String type;
	String refid;
	String paginationid;
	boolean firstpage;
	boolean lastpage;
	int chunk;
	int flanks;
	String when;
	
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getRefid() {
		return refid;
	}
	public void setRefid(String refid) {
		this.refid = refid;
	}
	public int getChunk() {
		return chunk;
	}
	public void setChunk(int chunk) {
		this.chunk = chunk;
	}
	public int getFlanks() {
		return flanks;
	}
	public void setFlanks(int flanks) {
		this.flanks = flanks;
	}
	public boolean isFirstpage() {
		return firstpage;
	}
	public void setFirstpage(boolean firstpage) {
		this.firstpage = firstpage;
	}
	/**
	 * Accepts any state; no field is checked before the request is sent.
	 */
	@Override
	public boolean isValid() {
		return true;
	}
	public String getPaginationid() {
		return paginationid;
	}
	public void setPaginationid(String paginationid) {
		this.paginationid = paginationid;
	}
	public String getWhen() {
		return when;
	}
	/**
	 * Appends the date, formatted as two-digit day, month and year with no separators, to the
	 * given prefix; with a null date the prefix is stored unchanged, so one setter covers both a
	 * plain key and a dated one.
	 */
	public void setWhen(String when, Date date) {
		if ( date != null ) {
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
			when = when + sdf.format(date);
		}
		this.when = when;
	}
	public boolean isLastpage() {
		return lastpage;
	}
	public void setLastpage(boolean lastpage) {
		this.lastpage = lastpage;
	}
}
