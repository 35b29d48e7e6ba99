/*
 * Supports feed display: it builds the reaction summary line for a tile, decides whether a tile is
 * shown, greyed out or hidden, and converts dp to px. The reaction and visibility helpers compare
 * ids with the logged-in user id from AuthManager. getReactionText depends on didIReact and
 * getFirstReactorOtherThanMe to put the current user first as "You".
 */
package in.mpower.getactive.mapp.android.feed.utils;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.feed.ui.TILE_VISIBILITY_STATUS;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.UserReacted;

import java.util.Collection;
import java.util.Iterator;

public final class FeedUtils {

    //TILE REACTIONS
    public static String getReactionText(Collection<UserReacted> reactionList) {
        // Whatever Assert.isNonEmpty rejects gets the prompt text instead of a summary.
        if (!Assert.isNonEmpty(reactionList)) {
            return "Be the first one to like";
        }
        String resultText = "";

        final int reactionSize = reactionList.size();
        StringBuilder builder;

        Iterator<UserReacted> iterator = reactionList.iterator();
        // If the current user reacted, "You" leads; otherwise the first element's first name
        // leads. In that case the iterator has advanced past the first element.
        boolean isMyReaction = didIReact(reactionList);
        String reactedText = isMyReaction ? "You" : getFirstNameFromFullName(iterator.next()
                .getUser().getName());
        if (reactionSize == 1) {
            resultText = reactedText;
            return resultText;
        }

        //2 or more reactions
        builder = new StringBuilder(reactedText);
        builder.append(" & ");
        // With exactly two reactions, the second name is the first reactor who is not the current
        // user when "You" leads, or the second element otherwise.
        if (reactionSize == 2) {
            UserReacted nextReactionObject = isMyReaction ?
                    getFirstReactorOtherThanMe(reactionList) : iterator.next();
            String otherUserText = getFirstNameFromFullName(nextReactionObject.getUser()
                    .getName());
            builder.append(otherUserText);
        } else {
            // With three or more reactions, the count excludes the leading name, so 5 reactions
            // read "<name> & 4 others" or "You & 4 others".
            builder.append(reactionSize - 1);
            builder.append(" others");
        }
        resultText = builder.toString();
        return resultText;
    }

    /**
     * Matches ids without regard to case, skips null reactions, users and ids, and stops at the
     * first match.
     */
    public static boolean didIReact(Collection<UserReacted> reactionList) {
        String userId = AuthManager.getInstance().getCurrentLoggedInUser();
        boolean iReacted = false;
        for (UserReacted reaction : reactionList) {
            if (reaction != null && reaction.getUser()!= null && reaction.getUser().getId() != null &&
                    reaction.getUser().getId().equalsIgnoreCase(userId)) {
                iReacted = true;
                break;
            }
        }
        return iReacted;
    }

    /**
     * Compares ids exactly, with case mattering, and does not check for null. Returns null when
     * every reaction belongs to the current user or the list is empty.
     */
    public static UserReacted getFirstReactorOtherThanMe(Collection<UserReacted> reactionList) {
        UserReacted rxd = null;
        String userId = AuthManager.getInstance().getCurrentLoggedInUser();
        for (UserReacted reaction : reactionList) {
            if (!reaction.getUser().getId().equals(userId)) {
                rxd = reaction;
                break;
            }
        }
        return rxd;
    }

    public static String getFirstNameFromFullName(String fullName) {
        String firstName = "";
        if (!Assert.isValid(fullName)) {
            return firstName;
        }
        // Trims the name, then splits on single spaces and keeps the first piece, so " alpha beta
        // " gives "alpha".
        String[] splitBySpace = fullName.trim().split(" ");
        return splitBySpace[0];
    }

    //TILE

    public static TILE_VISIBILITY_STATUS hidePost(TileItem tileItem) {
        // other users' posts are hidden until their sync status is 2
        if (!isCurrentUser(tileItem) && tileItem.getHeader().getSyncStatus() != 2) {
            return TILE_VISIBILITY_STATUS.HIDE;
        }
        // own posts are greyed out until their sync status is 2
        if (tileItem.getHeader().getSyncStatus() != 2) {
            // A tile that reaches this check with a status other than 2 belongs to the current
            // user, because other users' unsynced tiles have already returned HIDE.
            return TILE_VISIBILITY_STATUS.GREY_OUT;
        }
        return TILE_VISIBILITY_STATUS.SHOW;
    }

    /**
     * Compares the tile creator's id with the logged-in id without regard to case; the header, the
     * creator and the creator id must all be non-null.
     */
    private static boolean isCurrentUser(TileItem tileItem) {
        String userId = AuthManager.getInstance().getCurrentLoggedInUser();
        return tileItem.getHeader().getCreatedBy().getId().equalsIgnoreCase(userId);
    }

    //HELPER
    public static int dp2px(Context context, float dip) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel; for example,
        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        int px = (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
        return px;
    }

    public static void clearOnLogout() {
        // Only signs out of FirebaseAuth; it does not touch the AuthManager session.
        FirebaseAuth.getInstance().signOut();
    }
    //ENDHELPER
}
