/*
 * Models a selfie contest post for Firebase Realtime Database, in three parts: a header of
 * ownership and moderation fields, a social part holding reactions, and a data part holding image
 * links. SelfiePostBuilder assembles all three and fills the creator, timestamps and status
 * itself. isValid then checks the header and data. Members marked Exclude are left out when
 * Firebase writes or reads the object.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.models;

import com.google.firebase.database.Exclude;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils.FirebaseSelfieUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.NoArgsConstructor;

@lombok.Data
public class SelfiePost implements Serializable {


   private Header header ;
   private Social social ;
   private Data data ;


    /**
     * Expects header and data to be non-null, as build sets them; the social part is not checked.
     */
    @Exclude
    public Boolean isValid()
    {
        return header.isValid() && data.isValid();
    }



    /**
     * Chainable setters collect caller values; build may follow any subset of them, leaving unset
     * fields null except the id.
     */
    public static class SelfiePostBuilder{

        /**
         * Stays null unless setId is called, in which case createHeader generates a random UUID
         * string instead.
         */
        private String id = null ;
        private String contestId ;
        private AccessType accessType ;
        private String thumbnail ;
        private String contentUrl ;

        public SelfiePostBuilder  setId(String id)
        {
            this.id = id ;
            return this ;
        }

        public SelfiePostBuilder  setThumbnail(String thumbnail)
        {
            this.thumbnail = thumbnail ;
            return this ;
        }

        public SelfiePostBuilder setContestId(String contest)
        {
            this.contestId = contest ;
            return this ;
        }
        public static SelfiePostBuilder builder() {
            return new SelfiePostBuilder();
        }
        public SelfiePostBuilder  setAccessType(AccessType accessType)
        {
            this.accessType = accessType ;
            return this ;
        }

        public SelfiePostBuilder setContentUrl(String contentUrl)
        {
            this.contentUrl = contentUrl;
            return this ;
        }



        /**
         * Each call makes a new post with fresh timestamps, and a new random id when none was set,
         * so two builds from one builder differ.
         */
        public SelfiePost build()
        {
            SelfiePost selfiePost =  new SelfiePost();
            selfiePost.setHeader(createHeader());
            selfiePost.setSocial(new Social());
            selfiePost.setData(createSelfieData());
            return selfiePost ;
        }

        private Header createHeader() {
            Header header = new Header();
            header.setId(id !=null  ? id  : UUID.randomUUID().toString() );
            header.setContestId(contestId);
            // The creator is not passed in but read from AuthManager at build time and masked.
            header.setCreatedBy(FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser()));
            header.setCreatedAt(System.currentTimeMillis());
            // New posts start as UPLOADED, not INITIATED.
            header.setStatus(Status.UPLOADED);
            header.setAccessType(accessType);
            // Reads the clock separately from createdAt, so the two values may differ by a few
            // milliseconds.
            header.setStatusUpdatedAt(System.currentTimeMillis());
            header.setDeleted(false);
            return header ;

        }

        private Data createSelfieData() {
             Data data = new Data();
             // The builder's content URL becomes imageUrl; without setContentUrl and setThumbnail
             // the built post fails isValid.
             data.setImageUrl(contentUrl);

             data.setThumbnail(thumbnail);
             return data;

        }



    }




    @lombok.Data
    public static class Header  implements Serializable {


        private AccessType accessType ;
        private String contestId ;
        private Long createdAt  ;
        private String createdBy ;
        private boolean deleted ;
        private String id  ;


        /**
         * Public field kept only in memory, since Exclude keeps it out of the stored record.
         */
        @Exclude

        public Long relScore ;

        private Status status ;
        private Long statusUpdatedAt;
        @Exclude
        private Long updatedAt ;
        @Exclude
        private Integer points;





        @Exclude
        public boolean isValid()
        {
            return  id != null && createdBy != null && createdAt != null && accessType !=null && contestId!=null  ;
        }

        @Exclude
        private boolean isValidStatus() {
            // Returns false for REJECTED and true for APPROVED; for any other status, true only
            // when createdBy equals the masked current user.
            if(status.equals(Status.REJECTED))
            {
                return false ;
            }
            else if (status.equals(Status.APPROVED))
            {
                return true ;
            }
            else if (createdBy.equals(FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser())))
            {
                return true ;
                }
            else { return false ;}
        }

    }

    @NoArgsConstructor
    @lombok.Data
    public static class Social implements Serializable {
        /**
         * Starts empty rather than null, so entries can be added straight away.
         */
        private Map<String, Map<String, Long>> userReactionMap = new HashMap<>();

        @Exclude
        public boolean isValid()
        {
            return true ;
        }
    }

    @NoArgsConstructor
    @lombok.Data
    public static class Data  implements Serializable{
        private String imageUrl ;
        private String thumbnail ;
        @Exclude
        public boolean isValid()
        {
            return imageUrl != null && thumbnail !=null;
        }

    }

    public enum  Status {
        INITIATED,
        UPLOADED,APPROVED,REJECTED
    }

    public enum AccessType {
        PUBLIC, PRIVATE
    }


    public enum  ContentType
    {
        IMAGE,VIDEO
    }

    public enum  ReactionType
    {
        LIKE
    }



}
