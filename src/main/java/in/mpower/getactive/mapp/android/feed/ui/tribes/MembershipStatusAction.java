/*
 * Maps a tribe's membership status, membership strategy, following flag and read access to the one
 * action state a screen should offer, and decides whether posts may be shown.
 * getMemberShipFollowingStatus copies the tribe's fields into static fields, and
 * checkMembershipStatus then reads those statics, so the two steps share state across all callers.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes;

import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.tribes.enums.MembersStatus;

public class MembershipStatusAction {
    /**
     * Set only by getMemberShipFollowingStatus and read by checkMembershipStatus. They hold values
     * from the last tribe passed in.
     */
    private static boolean isFollowing;
    private static Tribe.MembershipStatus memberStatus;
    private static Tribe.MembershipStrategy strategy;
    private static Tribe.TribeReadAccess readAccess;


    public static MembersStatus getMemberShipFollowingStatus(Tribe tribeItem){

        if (tribeItem == null) {
            return MembersStatus.NONE;
        }

        memberStatus = tribeItem.getMembershipStatus();
        strategy = tribeItem.getMembershipStrategy();
        isFollowing = tribeItem.isFollowingStatus();
        readAccess = tribeItem.getReadAccess();

        return checkMembershipStatus(tribeItem);

    }

    private static MembersStatus checkMembershipStatus(Tribe member) {

        if (member == null) {
            return MembersStatus.NONE;
        }

        if(memberStatus == null){
            return MembersStatus.NONE;
        }

        // JOINED, REQUEST_SENT and RECEIVED_INVITATION give the same results whether or not the
        // user follows. Only NOT_JOINED depends on following.
        if (isFollowing) {
            switch (memberStatus) {
                case JOINED:
                    return MembersStatus.LEAVE;
                case REQUEST_SENT:
                    return MembersStatus.REQUESTED;
                case RECEIVED_INVITATION:
                    return MembersStatus.INVITED;
                case NOT_JOINED:
                    // Example: following, not joined and INVITE_ONLY gives UNFOLLOW. Following and
                    // not joined with any other strategy gives JOIN_UNFOLLOW.
                    if (strategy == Tribe.MembershipStrategy.INVITE_ONLY) {
                        return MembersStatus.UNFOLLOW;
                    }
                    return MembersStatus.JOIN_UNFOLLOW;
            }
        } else {
            switch (memberStatus) {

                case JOINED:
                    return MembersStatus.LEAVE;
                case REQUEST_SENT:
                    return MembersStatus.REQUESTED;
                case RECEIVED_INVITATION:
                    return MembersStatus.INVITED;
                case NOT_JOINED:
                    // Not following and not joined: an open strategy with ALL read access gives
                    // JOIN_FOLLOW, an open strategy with MEMBERS gives JOIN, and invite-only with
                    // ALL gives FOLLOW. readAccess must be non-null when this branch is reached.
                    if (strategy != Tribe.MembershipStrategy.INVITE_ONLY && readAccess.equals(Tribe.TribeReadAccess.ALL)) {
                        return MembersStatus.JOIN_FOLLOW;
                    }else if(strategy != Tribe.MembershipStrategy.INVITE_ONLY && readAccess.equals(Tribe.TribeReadAccess.MEMBERS)){
                        return MembersStatus.JOIN;
                    }else if(readAccess.equals(Tribe.TribeReadAccess.ALL)){
                        return MembersStatus.FOLLOW;
                    }
            }
        }

        // Reached by an invite-only tribe with MEMBERS read access that the user does not follow,
        // and by any status the switch does not list.
        return MembersStatus.NONE;
    }

    /**
     * True when the user follows the tribe, has joined it, or the tribe is readable by all. A null
     * tribe gives false.
     */
    public static boolean showPosts(Tribe tribeResp) {
        return tribeResp != null && (tribeResp.isFollowingStatus() ||
                Tribe.MembershipStatus.JOINED == tribeResp.getMembershipStatus()
                         || Tribe.TribeReadAccess.ALL == tribeResp.getReadAccess());
    }
}
