/*
 * Groups the social side of a tile: comments, reactions, a view count and per-user view data,
 * mapped from the database with unknown fields ignored. isValid lets either comments or reactions
 * be absent, but rejects a present one that fails its own check.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class Social implements Serializable {

    public static final String COMMENT_KEY_NAME = "comments";
    public static final String VIEW_KEY_NAME = "viewData";
    public static final String REACTION_KEY_NAME = "reactions";

    private Comment comments;
    private Reaction reactions;
    private int views;
    private PostViewData viewData;

    public void setComments(Comment comments) {
        this.comments = comments;
    }

    public void setReactions(Reaction reactions) {
        this.reactions = reactions;
    }

    public void setViewData(PostViewData viewData) {
        this.viewData = viewData;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public Comment getComments() {
        return comments;
    }

    public Reaction getReactions() {
        return reactions;
    }

    public int getViews() {
        return views;
    }


    public PostViewData getViewData() {
        return viewData;
    }

    /**
     * viewData is not included in the output.
     */
    @Override
    public String toString() {
        return "Social{" +
                "comments=" + comments +
                ", reactions=" + reactions +
                ", views=" + views +
                '}';
    }

    /**
     * Returns true when both comments and reactions are null. A reaction object with an empty map,
     * or a comment object missing either map, makes it false; views and viewData are never
     * checked.
     */
    public boolean isValid() {
        if(comments != null && !comments.isValidCommentObject()) return false;
        if(reactions != null && !reactions.isValidReactionObject()) return false;

        return true;
    }
}
