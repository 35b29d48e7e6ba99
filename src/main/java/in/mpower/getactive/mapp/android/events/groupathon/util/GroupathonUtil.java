/*
 * Static helpers for groupathon figures: route completion as an integer percentage, and whether a
 * member set has anyone, or one given user, in stealth mode.
 */
package in.mpower.getactive.mapp.android.events.groupathon.util;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonUserAPIResponse;

import java.util.Set;

public class GroupathonUtil {

    public static int getGroupathonCompletionPercentage(long completionMetreCount, double totalGroupathonRoutePathDistanceKM){
        // Completed metres are divided by the route length in metres, multiplied by 100 and
        // truncated, so 2500 m on a 10 km route gives 25. A zero route length gives Infinity,
        // which intValue turns into Integer.MAX_VALUE.
        return Double.valueOf((completionMetreCount / (totalGroupathonRoutePathDistanceKM * 1000.0D)) * 100.0D).intValue();
    }

    public static boolean isGroupInStealthMode(@NonNull Set<GroupathonUserAPIResponse.MyGroupMember> users) {
        if(!users.isEmpty()){
            for (GroupathonUserAPIResponse.MyGroupMember member: users) {
                if(member.isOnStealth()){
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isCurrentUserInStealthMode(@NonNull Set<GroupathonUserAPIResponse.MyGroupMember> users, @NonNull String currentUserData) {
        if(!users.isEmpty()){
            for (GroupathonUserAPIResponse.MyGroupMember member: users) {
                // A member counts only when on stealth and their user id equals currentUserData;
                // an empty set returns false.
                if(member.isOnStealth() && member.getUser().getId().equals(currentUserData)){
                    return true;
                }
            }
        }
        return false;
    }
}
