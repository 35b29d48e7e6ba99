/*
 * Binds the More menu entries to grid cells with an icon and a title, and turns a tap into
 * navigation. Most entries pass their MoreType string to CommunicationHandler. The Program entry
 * opens its URL in WebViewActivity.
 */
package in.mpower.getactive.mapp.android.common.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.FreshChatHandler;
import in.mpower.getactive.mapp.android.common.R;
import in.mpower.getactive.mapp.android.common.WebViewActivity;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import java.util.List;

public class MoreScreenAdapter extends RecyclerView.Adapter<MoreScreenAdapter.CustomViewHolder> {

    Context context;
    List<MoreScreenViewModel.MoreItemData> list;

    public MoreScreenAdapter(Context context, List<MoreScreenViewModel.MoreItemData> data) {
        this.context = context;
        this.list = data;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(context).inflate(R.layout.more_screen_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        MoreScreenViewModel.MoreItemData data = list.get(position);
        holder.titleTv.setText(data.getTitle());
        // getImageName holds a drawable resource id, not a file name.
        holder.imageView.setImageResource(data.getImageName());

        // The listener captures this position's item, and a rebind replaces it.
        holder.itemView.setOnClickListener(v -> moveToScreen(data));
    }

    private void moveToScreen(MoreScreenViewModel.MoreItemData data) {
        switch (data.getType()){
            // There is no break, so after updating the chat user info it falls through and
            // navigates like the entries below.
            case GET_IN_TOUCH:
                FreshChatHandler.updateFreshchatUserInfo(context);
            case BUDDIES:
            case BOOKMARK:
            case BADGES:
            case SETTINGS:
            case TRIBE:
            case CHECK_IN:
                // Passes the enum's string, so BADGES sends "NAV_BADGES" and GET_IN_TOUCH sends
                // "NAV_CHAT".
                CommunicationHandler.getInstance().navigate(data.getType().getValue(),null,context);
                break;
            // Opens the item's own URL in a web view. The cast requires the adapter's context to
            // be an Activity, or a ClassCastException is thrown.
            case PROGRAM:
                final Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra(WebViewActivity.WEB_VIEW_URL,
                        data.getUrl());
                // If WebViewActivity is already in the task, the activities above it are cleared
                // and it is brought to the front.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ((Activity) context).startActivity(intent);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView titleTv;

        public CustomViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_image_view);
            titleTv = itemView.findViewById(R.id.item_title_tv);
        }
    }
}
