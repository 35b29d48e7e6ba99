/*
 * Serves the UserProfile interface from a JProfile object that the AbstractData base class
 * downloads, caches and persists. createDownloadRequest describes the GET fetch, parsed as JSON
 * into JProfile, and the tag and local-key methods tell the base class how to track and store it.
 * Every accessor starts from getDataFromReference() and walks the nested JProfile, returning null
 * (or a fixed default) whenever a level is missing, so callers must expect null before the first
 * load. getFilterList combines org leaderboard settings with the user's age range, gender and
 * labels.
 */
package in.mpower.getactive.mapp.android.common.profile;

import android.util.Log;

import in.mpower.getactive.mapp.android.common.data.AbstractData;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.dataModel.AgeRangeDisplayInfo;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.dataModel.DefaultPageSettings;
import in.mpower.getactive.mapp.android.dataModel.FeatureGate;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UserProfileDataImpl extends AbstractData<JProfile, UserProfile> implements UserProfile {

    /**
     * The one tag name given to the base class through getCTagNames.
     */
    private static final String[] CTAG_NAMES = new String[]{"userprofile"};
    /**
     * Storage key used for the local copy, both by the base class and by updateProfile.
     */
    private static final String LOCAL_STORE_KEYNAME = "ga_local_store_key_profile";


    @Override
    protected Type getDataType() {
        return JProfile.class;
    }

    @Override
    protected String[] getCTagNames() {
        return CTAG_NAMES;
    }

    @Override
    protected DataDownloadManager.DownloadRequest createDownloadRequest(Map<String, String> ctagPathMap) {
        // Requests are built in user mode with the GET method, parse the body as JProfile and
        // report through the base class's _dlmCallback.
        DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder("https://www.fitness-app.example/api/m1/user/data/profile/fetch", _dlmCallback);
        builder.asJSON(JProfile.class)
                .asUserMode()
                .method(HTTP_METHOD.GET)
                .ctags(ctagPathMap);
        return builder.build();
    }

    @Override
    public String getDisplayName() {
        JProfile data = getDataFromReference();
        if (data == null || data.getProfile() == null || data.getProfile().getPersonalDetails() == null)
            return null;
        return data.getProfile().getPersonalDetails().getDisplayName();
    }

    @Override
    public String getPicURI() {
        JProfile data = getDataFromReference();
        if (data == null || data.getProfile() == null)
            return null;
        return data.getProfile().getImageURI();
    }

    /**
     * Any URL whose text contains "null" anywhere, such as one ending in "/null", is logged and
     * reported as no picture.
     */
    @Override
    public String getPicURL() {
        JProfile data = getDataFromReference();
        if (data == null || data.getProfile() == null || data.getProfile().getImageURL() == null)
            return null;

        String imageURL = data.getProfile().getImageURL();

        if(imageURL.contains("null")) {
            Log.d("IMAGE_URL", "imageURL: " + imageURL);
            return null;
        }

        return data.getProfile().getImageURL();
    }

    @Override
    public JUserProfile.JPersonalDetails getPersonalDetails() {
        JProfile data = getDataFromReference();
        if (data == null || data.getProfile() == null)
            return null;
        return data.getProfile().getPersonalDetails();
    }

    /**
     * Reads only the filter of type LABEL_CATEGORY from the org leaderboard settings.
     */
    @Override
    public LeaderboardFilter getLeaderboardFilter() {
        LeaderboardSettings settings = getLeaderBoardSetttings();
        if (settings == null)
            return null;
        return settings.getFilter(LeaderboardFilterType.LABEL_CATEGORY);
    }

    @Override
    public LabelInfo getLabelInfo(String labelType) {
        JProfile data = getDataFromReference();

        if (data == null || data.getProfile() == null)
            return null;

        return data.getProfile().getLabelInfoFromCategory(labelType);
    }

    @Override
    public List<LabelInfo> getLabelInfo() {
        JProfile data = getDataFromReference();

        if (data == null || data.getProfile() == null)
            return null;

        return data.getProfile().getLabelList();
    }

    @Override
    public Date getRegistrationDate() {
        JProfile data = getDataFromReference();
        return data == null || data.getProfile() == null ? null : data.getProfile().getRegistrationDate();
    }

    @Override
    public LabelInfo getCurrentLocation() {
        JProfile data = getDataFromReference();

        if (data == null || data.getProfile() == null)
            return null;

        return data.getProfile().getLocation();
    }

    /**
     * Requires the profile section to be present even though the settings come from org info, so
     * it returns null when the profile section is missing, unlike getOrgInfo.
     */
    @Override
    public LeaderboardSettings getLeaderBoardSetttings() {
        JProfile data = getDataFromReference();

        if (data == null || data.getProfile() == null)
            return null;

        if (data.getOrgInfo() == null)
            return null;
        return data.getOrgInfo().getLbSettings();
    }

    @Override
    public JUserProfile.JHealthDetails getHealthDetails() {
        JProfile data = getDataFromReference();

        if (data == null || data.getProfile() == null)
            return null;

        return data.getProfile().getHealthDetails();
    }

    @Override
    public JAppPreferences getAppPreferences() {
        JProfile data = getDataFromReference();

        if (data == null || data.getProfile() == null)
            return null;

        return data.getProfile().getAppPreferences();
    }

    @Override
    public List<AgeRangeDisplayInfo> getAgeRangeInfo() {
        JProfile data = getDataFromReference();

        if (data == null || data.getProfile() == null)
            return null;

        return data.getProfile().getAgeRangeList();
    }

    /**
     * Matches the user's age-range code case-insensitively against the age-range list. If the user
     * has no code, equalsIgnoreCase(null) is false for every entry and the result is null; a code
     * absent from the list also gives null.
     */
    @Override
    public AgeRangeDisplayInfo getAgeRange() {
        JProfile data = getDataFromReference();

        if (data == null || data.getProfile() == null)
            return null;

        if (data.getProfile().getPersonalDetails() == null)
            return null;

        String currAgeRange = data.getProfile().getPersonalDetails().getAgeRange();

        List<AgeRangeDisplayInfo> rangeInfoList = getAgeRangeInfo();

        if (rangeInfoList == null)
            return null;

        for (AgeRangeDisplayInfo arInfo : rangeInfoList) {
            if (arInfo.getCode().equalsIgnoreCase(currAgeRange))
                return arInfo;
        }
        return null;
    }

    /**
     * This setter and the two picture setters below change only the cached object; unlike
     * updateProfile they do not call saveObjectToLocal.
     */
    @Override
    public void setCurrentLocation(LabelInfo labelInfo) {
        JProfile data = getDataFromReference();

        if (data == null || data.getProfile() == null)
            return;

        data.getProfile().setLocation(labelInfo);
    }


    @Override
    public void setPicURI(String picURI) {
        JProfile data = getDataFromReference();

        if (data == null || data.getProfile() == null)
            return;

        data.getProfile().setImageURI(picURI);
    }

    @Override
    public void setPicURL(String picURL) {
        JProfile data = getDataFromReference();

        if (data == null || data.getProfile() == null)
            return;

        data.getProfile().setImageURL(picURL);
    }

    /**
     * Needs only the top-level object, so device and org info stay readable when the profile
     * section is null.
     */
    @Override
    public JDeviceInfo getDeviceInfo() {
        JProfile data = getDataFromReference();
        if (data == null)
            return null;

        return data.getDevice();
    }

    @Override
    public JOrgInfo getOrgInfo() {
        JProfile data = getDataFromReference();
        if (data == null)
            return null;

        return data.getOrgInfo();
    }

    @Override
    public JAppRating getAppRating() {

        JProfile data = getDataFromReference();
        if (data == null || data.getProfile() == null)
            return null;

        return data.getProfile().getAppRating();
    }

    @Override
    public String getUserToken() {

        JProfile data = getDataFromReference();
        if (data == null || data.getProfile() == null)
            return null;

        return data.getProfile().getUserToken();
    }

    /**
     * Silently does nothing when no profile is loaded yet.
     */
    @Override
    public void setUserToken(String userToken) {
        JProfile data = getDataFromReference();
        if (data == null || data.getProfile() == null)
            return;
        data.getProfile().setUserToken(userToken);
    }

    /**
     * With no cached profile the update is dropped. Otherwise the new section is set in memory
     * first, so a failed save is only printed and the in-memory change remains.
     */
    @Override
    public void updateProfile(JUserProfile userProfile) {
        JProfile profile = getDataFromReference();
        if (profile == null)
            return;
        profile.setProfileData(userProfile);

        try {
            saveObjectToLocal(this.getLocalStoreKeyName(), profile);
        } catch (DataAdapterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one LBAdditionalFilter per org leaderboard filter, starting from its default. The
     * `continue` statements skip the whole loop iteration, so a filter is left out when the user
     * has no value for it: no matching age range, no gender, or no label in the filter's category.
     * LABEL_LIST filters are marked as radio. LABEL filters use their own ref as both code and
     * display text. Returns an empty list when no org info is loaded.
     */
    @Override
    public List<LBAdditionalFilter> getFilterList() {
        List<LBAdditionalFilter> list = new ArrayList<>();

        JOrgInfo orgInfo = getOrgInfo();
        if (orgInfo == null)
            return list;
        LeaderboardSettings settings = orgInfo.getLbSettings();

        for (LeaderboardFilter filter : settings.getFilters()) {
            LBAdditionalFilter af = LBAdditionalFilter.getDefault(filter);

            switch (filter.getType()) {
                case AGE_RANGE:
                    AgeRangeDisplayInfo info = getAgeRange();
                    if (info == null)
                        continue;
                    af.setCode(info.getCode());
                    af.setDisplayValue(info.getDescription());
                    break;
                case GENDER:
                    String gender = getPersonalDetails() == null ? null : getPersonalDetails().getGender();
                    if (gender == null)
                    continue;
                    String genderDesc = getPersonalDetails().getGenderText();
                    af.setCode(gender);
                    af.setDisplayValue(genderDesc);
                    break;
                case LABEL_CATEGORY:
                    LabelInfo labelInfo = getLabelInfo(filter.getRef());
                    if (labelInfo == null)
                        continue;
                    af.setCode(labelInfo.getCode());
                    af.setDisplayValue(labelInfo.getDescription());
                    break;
                case LABEL_LIST:
                    af.setDisplayType(LBFilterDisplayType.RADIO);
                    break;
                case LABEL:
                    af.setCode(filter.getRef());
                    af.setDisplayValue(filter.getRef());
                    break;
            }

            list.add(af);
        }

        // radio-type filters go first
        Collections.sort(list, new Comparator<LBAdditionalFilter>() {
            @Override
            public int compare(LBAdditionalFilter lhs, LBAdditionalFilter rhs) {
                boolean lhsRadio = lhs.getDisplayType() == LBFilterDisplayType.RADIO;
                boolean rhsRadio = rhs.getDisplayType() == LBFilterDisplayType.RADIO;
                if (lhsRadio == rhsRadio)
                    return 0;
                return lhsRadio ? -1 : 1;
            }
        });

        return list;
    }

	/**
	 * Falls back to 10000 steps when no profile has been loaded.
	 */
	@Override
	public int getRecommendedSteps() {
		JProfile data = getDataFromReference();
		if(data == null || data.getProfile()==null)			
			return 10000;
		return data.getProfile().getRecommendedSteps();
	}

    /**
     * Returns 0 when no profile is loaded, otherwise the profile's last weight-ask timestamp.
     */
    @Override
    public long getLastWeightAskTime() {
        JProfile profile = getDataFromReference();
        if(profile == null || profile.getProfile()==null)

            return 0;
        return profile.getProfile().getLastWeightAskTS();

    }

    /**
     * Gates come from the top-level object, not the profile section, so they are available when
     * that section is null.
     */
    @Override
    public FeatureGate getFeatureGate(AppFeature appFeature) {
        JProfile profile = getDataFromReference();
        if(profile == null || profile.getFeatureGates()==null)
            return null;

        return profile.getFeatureGates().getFeatureGateFor(appFeature);
    }

    /**
     * Returns null when the profile, its org info, or the org's default page is missing.
     */
    @Override
    public DefaultPageSettings getDefaultPageSettings() {
        JProfile profile = getDataFromReference();
        if(profile == null || profile.getOrgInfo()==null || profile.getOrgInfo().getDefaultPage()==null)
            return null;

        return profile.getOrgInfo().getDefaultPage();
    }

    @Override
    protected String getLocalStoreKeyName() {
        return LOCAL_STORE_KEYNAME;
    }

    /**
     * Fixed name of this data set as reported through getName.
     */
    @Override
    public String getName() {
        return "UserProfileData";
    }

}
