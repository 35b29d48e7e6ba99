/*
 * Declares the read and write view of a signed-in user's profile: personal and health details,
 * leaderboard settings and filters, labels and location, organization, device, rating, feature
 * gates and the user token. It extends Data typed on itself, so a UserProfile is handled through
 * the generic data machinery like other data sets. Most members are getters; only the picture,
 * location and token setters and updateProfile change the held profile.
 */
package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.data.Data;
import in.mpower.getactive.mapp.android.dataModel.AgeRangeDisplayInfo;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.dataModel.DefaultPageSettings;
import in.mpower.getactive.mapp.android.dataModel.FeatureGate;

import java.util.Date;
import java.util.List;

public interface UserProfile extends Data<UserProfile>{

    String getDisplayName();
    String getPicURL();
    String getPicURI();
    void setPicURI(String picURI);
    void setPicURL(String picURL);

    JUserProfile.JPersonalDetails getPersonalDetails();
    LeaderboardSettings getLeaderBoardSetttings();
    JUserProfile.JHealthDetails getHealthDetails();
    JAppPreferences getAppPreferences();
    List<AgeRangeDisplayInfo> getAgeRangeInfo();
    AgeRangeDisplayInfo getAgeRange();
    LeaderboardFilter getLeaderboardFilter();
    /**
     * Looks up a single label by its category, while the overload below returns every label of the
     * user.
     */
    LabelInfo getLabelInfo(String labelType);
    List<LabelInfo> getLabelInfo();
    LabelInfo getCurrentLocation();
    void setCurrentLocation(LabelInfo labelInfo);
    JDeviceInfo getDeviceInfo();

    //Organization data
    JOrgInfo getOrgInfo();

    //APP Rating
    JAppRating getAppRating();
    /**
     * Replaces the whole user-profile section with the given object rather than merging individual
     * fields.
     */
    void updateProfile(JUserProfile userProfile);

    /**
     * Returns the leaderboard filters prefilled with the user's own values.
     */
    List<LBAdditionalFilter> getFilterList();

    int getRecommendedSteps();
    long getLastWeightAskTime();

    /**
     * Returns the gate for the given feature, or null when none is known.
     */
    FeatureGate getFeatureGate(AppFeature ACTIVITY_MONITORING);

    DefaultPageSettings getDefaultPageSettings();

    Date getRegistrationDate();

    public String getUserToken();
    public  void setUserToken(String userToken);
}
