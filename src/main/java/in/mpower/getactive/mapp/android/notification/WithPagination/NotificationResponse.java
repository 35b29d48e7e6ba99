package in.mpower.getactive.mapp.android.notification.WithPagination;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * One page of /notif/stream/page/limit: the page's notifications and the total the user has.
 */
@Getter
public class NotificationResponse {
    private List<Notification> notifications = new ArrayList<>();
    private Integer totalSize;
}
