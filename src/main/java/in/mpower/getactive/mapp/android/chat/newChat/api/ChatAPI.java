/*
 * Builds the current user's buddy participants from a cached JSON list and supplies the chat
 * expert list. Buddies are parsed from the string stored under the BUDDY_OBJECT_LIST key and keyed
 * by masked id. Experts come from local persistence first, then from the server. Server categories
 * are saved to persistence as they are mapped, so the next local read returns them.
 */
package in.mpower.getactive.mapp.android.chat.newChat.api;

import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ParticipantType;
import in.mpower.getactive.mapp.android.chat.newChat.models.BuddyList;
import in.mpower.getactive.mapp.android.chat.newChat.models.Expert;
import in.mpower.getactive.mapp.android.chat.newChat.models.ExpertCategoryResponse;
import in.mpower.getactive.mapp.android.chat.newChat.models.Participant;
import in.mpower.getactive.mapp.android.chat.newChat.realm.ChatExpertPersistence;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatAPI {

    /**
     * Returns a new instance on every call; the class holds no fields, so instances share nothing.
     */
    public static ChatAPI getInstance(){
        return new ChatAPI();
    }

    /**
     * Each buddy's user list is read by position, and missing trailing entries leave those fields
     * unset. For example, a list of two entries, id1 and name1, gives a participant with an id and
     * a name but no image. A buddy whose masked id matches an earlier one overwrites it in the
     * map. When parsing the stored string throws, the exception is printed and the still-empty map
     * is returned.
     */
    public Map<String, Participant> getBuddiesMapForCurrentUser() {
        Map<String, Participant> buddyListMap = new HashMap<>();

        BuddyList buddyList = null;
        try {
            buddyList = JSONAdapter.toObject((String) CommunicationHandler.getInstance().fetchData("BUDDY_OBJECT_LIST"), BuddyList.class);
            // A null parse result ends here with the empty map.
            if (buddyList == null) return buddyListMap;

            GALogger.i("BUDDY_LIST", "buddyList size: " + buddyList.getBuddies().size());

            for (BuddyList.BuddyData buddyData : buddyList.getBuddies()) {

                List<String> buddyInfo =  buddyData.getUser(); // Order : id, name, profile image

                Participant participant =  new Participant();

                if(buddyInfo.size() > 0) {
                    // id
                    participant.setParticipantId(buddyInfo.get(0));
                }

                if(buddyInfo.size() > 1) {
                    // name
                    participant.setName(buddyInfo.get(1));
                }

                if(buddyInfo.size() > 2) {
                    // image
                    participant.setImage(CommonUtil.getImageUrl(buddyInfo.get(2)));
                }

                participant.setParticipantType(ParticipantType.USER);

                buddyListMap.put(ChatUtil.maskIt(participant.getParticipantId()), participant);

            }
        } catch (DataAdapterException exception) {
            exception.printStackTrace();
        }

        return buddyListMap;
    }

    // Expert Meta cache logic
    public static Observable<List<Expert>> fetchExperts(){
        // The local list is read as soon as this method is called, not on subscribe. An empty
        // local list is filtered out, so a subscriber gets the local list and then the server
        // list, or only the server list when nothing is stored.
        return Observable
                .just(fetchExpertsFromLocalPersistence())
                .filter(list -> Assert.isNonEmpty(list))
                .concatWith(fetchExpertsFromServer());
    }

    public static List<Expert> fetchExpertsFromLocalPersistence(){
        List<Expert> experts = new ArrayList<>();

        List<ChatExpertPersistence> persistences = ChatExpertPersistence.findAll();
        if(Assert.isNonEmpty(persistences)){

            for(ChatExpertPersistence persistence : persistences){
                experts.add(persistence.toExpert());
            }
        }

        return experts;
    }

    public static Observable<List<Expert>> fetchExpertsFromServer(){
        return new DataDownloadManager.DownloadRequest.Builder("https://app.example/api/chat/expert/category", null)
                .asUserMode()
                .method(HTTP_METHOD.GET)
                .asJSON(ExpertCategoryResponse.class)
                .header("X-GA-CHAT-EXP", "1")
                .asObservable(DataDownloadManager.getInstance())
                .map(data -> {
                    List<Expert> experts = new ArrayList<>();

                    // A failed response yields an empty list and saves nothing.
                    if(!data.isSuccess()){
                        return experts;
                    }

                    for(ExpertCategoryResponse.ExpertCategoryItem item : ((ExpertCategoryResponse) data.data).getCategories()){
                        // Each item is saved and then converted back from its persisted form, so
                        // the emitted experts match what a later local read returns.
                        ChatExpertPersistence persistence = ChatExpertPersistence.toChatExpertPersistence(item);
                        persistence.save();
                        experts.add(persistence.toExpert());
                    }
                    return experts;
                });
    }
}
