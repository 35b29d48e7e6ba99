/*
 * Declares lookup of a DataTag by data-set name and bulk update of cache tags; the NAME_ constants
 * give those names.
 */
package in.mpower.getactive.mapp.android.common.data;

import java.util.Map;

public interface DataTags extends Data<DataTags>
{
	public static final String NAME_PROFILE = "userprofile";
	public static final String NAME_NUTRITION = "foodintake";
	public static final String NAME_WEIGHT = "userweight";
	public static final String NAME_BADGES = "userbadges";
	public static final String NAME_NOTIFICATIONS = "usernotif";
	public static final String NAME_STEPS = "usersteps";
	public static final String NAME_TREKROUTES = "trekroutes";
	public static final String NAME_TREK_PERSONAL = "usertrek";
	public static final String NAME_SLEEP = "usersleep";

	public DataTag get(String name);

	public void updateCTags(Map<String, String> cTags);

	public class DataTag
	{
		private String _cacheTag = null;
		private long _lastRefreshed = -1;
		private String _localTag = null;

		public DataTag()
		{
		}

		public DataTag(String cTag, long lastRefreshed, String lTag)
		{
			_cacheTag = cTag;
			_lastRefreshed = lastRefreshed;
			_localTag = lTag;
		}

		public String getCacheTag()
		{
			return _cacheTag;
		}

		public long getLastRefreshed()
		{
			return _lastRefreshed;
		}

		public String getLocalTag()
		{
			return _localTag;
		}

		/**
		 * Stale when never refreshed (-1) or when older than maxDiff milliseconds: lastRefreshed
		 * 1000, maxDiff 500 and now 1600 give 1500 < 1600, so stale; a maxDiff that overflows the
		 * sum also reads as stale.
		 */
		public boolean isStale(long maxDiff)
		{
			return _lastRefreshed == -1 || _lastRefreshed + maxDiff < System.currentTimeMillis();
		}
	}
}
