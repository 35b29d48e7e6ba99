/*
 * Builds the data behind the More bottom sheet. loadData() reads the user profile from
 * ProfileDataManager and posts the display name and picture URL. It then posts the ordered list of
 * menu entries, adding the Program entry only when the org info has a valid URL. The fragment
 * observes these three LiveData fields.
 */
package in.mpower.getactive.mapp.android.common.more;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.R;
import in.mpower.getactive.mapp.android.common.profile.JOrgInfo;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.ArrayList;
import java.util.List;

public class MoreScreenViewModel extends AndroidViewModel {

    /**
     * All three are filled with postValue, so loadData can run off the main thread; observers see
     * the values on a later main-thread pass.
     */
    MutableLiveData<List<MoreItemData>> moreItemListLiveData = new MutableLiveData<>();
    MutableLiveData<String> nameLiveData = new MutableLiveData<>();
    MutableLiveData<String> imageUrlLiveData = new MutableLiveData<>();

    public MoreScreenViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<List<MoreItemData>> getMoreItemListLiveData(){
        return moreItemListLiveData;
    }

    public MutableLiveData<String> getNameLiveData() {
        return nameLiveData;
    }

    public MutableLiveData<String> getImageUrlLiveData() {
        return imageUrlLiveData;
    }

    void loadData() {
        processProfile();

        processMoreItem();
    }

    private void processProfile() {
        UserProfile profile = ProfileDataManager.getInstance().getData(null);
        // There are no null checks, so a missing profile or personal details throws here.
        String name = profile.getPersonalDetails().getDisplayName();
        String url = profile.getPicURI();

        nameLiveData.postValue(name);
        imageUrlLiveData.postValue(url);
    }

    /**
     * The order here is the grid order, so the list has 7 entries, or 8 with Program between
     * Badges and Tribe.
     */
    private void processMoreItem() {
        JOrgInfo info =  ProfileDataManager.getInstance().getData(null).getOrgInfo();
        final List<MoreItemData> data = new ArrayList<>();

        data.add(new MoreItemData("Buddies", R.drawable.buddies_icon, MoreType.BUDDIES));
        data.add(new MoreItemData("Settings", R.drawable.settings_icon, MoreType.SETTINGS));
        data.add(new MoreItemData("Get In Touch", R.drawable.getintouch_icon, MoreType.GET_IN_TOUCH));
        data.add(new MoreItemData("Bookmark", R.drawable.bookmark_icon, MoreType.BOOKMARK));
        data.add(new MoreItemData("Badges", R.drawable.badges_icon, MoreType.BADGES));
        // Program is added only when Assert.isValid accepts more_info_url, and it is the only
        // entry that carries a URL.
        if (Assert.isValid(info.getMore_info_url())) {
            data.add(new MoreItemData("Program", R.drawable.program_icon, MoreType.PROGRAM, info.getMore_info_url()));
        }
        data.add(new MoreItemData("Tribe", R.drawable.tribe_icon, MoreType.TRIBE));
        data.add(new MoreItemData("Checkin", R.drawable.checkin_icon, MoreType.CHECK_IN));

        moreItemListLiveData.postValue(data);
    }

    /**
     * A non-static inner class holding one menu entry. imageName is a drawable resource id, and
     * Url stays null unless the four-argument constructor is used.
     */
    class MoreItemData {
        public String getTitle() {
            return title;
        }

        public int getImageName() {
            return imageName;
        }

        String title;
        int imageName;
        MoreType type;

        public MoreType getType() {
            return type;
        }

        String Url;

        public String getUrl(){
            return Url;
        }


        MoreItemData(String title, int imageRes, MoreType type) {
            this.title = title;
            this.imageName = imageRes;
            this.type = type;
        }

        MoreItemData(String title, int imageRes, MoreType type, String url) {
            this.title = title;
            this.imageName = imageRes;
            this.type = type;
            this.Url = url;
        }
    }
}
