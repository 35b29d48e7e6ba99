/*
 * Builds the buddy-suggestion request for a name filter and issues it as a user-mode GET through
 * DDMRx, returning a Single of the parsed JBuddySearchList response.
 */
package in.mpower.getactive.mapp.android.buddies.data;

import android.net.Uri;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DDMRx;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import io.reactivex.Single;

public class NewBuddySearchService {
    private static final String SEARCH_URL = "https://www.service-one.example/api/m1/user/data/buddy2/fetchuserstoinvite";


    public static Single<BaseAPIResponse<JBuddySearchList>> getNewBuddySuggestions(String namefilter) {
        // The filter goes as URL-encoded JSON in the userdata query parameter; if serialization
        // fails the parameter is left empty.
        final String url = SEARCH_URL + "?userdata=" + Uri.encode(new BuddySearchReq(namefilter).toJSON());
        return DDMRx.doUserModeGet(url, JBuddySearchList.class);
    }

    private static class BuddySearchReq {
        private final String namefilter;

        private BuddySearchReq(String namefilter) {
            // Appends a percent sign, so "ann" becomes "ann%"; a null filter becomes "null%".
            this.namefilter = namefilter + "%";
        }

        private String toJSON() {
            try {
                return JSONAdapter.toJSON(this);
            } catch (DataAdapterException e) {
                return "";
            }
        }
    }
}
