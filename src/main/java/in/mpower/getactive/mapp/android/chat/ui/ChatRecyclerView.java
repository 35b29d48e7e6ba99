/*
 * RecyclerView subclass that reports its first and last visible item positions by asking its
 * layout manager.
 */
package in.mpower.getactive.mapp.android.chat.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class ChatRecyclerView extends RecyclerView {

    public ChatRecyclerView(Context context) {
        super(context);
    }

    public ChatRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Casts the layout manager to LinearLayoutManager, so one of that type must be set first. With
     * no visible items, RecyclerView.NO_POSITION (-1) comes back.
     */
    public int getLastPosition(){
      return ((LinearLayoutManager)getLayoutManager()).findLastVisibleItemPosition();
    }
    public int getFirstItemPosition(){
        return ((LinearLayoutManager)getLayoutManager()).findFirstVisibleItemPosition();
    }

}
