package in.mpower.getactive.mapp.android.leaderboard.newLB;

import in.mpower.getactive.mapp.android.leaderboard.data.LEADERBOARD_TYPE;

public class LeaderboardRequest {


    private LEADERBOARD_TYPE lbType;
    private int pageNumber;




    private int leftFlanks;
    private int rightFlanks;



    public void setLbType(LEADERBOARD_TYPE lbType) {
        this.lbType = lbType;
    }

    public void setLeftFlanks(int leftFlanks) {
        this.leftFlanks = leftFlanks;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setRequestString(String requestString) {
        this.requestString = requestString;
    }

    public void setRightFlanks(int rightFlanks) {
        this.rightFlanks = rightFlanks;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    /**
     * Builds the request by copying every builder field. A builder setter that was never called
     * leaves its int field at 0 and its String field at null. For example, setPageNumber(2) alone
     * gives page 2, both flanks 0 and a null url.
     */
    public LeaderboardRequest(LBRequestBuilder builder) {
        this.lbType = builder.lbType;
        this.pageNumber = builder.pageNumber;
        this.leftFlanks = builder.leftFlanks;
        this.rightFlanks = builder.rightFlanks;
        this.url = builder.url;
        this.requestString = builder.requestString;
        this.when = builder.when;
        this.userId = builder.userId;
        this.refId = builder.refId;
    }

    private String url;
    private String requestString;
    private String when;
    private String userId;
    private String refId;

    public LEADERBOARD_TYPE getLbType() {
        return lbType;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getLeftFlanks() {
        return leftFlanks;
    }

    public int getRightFlanks() {
        return rightFlanks;
    }

    public String getUrl() {
        return url;
    }

    public String getRequestString() {
        return requestString;
    }

    public String getWhen() {
        return when;
    }

    public String getUserId() {
        return userId;
    }

    public String getRefId() {
        return refId;
    }

    /**
     * Each setter stores its argument unchanged and returns this builder, so calls can be chained
     * in any order. Calling a setter again overwrites the earlier value. There is no build method:
     * the finished builder goes to the LeaderboardRequest constructor.
     */
    public static class LBRequestBuilder {
        private String userId;
        private int leftFlanks;
        private int rightFlanks;
        private LEADERBOARD_TYPE lbType;
        private int pageNumber;
        private String url;
        private String requestString;
        private String when;
        private String refId;

        public LBRequestBuilder() {
        }

        public LBRequestBuilder setLbType(LEADERBOARD_TYPE lbType) {
            this.lbType = lbType;
            return this;
        }

        public LBRequestBuilder setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
            return this;
        }

        public LBRequestBuilder setLeftFlanks(int leftFlanks) {
            this.leftFlanks = leftFlanks;
            return this;
        }

        public LBRequestBuilder setRightFlanks(int rightFlanks) {
            this.rightFlanks = rightFlanks;
            return this;
        }

        public LBRequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public LBRequestBuilder setRequestString(String requestString) {
            this.requestString = requestString;
            return this;
        }

        public LBRequestBuilder setWhen(String when) {
            this.when = when;
            return this;
        }

        public LBRequestBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public LBRequestBuilder setRefId(String refId) {
            this.refId = refId;
            return this;
        }
    }
}
