/*
 * Feeds a RecyclerView from a list of PinnedListViewItem. It inflates one layout resource per row
 * and hands each bound row's view and item to a listener supplied by the caller, which fills the
 * row in. On construction the list is scanned for the first pinned item, and that item and its
 * index are kept. Callers read them through getPinneditem and getPinnedItemPosition, or replace
 * them with setPinnedItem.
 */
package in.mpower.getactive.mapp.android.leaderboard.data;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class PinnedListViewAdapter extends RecyclerView.Adapter<PinnedListViewAdapter.ViewHolder> {

	private static final String LOG_TAG = "PinnedListViewAdapter";
	Animation animation;
	private List<PinnedListViewItem> items = new ArrayList<>();
	private int pinnedItemPosition;
	private LayoutInflater mInflater;
	private PinnedListViewAdapterBindViewListener viewListener;
	private int resourceId;
	private PinnedListViewItem pinneditem;
	private int height;
	private Context	context;

	public PinnedListViewAdapter(Context context, int textViewResourceId, List<PinnedListViewItem> items, int height,
								 PinnedListViewAdapterBindViewListener viewListener) {
		mInflater = LayoutInflater.from(context);
		this.resourceId = textViewResourceId;
		this.context = context;
		setItems(items);
		this.viewListener = viewListener;
		this.height = height;
	}

	/**
	 * Stops at the first non-null item whose isPinnedView is true: for [a, b pinned, c pinned] it
	 * records b at position 1. If no item is pinned, pinneditem stays null and the position stays
	 * 0 when called from the constructor.
	 */
	private void setItems(List<PinnedListViewItem> items) {
		int pos = 0;
		this.items = items;
		for (PinnedListViewItem item : items) {
			if (item != null && item.isPinnedView()) {
				pinneditem = item;
				pinnedItemPosition = pos;
				break;
			}
			pos++;
		}
	}

	/**
	 * A null item is ignored, so the previous pinned item and position stay; the position is not
	 * checked against the list size.
	 */
	public void setPinnedItem(PinnedListViewItem item, int position) {
		if(item == null) {
			return;
		}
		this.pinneditem = item;
		pinnedItemPosition = position;
	}

	public PinnedListViewAdapterBindViewListener getViewListener() {
		return viewListener;
	}

	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mInflater.inflate(resourceId, parent, false);
		return new ViewHolder(view);
	}

	public int getResourceId() {
		return resourceId;
	}

	/**
	 * Nothing is bound when there is no listener; otherwise the item's click flag is cleared
	 * before the listener fills the row view with it.
	 */
	public void onBindViewHolder(ViewHolder viewHolder, final int position) {

		if (viewListener != null) {
			final PinnedListViewItem item = items.get(position);
			item.containsOnClickListener(false);
			viewListener.setViewItem(viewHolder.parentView, item);
		}
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	public int getHeight() {
		return height;
	}

	public int getPinnedItemPosition() {
		return pinnedItemPosition;
	}

	public PinnedListViewItem getPinneditem() {
		return pinneditem;
	}

	public void updateSelectedProfile() {
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		View parentView;

		/**
		 * The inflated root is cast to ViewGroup and passed to AndroidUtils.changeFontsWithTags
		 * with MONT_B, so resourceId must name a layout whose root is a ViewGroup or the cast
		 * fails.
		 */
		public ViewHolder(View view) {
			super(view);
			parentView = view;
			AndroidUtils.changeFontsWithTags(null, (ViewGroup) view, AndroidUtils.Font.MONT_B);
		}
	}

	public interface PinnedListViewAdapterBindViewListener<T> {
		public void setViewItem(View view, T retObj);
	}

	boolean hasPinnedItem() {
		return pinneditem != null ? true : false;
	}
}
