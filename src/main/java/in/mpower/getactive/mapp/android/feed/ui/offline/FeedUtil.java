/*
 * Stateless helpers for the feed writer: converting user ids to and from a form usable as Firebase
 * keys, reading the logged-in user's id, profile and buddy list from app singletons, and the
 * current time. getDefaultInstance returns a new instance each time.
 */
package in.mpower.getactive.mapp.android.feed.ui.offline;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.feed.firebase.enums.TileType;
import in.mpower.getactive.mapp.android.feed.ui.attachment.GenerateUniqueTileId;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FeedUtil {

    public static FeedUtil getDefaultInstance(){
        return new FeedUtil();
    }

    /**
     * Replaces each '@', '.', '$' and '#' with its WildChar text so the id can serve as a Firebase
     * key. A null id throws IllegalStateException, which is the case when no user is logged in.
     */
    public String getEncodedId(String emailId){

        if(emailId == null){

            throw  new IllegalStateException("user email id not found for logged in user");
        }

        return emailId.replace("@", WildChar.AT_THE_RATE.toString())
                .replace(".", WildChar.DOT.toString())
                .replace("$", WildChar.DOLLAR.toString())
                .replace("#", WildChar.HASH.toString());
    }

    /**
     * Swaps the WildChar texts back; the round trip restores the id only if the original contained
     * none of those texts.
     */
    public String decodeEmail(String encodedEmail){
        return encodedEmail.replace( WildChar.AT_THE_RATE.toString(), "@")
                .replace( WildChar.DOT.toString(), ".")
                .replace( WildChar.DOLLAR.toString(), "$")
                .replace( WildChar.HASH.toString(), "#");
    }

    /**
     * Copies the set stored under BUDDY_LIST in CommunicationHandler into a new list, and returns
     * an empty list when nothing is stored. The stored object must be a Set of Strings for the
     * cast to succeed.
     */
    public List<String> getBuddiesListForCurrentUser(){

        List<String> buddies = new ArrayList<>();

        Object object = CommunicationHandler.getInstance().fetchData("BUDDY_LIST");

        if(object == null ){
            return buddies;
        }
        buddies.addAll( (Set<String>) object );

        return buddies;
    }

    /**
     * Returns the tile header's own buddies list, not a copy, or a new empty list when it is null
     * or empty.
     */
    public List<String> getBuddiesList(TileItem tileItem){

        List<String> buddies = new ArrayList<>();

        if ( tileItem.getHeader().getBuddies() == null || tileItem.getHeader().getBuddies().isEmpty()){
            return buddies;
        }

        return tileItem.getHeader().getBuddies();
    }

    public long getCurrTimeMillis(){
        return System.currentTimeMillis();
    }

    public String getCurrentUserId(){
        return AuthManager.getInstance().getCurrentLoggedInUser();
    }

    /**
     * Builds a User from the logged-in id, profile name and picture URL, typed USER. It returns
     * null when there is no profile or no personal details, and callers then write that null.
     */
    public User getCurrentUser(){

        UserProfile userProfile = ProfileDataManager.getInstance().getData(null);

        if( userProfile == null || userProfile.getPersonalDetails() == null){
            return null;
        }

        User user = new User();

        user.setId( AuthManager.getInstance().getCurrentLoggedInUser());
        user.setName( userProfile.getPersonalDetails().getName());
        user.setImageUrl(  userProfile.getPicURL());
        user.setUserType("USER");

        return user;
    }

    public String getTileId(TileType tileType){
        return GenerateUniqueTileId.getUniqueId(tileType);
    }
}
