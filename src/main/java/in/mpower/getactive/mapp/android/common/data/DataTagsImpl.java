/*
 * Keeps a map from data-set name to DataTag, held in memory through a soft reference and saved
 * locally under one key. get reads the cached map. updateCTags merges incoming cache tags into the
 * stored copy under the write lock and writes the result back. No download request is built here,
 * so changes to the map come through updateCTags.
 */
package in.mpower.getactive.mapp.android.common.data;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class DataTagsImpl extends AbstractData<Map<String, DataTags.DataTag>, DataTags> implements DataTags {
    private static final String LOCAL_STORE_KEYNAME = "ga_local_store_key_datatags";


    @Override
    public String getName() {
        return "DataTags";
    }

    @Override
    public DataTag get(String name) {
        Map<String, DataTag> tags = getDataFromReference();
        if (Assert.isNonEmpty(tags))
            return tags.get(name);

        return null;
    }

    @Override
    public void updateCTags(Map<String, String> cTags) {
        if (!Assert.isNonEmpty(cTags))
            return;

        lockWrite();

        try {
            Map<String, DataTag> _currentTags = null;
            try {
                // If the stored map fails to load, destroy is called and the merge starts from an
                // empty map, so only the incoming names are kept.
                _currentTags = loadJSONFromLocal();
            } catch (DataAdapterException e) {
                destroy();
            }

            if (_currentTags == null)
                _currentTags = new HashMap<>();

            for (Map.Entry<String, String> entry : cTags.entrySet()) {
                String key = entry.getKey();
                String cTag = entry.getValue();
                DataTag tag;
                // Existing names keep their local tag while the cache tag and refresh time are
                // replaced; new names start with no local tag.
                if (_currentTags.containsKey(key)) {
                    DataTag oldTag = _currentTags.get(key);
                    tag = new DataTag(cTag, System.currentTimeMillis(),
                            oldTag.getLocalTag());
                } else {
                    tag = new DataTag(cTag, System.currentTimeMillis(), null);
                }

                _currentTags.put(key, tag);
            }
            // The in-memory reference is replaced before saving, so readers get the new tags even
            // if the save fails.
            _data = new MySoftReference<>(_currentTags);
            saveToLocal(_currentTags);
        } finally {
            unlockWrite();
        }
    }

    @Override
    protected Type getDataType() {
        return new TypeToken<Map<String, DataTag>>() {
        }.getType();
    }

    @Override
    protected String getLocalStoreKeyName() {
        return LOCAL_STORE_KEYNAME;
    }

    @Override
    protected String[] getCTagNames() {
        return null;
    }

    @Override
    protected DataDownloadManager.DownloadRequest createDownloadRequest(Map<String, String> tokens) {
        return null;
    }

    @Override
    public void refresh(Callback<DataTags> callback) {

    }

    private void saveToLocal(Map<String, DataTag> data) {
        try {
            saveObjectToLocal(getLocalStoreKeyName(), data);
        } catch (DataAdapterException e) {
            // Save failures are only printed and never reach the caller.
            e.printStackTrace();
        }
    }


}
