/*
 * Fetches one team's members for a trek as an RxJava Single. The request is serialized to JSON,
 * URL-encoded into a query parameter and downloaded with a blocking DataDownloadManager call
 * inside Single.create, so the work runs on whichever scheduler the caller subscribes on. A
 * successful response is copied and sorted before it is emitted. A failed status, missing data or
 * a DataException ends the Single with an error.
 */
package in.mpower.getactive.mapp.android.events.groupathon.leaderboard.team_details;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.events.data.JGroupTrekData;
import in.mpower.getactive.mapp.android.events.groupathon.JGroupMembersRequest;

import io.reactivex.Single;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class LeaderTeamDetailsRepository {
    public static Single<List<JGroupTrekData.JUserGroup.GroupMember>> getGroupMembersData(
            @NonNull String groupId, @NonNull String trekId) {
        return Single.create(emitter -> {
            try {
                JGroupMembersRequest request = new JGroupMembersRequest();
                request.setGroupid(groupId);
                request.setTrekid(trekId);

                // The whole request JSON is URL-encoded so it travels as the single value of the
                // userdata query parameter.
                String userDataUrl = "https://www.service.example/api/0.1/user/data/trek/fetchgroupmembers?userdata="
                        + URLEncoder.encode(request.toJSON());

                DataDownloadManager.DownloadRequest.Builder builder
                        = new DataDownloadManager.DownloadRequest.Builder(userDataUrl, null);

                DataDownloadManager.DownloadRequest downloadRequest = builder.asJSON(JGroupTrekData.JUserGroup.class)
                        .asUserMode().method(HTTP_METHOD.GET).build();

                // This call blocks until the download finishes, so the caller must subscribe off
                // the main thread.
                DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(downloadRequest);
                if (status.isSuccess() && status.data != null) {
                    // The users are copied into a new ArrayList so that the sort below does not
                    // reorder the list held by the parsed response.
                    List<JGroupTrekData.JUserGroup.GroupMember> memberDataList = new ArrayList<>(((JGroupTrekData.JUserGroup) status.data).getUsers());

                    // Highest distance first
                    Collections.sort(memberDataList, (o1, o2) -> Integer.compare(o2.getDistance(), o1.getDistance()));
                    emitter.onSuccess(memberDataList);
                } else {
                    if (!emitter.isDisposed()) {
                        // A download that did not succeed, or that succeeded with null data, is
                        // reported as this generic error.
                        emitter.onError(new Exception("Unable to fetch Data"));
                    }
                }
            } catch (DataException e) {
                // Only DataException is caught here; RxJava passes other exceptions thrown inside
                // Single.create to onError on its own.
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }

        });
    }
}
