/*
 * Lazily creates one DataTagsImpl, shared through a holder-class singleton, and exposes its data.
 */
package in.mpower.getactive.mapp.android.common.data;

public class DataTagsManager extends DataManager
{
	private static DataTags dataTagsImpl = null;

	private DataTagsManager()
	{
	}

	private static synchronized void init()
	{
		if (dataTagsImpl == null)
		{
			dataTagsImpl = new DataTagsImpl();
			dataTagsImpl.initialize(false);
		}
	}

	public static DataTagsManager getInstance()
	{
		// init runs on every call but creates the impl only once, under the class lock.
		init();
		return Loader.INSTANCE;
	}

	private static class Loader
	{
		static volatile DataTagsManager INSTANCE = new DataTagsManager();
	}

	public boolean isReady() {
		return dataTagsImpl != null && dataTagsImpl.isReady();
	}

	public DataTags getData(RefreshPolicy<DataTags> refreshPolicy)
	{
		GetDataResult<DataTags> result = getDataInternal(dataTagsImpl, refreshPolicy);
		// Only the data is returned; the staleness and refresh flags from the result are dropped.
		return result.getAvailableData();
	}

	public static boolean shutDown()
	{
		// The reference stays set, so a later getInstance reuses the destroyed object instead of
		// creating a new one.
		if (dataTagsImpl != null)
			dataTagsImpl.destroy();

		return true;
	}
}
