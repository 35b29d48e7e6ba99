/*
 * Carries the data found for a request, together with whether it is stale and whether a refresh is
 * under way.
 */
package in.mpower.getactive.mapp.android.common.data;

/*Result wrapper object*/
public class GetDataResult<S>
{
	private final S _availableData;
	private final boolean _isStale;
	private final boolean _isGettingRefreshed;
	private int _fetchResponseCode;



	GetDataResult(S availableData, boolean isStale, boolean isGettingRefreshed, int fetchResponseCode)
	{
		_availableData = availableData;
		_isStale = isStale;
		_isGettingRefreshed = isGettingRefreshed;
		_fetchResponseCode= fetchResponseCode;
	}

	GetDataResult(S availableData, boolean isStale, boolean isGettingRefreshed)
	{
		// Without a fetch code, the result stores -1.
		this(availableData, isStale, isGettingRefreshed,-1);
	}

	public S getAvailableData()
	{
		return _availableData;
	}

	public boolean isStale()
	{
		return _isStale;
	}

	public boolean isGettingRefreshed()
	{
		return _isGettingRefreshed;
	}

    public int getFetchResponseCode() {
        return _fetchResponseCode;
    }

}
