/*
 * Binds a list of tribes to checkbox rows in a RecyclerView and reports each check or uncheck to a
 * TribeSelectionListener. Each Tribe holds its own selected flag: onBindViewHolder copies that
 * flag into the checkbox, and toggleSelection writes one value to every tribe and then redraws. A
 * tap on the row flips the checkbox in code and then notifies the listener, while a tap on the
 * checkbox itself lets the widget flip first, after which checkedTeribe reads the new state.
 * Neither click path calls setSelected, so a rebind shows whatever isSelected returns at that
 * moment.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.TribeSelectionListener;

import java.util.List;

public class PostOptionAdapter extends RecyclerView.Adapter<PostOptionAdapter.CustomViewHolder> {

    private final String TAG = PostOptionAdapter.class.getSimpleName();
    private Context context;
    private String tribeName;
    private List<Tribe> tribeList;
    private List<Tribe> duplicateList;
    private DisplayImageOptions options;

    TribeSelectionListener tribeSelectionListener;

    /**
     * Replaces the list reference and redraws every row; the checked state shown comes from each
     * new Tribe's own selected flag.
     */
    public void updateList(List<Tribe> list) {
        this.tribeList = list;
        notifyDataSetChanged();
    }

    public PostOptionAdapter(Context context, String tribeName, List<Tribe> tribeList, TribeSelectionListener tribeSelectionListener) {
        this.context = context;
        this.tribeList = tribeList;
        this.duplicateList = tribeList;
        this.tribeName = tribeName;
        this.tribeSelectionListener = tribeSelectionListener;
        options = AndroidUtils.initImageLoader(context);
    }

    /**
     * Sets every tribe in the current list to the same value without calling the listener, then
     * redraws so each bound checkbox picks it up.
     */
    public void toggleSelection(boolean check) {
        for (Tribe obj : tribeList) {
            obj.setSelected(check);

        }
        notifyDataSetChanged();
    }


    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rowView = inflater.inflate(R.layout.post_option_adapter_item, viewGroup, false);
        return new CustomViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, int i) {
        final Tribe user = tribeList.get(i);
        // On a null entry the row keeps everything from its last bind, including its click
        // listeners.
        if (user == null)
            return;

        holder.tvTribeName.setText(user.getName());
        // A null or empty URL gets the default user drawable; any other URL is loaded by Universal
        // Image Loader with the options built in the constructor.
        if (user.getImageUrl() != null && !user.getImageUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(user.getImageUrl(), holder.ivTribeImage, options);
        } else {
            holder.ivTribeImage.setImageDrawable(AndroidUtils.getDefaultUserImageDrawable(context));
        }
        // Listeners are attached again on each non-null bind so that they capture this position's
        // tribe rather than the one a recycled row last showed.
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setChecked fires no OnClickListener, so the listener is notified here directly,
                // based on the state just set.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                if (holder.checkBox.isChecked()) {
                    tribeSelectionListener.OnSelected(user);

                } else {
                    tribeSelectionListener.OnDeselected(user);
                }
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // By the time this runs the checkbox has already toggled itself, so isChecked
                // gives the new state.
                checkedTeribe((CheckBox) v, user);

            }
        });

        // This runs after the listeners are attached, but setChecked does not trigger an
        // OnClickListener, so restoring the state here never notifies the listener.
        if (user.isSelected()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

    }

    private void checkedTeribe(CheckBox chk, Tribe user) {
        if (chk.isChecked()) {
            tribeSelectionListener.OnSelected(user);

        } else {
            tribeSelectionListener.OnDeselected(user);

        }
    }

    /**
     * Looks up the row's views from post_option_adapter_item once, so later binds need no
     * findViewById calls.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        CheckBox checkBoxSelected;
        TextView tvTribeName;
        ImageViewRounded ivTribeImage;
        RelativeLayout rowItem;
        ImageView ivSelectUnselect;

        public CustomViewHolder(View v) {
            super(v);
            checkBoxSelected = (CheckBox) v.findViewById(R.id.checkboxSelected);
            checkBox = (CheckBox) v.findViewById(R.id.checkbox);
            tvTribeName = (TextView) v.findViewById(R.id.tvUserName);
            ivTribeImage = (ImageViewRounded) v.findViewById(R.id.ivRoundedProfile);
            rowItem = (RelativeLayout) v.findViewById(R.id.rowItem);
            ivSelectUnselect = (ImageView) v.findViewById(R.id.ivSelectUnselect);
        }

        /**
         * The listener goes on the whole row view, itemView, which is separate from the checkbox's
         * own listener.
         */
        public void setOnClickListener(View.OnClickListener onClickListener) {
            itemView.setOnClickListener(onClickListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return tribeList != null ? tribeList.size() : 0;
    }
}
