/*
 * Immutable carrier of the contest id, selfie id and content URI string for one selfie upload,
 * fixed by the constructor and exposed only through getters.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.models;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.Serializable;

public class SelfieUploadInfo extends JSONAdapter  implements Serializable {
    private String contestId ;
    private String selfieId ;
    private String uriString ;

    public String getContestId() {
        return contestId;
    }

    public String getSelfieId() {
        return selfieId;
    }

    public String getUriString() {
        return uriString;
    }




    public SelfieUploadInfo(String contestId,String selfieId,String uriString)
    {
        this.contestId = contestId ;
        this.selfieId = selfieId ;
        this.uriString = uriString ;
    }

    @Override
    public boolean isValid() {
        // Always true, so instances with null fields still count as valid.
        return true ;
    }
}
