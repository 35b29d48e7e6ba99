/*
 * Data object for a user's task as the server describes it, read and written field by field
 * through its accessors. Gson fills it by field name, except that the JSON keys status and type
 * feed userTaskStatus and taskType. The static factory builds a local instance with no progress
 * yet, turning millisecond times into local date-time strings.
 */
package in.mpower.getactive.mapp.android.rewards.model.task;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lombok.NonNull;

/**
 * Server model of a user's task and its progress.
 */
public class UserTaskResponse {

    private String id;

    private String measure;

    @SerializedName("status")
    private String userTaskStatus;

    private int value;

    private int target;

    @SerializedName("type")
    private String taskType;
    /**
     * Times are kept as text; the factory writes them as yyyy-MM-dd'T'HH:mm:ss with no zone or
     * milliseconds.
     */
    private String refTime;
    private String expiryTime;

    public UserTaskResponse() {
    }

    public String getId() {
        return this.id;
    }

    public String getTaskType() {
        return this.taskType;
    }

    public String getMeasure() {
        return this.measure;
    }

    public String getUserTaskStatus() {
        return this.userTaskStatus;
    }

    public int getValue() {
        return this.value;
    }

    public int getTarget() {
        return this.target;
    }

    public String getRefTime() {
        return this.refTime;
    }

    public String getExpiryTime() {
        return this.expiryTime;
    }

    public void setExpiryTime(String expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public void setRefTime(String refTime) {
        this.refTime = refTime;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setUserTaskStatus(String userTaskStatus) {
        this.userTaskStatus = userTaskStatus;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public static UserTaskResponse getDefaultTaskResponseWithGivenRefTime(long refTimeInMillis, long expiryTimeInMillis, int target, @NonNull String measure) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Formatting uses the device's default zone, so on a UTC device refTimeInMillis 0 becomes
        // 1970-01-01T00:00:00, while other zones give their local wall time for the same instant.
        dateFormat.setTimeZone(TimeZone.getDefault());
        UserTaskResponse taskResponse = new UserTaskResponse();
        taskResponse.setId("Dummy Task");
        taskResponse.setUserTaskStatus(UserTaskStatus.IN_PROGRESS.name());
        taskResponse.setRefTime(dateFormat.format(new Date(refTimeInMillis)));
        taskResponse.setExpiryTime(dateFormat.format(new Date(expiryTimeInMillis)));
        taskResponse.setValue(0);
        taskResponse.setTarget(target);
        taskResponse.setMeasure(measure);
        return taskResponse;
    }
}
