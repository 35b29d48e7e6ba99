/*
 * Carries the outcome of a user-triggered run action: either a success holding a data payload, or
 * a failure holding a RunErrorType and optionally a message meant for display. The constructors
 * pick the outcome: the data constructor sets success and both error constructors set failure.
 * Setters let callers change any field afterwards.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.model;

import in.mpower.getactive.mapp.android.events.runriot.marvel.RunErrorType;

public class UserInteractionResponse<T>{
    /**
     * Defaults to false, so only the data constructor or setSuccess makes it true.
     */
    private boolean isSuccess ;
    private T data;
    private RunErrorType errorType;

    private String userErrorDisplayMsg;

    public void setData(T data) {
        this.data = data;
    }

    public void setErrorType(RunErrorType errorType) {
        this.errorType = errorType;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public void setUserErrorDisplayMsg(String msg){
        userErrorDisplayMsg = msg;
    }

    public T getData() {
        return data;
    }

    public String getUserErrorDisplayMsg(){
        return userErrorDisplayMsg;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public RunErrorType getErrorType() {
        return errorType;
    }

    public UserInteractionResponse(T data){
        this.data = data;
        this.isSuccess = true;
    }

    public UserInteractionResponse(RunErrorType type){
        this.errorType = type;
        this.isSuccess = false;
    }

    public UserInteractionResponse(RunErrorType type, String errorMsg){
        this.errorType = type;
        this.isSuccess = false;
        this.userErrorDisplayMsg = errorMsg;
    }
}
