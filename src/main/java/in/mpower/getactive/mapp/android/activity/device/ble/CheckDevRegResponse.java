/*
 * Data holder for a response: a status code checked against the USER_STATUS constants, a user
 * profile, a device-info string, a message, and organisation settings that nest two disable flags,
 * an external-device flag, a nutrition-tip schedule and email registration rules. The top class
 * and its user and settings classes extend JSONAdapter and report validity through isValid; the
 * other nested classes are plain holders with getters. Fields start at null or -1, and getters
 * return those values until something sets them, except getErrormsg, which substitutes a default
 * text.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.List;

public class CheckDevRegResponse extends JSONAdapter {

    public static final int USER_STATUS_REGISTERED = 0;
    public static final int USER_STATUS_NOT_REGISTERED = 1;
    public static final int USER_STATUS_RGN_EXPIRED = 2;
    public static final int USER_STATUS_DEV_BLOCKED = 3;
    public static final int USER_STATUS_UNKNOWN_DEVICE = 4;

    public static final int CLIENT_UPGRADE_NOT_REQUIRED = 0;
    public static final int CLIENT_UPGRADE_REQUIRED = 1;

    /**
     * -1 lies outside 0..4, so an unset status makes isValid false.
     */
    private int userstatus = -1;
    private ChkDRUserInfo user = null;
    private String deviceinfo = null;
    private Message message = null;

    private OrgExtraInfo orgsettings = null;

    public OrgExtraInfo getOrgsettings() {
        return orgsettings;
    }

    public int getUserstatus() {
        return userstatus;
    }

    /**
     * Returns the same field as getOrgsettings.
     */
    public OrgExtraInfo getOrgSettings() {
        return orgsettings;
    }

    public void setUserstatus(int userstatus) {
        this.userstatus = userstatus;
    }

    public ChkDRUserInfo getUser() {
        return user;
    }

    public void setUser(ChkDRUserInfo user) {
        this.user = user;
    }

    public String getDeviceinfo() {
        return deviceinfo;
    }

    public void setDeviceinfo(String deviceinfo) {
        this.deviceinfo = deviceinfo;
    }

    @Override
    public boolean isValid() {
        // True for any code 0..4, e.g. 2 (USER_STATUS_RGN_EXPIRED), so validity means a recognised
        // code and not that the user is registered.
        return (userstatus >= USER_STATUS_REGISTERED && userstatus <= USER_STATUS_UNKNOWN_DEVICE);
    }

    public void setOrgSettings(OrgExtraInfo orgsettings) {
        this.orgsettings = orgsettings;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing response; type and data can
     * only be read through this class.
     */
    public class Message {
        private int type;
        private String data;

        public int getType() {
            return type;
        }

        public String getData() {
            return data;
        }
    }

    public Message getMessage() {
        return message;
    }

    /**
     * Profile values: strings start null and height, weight and goal start at -1.
     */
    public static class ChkDRUserInfo extends JSONAdapter {

        private String id = null;
        private String name = null;
        private String dob = null;
        private String gender = null;
        private int height = -1;
        private float weight = -1;
        private int goal = -1;
        private String dispname = null;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDob() {
            return dob;
        }

        public void setDob(String dob) {
            this.dob = dob;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public float getWeight() {
            return weight;
        }

        public void setWeight(float weight) {
            this.weight = weight;
        }

        public int getGoal() {
            return goal;
        }

        public void setGoal(int goal) {
            this.goal = goal;
        }

        @Override
        public boolean isValid() {
            // Valid as soon as id is non-null, even if every other field still holds its default.
            return (id != null);
        }

        /**
         * Reads dispname, the field that setDispname writes.
         */
        public String getDisplayName() {
            return dispname;
        }

        public void setDispname(String dispname) {
            this.dispname = dispname;
        }
    }

    /**
     * settings starts as a new Settings object, while regFields stays null unless assigned.
     */
    public static class OrgExtraInfo {

        private RegFields regFields = null;
        private Settings settings = new Settings();

        public Settings getSettings() {
            return this.settings;
        }

        public RegFields getRegFields() {
            return this.regFields;
        }

        /**
         * Defaults: external devices enabled, the other flags false and no nutrition-tip settings.
         */
        public static class Settings extends JSONAdapter {

            private boolean disablefb = false;
            private boolean disablegp = false;
            private boolean enable_ext_devices = true;
            private boolean registration_on_white_list = false;
            private NutritionTipSettings nutr_tip = null;

            public boolean isDisablefb() {
                return disablefb;
            }

            public void setDisablefb(boolean disablefb) {
                this.disablefb = disablefb;
            }

            public boolean isEnableExtDevices() {
                return this.enable_ext_devices;
            }

            public void setEnableExtDevices(boolean enableExtDevices) {
                this.enable_ext_devices = enableExtDevices;
            }

            public NutritionTipSettings getNutritionTipSettings() {
                return this.nutr_tip;
            }

            public void setNutritionTipSettings(NutritionTipSettings nutrTip) {
                this.nutr_tip = nutrTip;
            }

            public boolean isRegistrationOnWhiteList() {
                return this.registration_on_white_list;
            }

            public void setRegistrationOnWhiteList(boolean val) {
                this.registration_on_white_list = val;
            }

            public boolean isDisablegp() {
                return disablegp;
            }

            public void setDisablegp(boolean disablegp) {
                this.disablegp = disablegp;
            }

            @Override
            public boolean isValid() {
                // Accepts any content, since every field has a usable default.
                return true;
            }
        }

        public static class NutritionTipSettings {

            private boolean enabled = false;
            /**
             * The no-argument constructor keeps tips disabled every 7 days; the two-argument
             * constructor replaces both values.
             */
            private int freq_days = 7;

            public NutritionTipSettings() {

            }

            public NutritionTipSettings(boolean enabled, int freqDays) {
                super();
                this.enabled = enabled;
                this.freq_days = freqDays;
            }

            public boolean isEnabled() {
                return this.enabled;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            public int getFreq_days() {
                return this.freq_days;
            }

            public void setFreq_days(int freqDays) {
                this.freq_days = freqDays;
            }
        }

        /**
         * Holds only the email rules, which are null unless assigned.
         */
        public static class RegFields {

            private RegFieldEmail email = null;

            public RegFieldEmail getEmail() {
                return this.email;
            }
        }

        public static class RegFieldEmail {

            private String regexp = null;
            private List<String> domains = null;
            private String errormsg = null;

            public String getRegexp() {
                return this.regexp;
            }

            /**
             * Returns the stored list object itself, so changes a caller makes to it show up here.
             */
            public List<String> getDomains() {
                return this.domains;
            }

            /**
             * Falls back to "Invalid Email Id" when the message is null, empty or only whitespace,
             * e.g. "   ".
             */
            public String getErrormsg() {
                if (this.errormsg == null || this.errormsg.trim().length() == 0)
                    return "Invalid Email Id";
                return this.errormsg;
            }
        }
    }
}
