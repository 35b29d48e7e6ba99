/*
 * Holds a user's profile: ids, image name and URL, health, personal and social-network details,
 * app preferences, rating state, a token, step target, labels and a registration date. The nested
 * classes JSNData, JHealthDetails and JPersonalDetails each carry their own isValid rule. The
 * outer isValid always returns true. Labels are found by category through
 * getLabelInfoFromCategory.
 */
package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.dataModel.AgeRangeDisplayInfo;

import java.util.Date;
import java.util.List;

/**
 * Data structure to hold the user's profile information
 *
 */
public class JUserProfile extends JSONAdapter {
    private String id = null;
    private String imageuri = null; // filename
    private String imageURL = null; // download URL
    private JHealthDetails healthdetails = null;
    private JPersonalDetails personaldetails = null;
    private JAppPreferences appPreferences = null;
    private JAppRating appRating = null;
    private String userToken = null;
    private JSNData sndata = null;
    /**
     * Defaults to 10000 when no other value is set.
     */
    private int recommendedSteps = 10000;
    /**
     * -1 means no weight prompt timestamp has been recorded.
     */
    private long lastWeightAskTS = -1;
    private List<AgeRangeDisplayInfo> ageRangeList=null;
    private List<LabelInfo> labelList = null;
    private LabelInfo location  = null;
    private Date registrationDate = null;

    public String getId() {
        return id;
    }

    public JSNData getSndata() {
        return sndata;
    }

    public List<AgeRangeDisplayInfo> getAgeRangeList() {
        return ageRangeList;
    }

    public List<LabelInfo> getLabelList() {
        return labelList;
    }

    public LabelInfo getLocation() {
        return location;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }

    public JUserProfile() {

    }

    public JAppPreferences getAppPreferences() {
        return appPreferences;
    }

    public void setAppPreferences(JAppPreferences prefs) {
        appPreferences = prefs;
    }

    public JHealthDetails getHealthDetails() {
        return healthdetails;
    }

    public void setHealthDetails(JHealthDetails hd) {
        this.healthdetails = hd;
    }

    public JPersonalDetails getPersonalDetails() {
        return personaldetails;
    }

    public void setPersonalDetails(JPersonalDetails pd) {
        this.personaldetails = pd;
    }

    public void setSNData(JSNData data) {
        sndata = data;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getImageURI() { return imageuri; }

    public void setImageURI(String i) { imageuri = i; }

    public void setLocation(LabelInfo hometown) {
        this.location = hometown;
    }

    public JAppRating getAppRating() {
        return appRating;
    }

    public int getRecommendedSteps() {
        return recommendedSteps;
    }

    public long getLastWeightAskTS() {
        return lastWeightAskTS;
    }

    public void setImageURL(String i) {
        this.imageURL = i;
    }


    /**
     * Goes through labelList in order and returns the first label whose category matches ignoring
     * case. It returns null if the list or category fails the Assert checks, or if no label
     * matches. For example, "city" finds a label with category "CITY".
     */
    public LabelInfo getLabelInfoFromCategory(String category){
        if(Assert.isNonEmpty(labelList) && Assert.isValid(category)){
            for(LabelInfo labelInfo: labelList){
                if(category.equalsIgnoreCase(labelInfo.getCategory())){
                    return labelInfo;
                }
            }
        }else{
            return null;
        }
        return null;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * Is the object valid?
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Stores the social-network token status as a code string, with conversion through
     * SN_ACCESSTOKEN_STATUS.
     */
    public static class JSNData extends JSONAdapter {
        private String fbaccesstoken = null; // facebook access token
        private String fbaccesstokenstatus = null; // below statuses

        public String getFBAccessToken() {
            return fbaccesstoken;
        }

        public void setFBAccessToken(String t) {
            fbaccesstoken = t;
        }

        @Override
        public boolean isValid() {
            // Valid if either the token or its status is present.
            return fbaccesstoken != null || fbaccesstokenstatus != null;
        }

        public SN_ACCESSTOKEN_STATUS getFBAccessTokenStatus() {
            return SN_ACCESSTOKEN_STATUS.getByCode(fbaccesstokenstatus);
        }

        public void setFBAccessTokenStatus(SN_ACCESSTOKEN_STATUS ts) {
            // A null status clears the stored code.
            fbaccesstokenstatus = ts == null ? null : ts.getCode();
        }

        // constants

        public static enum SN_ACCESSTOKEN_STATUS {
            /**
             * Each constant maps to the lower-case code stored in the profile. DONTASKME's code is
             * "donotask", not its own name.
             */
            ACTIVE("active"), EXPIRED("expired"), OPTEDOUT("optedout"), DONTASKME("donotask"), NONE("none");

            private String code = null;

            private SN_ACCESSTOKEN_STATUS(String code) {
                this.code = code;
            }

            public String getCode() {
                return code;
            }

            /**
             * Matching is exact and case-sensitive. Null or an unknown code such as "Active"
             * returns null, not NONE.
             */
            public static SN_ACCESSTOKEN_STATUS getByCode(String code) {
                if (null == code) return null;
                if (ACTIVE.getCode().equals(code)) return ACTIVE;
                if (EXPIRED.getCode().equals(code)) return EXPIRED;
                if (OPTEDOUT.getCode().equals(code)) return OPTEDOUT;
                if (DONTASKME.getCode().equals(code)) return DONTASKME;
                if (NONE.getCode().equals(code)) return NONE;
                return null;
            }
        }
    }

    public static class JHealthDetails extends JSONAdapter {
        private List<String> conditions = null;
        /**
         * -1 marks weight and height as not yet set.
         */
        private float weight = -1;
        private float height = -1;

        public JHealthDetails() {

        }

        public List<String> getConditions() {
            return conditions;
        }

        public void setConditions(List<String> conditions) {
            this.conditions = conditions;
        }

        public float getWeight() {
            return weight;
        }

        public void setWeight(float weight) {
            this.weight = weight;
        }

        public float getHeight() {
            return height;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        /**
         * Is the object valid?
         */
        @Override
        public boolean isValid() {
            // Both values must be positive, so the -1 defaults or a zero make the object invalid.
            return weight > 0 && height > 0;
        }
    }


    public static class JPersonalDetails extends JSONAdapter {
        private String id = null;
        private String name = null;
        private String dispname = null;
        private String gender = null;
        private String city = null;
        private String country = null;
        private String phone = null;
        private String altemail = null;
        private Date dob = null;
        private String ageRange=null;
        private String profession=null;
        private String timezone=null;



        /**
         * Returns the same field as getDisplayName.
         */
        public String getDispname() {
            return dispname;
        }

        public String getAgeRange() {
            return ageRange;
        }


        public JPersonalDetails() {

        }

        public String getName() {
            return name;
        }

        public void setName(String n) {
            name = n;
        }

        public String getGender() {
            return gender;
        }

        /**
         * Upper-cases gender and maps "M"/"MALE" to "Male" and "F"/"FEMALE" to "Female". Any other
         * text, including "", gives "Other". gender must be non-null, or toUpperCase throws.
         */
        public String getGenderText(){
            switch (gender.toUpperCase()){
                case "M":
                case "MALE":
                    return "Male";
                case "F":
                case "FEMALE":
                    return "Female";
                default:
                    return "Other";
            }
        }

        public void setGender(String g) {
            gender = g;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String c) {
            city = c;
        }

        public String getCountry() {
            return country;
        }


        public void setCountry(String c) {
            country = c;
        }

        public String getPhone() {
            return phone;
        }


        public void setPhone(String p) {
            phone = p;
        }

        public String getAltemail() {
            return altemail;
        }


        public void setAltemail(String e) {
            altemail = e;
        }

        public Date getDOB() {
            return dob;
        }


        public void setDOB(Date date) {
            dob = date;
        }


        /**
         * Is the object valid?
         */
        @Override
        public boolean isValid() {
            // Only a name is required, and all other personal fields may be null.
            return (name != null);
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getProfession() {
            return profession;
        }

        public void setProfession(String profession) {
            this.profession = profession;
        }

        public String getDisplayName() {
            return dispname;
        }

        public void setDisplayName(String displayName) {
            this.dispname = displayName;
        }

        public String getTimeZone() {
            return timezone;
        }

        public void setTimeZone(String timeZone) {
            this.timezone = timeZone;
        }
    }
}
