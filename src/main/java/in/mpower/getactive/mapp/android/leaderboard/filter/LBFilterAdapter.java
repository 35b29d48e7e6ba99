/*
 * Shows LBAdditionalFilter rows in a RecyclerView, each drawn as a toggle switch or as a group of
 * radio buttons by its display type. getItemViewType turns the display type into an int, and
 * onCreateViewHolder maps that int to a layout and holder. onBindViewHolder casts the holder by
 * the same display type, so the two mappings must agree. Switch taps flip the filter's enabled
 * flag in place, and radio changes report the chosen label code; both report through
 * LBAdditionalFilterInterface.
 */
package in.mpower.getactive.mapp.android.leaderboard.filter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.profile.LBAdditionalFilter;
import in.mpower.getactive.mapp.android.common.profile.LabelListData;
import in.mpower.getactive.mapp.android.leaderboard.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LBFilterAdapter extends RecyclerView.Adapter {

	private Context context;
	private List<LBAdditionalFilter> list = new ArrayList<>();
	private LBAdditionalFilterInterface anInterface;

	public LBFilterAdapter(Context context, List<LBAdditionalFilter> list, LBAdditionalFilterInterface anInterface) {
		this.context = context;
		this.list = list;
		this.anInterface = anInterface;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Type 1 gets the switch layout and type 2 the radio layout; any other value yields a null
		// holder.
		switch (viewType) {
			case 1:
				View view1 = LayoutInflater.from(context).inflate(R.layout.lb_filter_switch_item, parent, false);
				return (new LBSwitchViewHolder(view1));
			case 2:
				View view2 = LayoutInflater.from(context).inflate(R.layout.lb_radio_filter_item, parent, false);
				return (new LBRadioViewHolder(view2));
			default:
				return null;
		}
	}

	@Override
	public int getItemViewType(int position) {
		return list.get(position).getDisplayType().getValue();
	}

	@Override
	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int position) {
		final LBAdditionalFilter filter = list.get(position);
		switch (filter.getDisplayType()) {

			case SWITCH:
				final LBSwitchViewHolder viewHolder1 = (LBSwitchViewHolder) viewHolder;
				viewHolder1.titleTv.setText(filter.getDisplayName());
				viewHolder1.valueTv.setText(filter.getDisplayValue());

				viewHolder1.enableSwitch(filter.isEnabled());
				// Each tap flips the stored flag and redraws the icon from it: a disabled filter
				// becomes enabled, shows lb_filter_selected and reports true.
				viewHolder1.aSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						filter.setEnabled(!filter.isEnabled());
						viewHolder1.enableSwitch(filter.isEnabled());
						// Parameter filters use the overload that also carries the filter type.
						if (filter.isParameter()) {
							anInterface.onSelect(filter.getCode(), filter.getType(), filter.isEnabled());
						} else {
							anInterface.onSelect(filter.getCode(), filter.isEnabled());
						}
					}
				});
				break;
			case RADIO:
				final LBRadioViewHolder viewHolder2 = (LBRadioViewHolder) viewHolder;
				viewHolder2.titleTv.setText(filter.getDisplayName());
				final List<LabelListData> labelListData = filter.getLabelListData();
				// Sorts the label list in place by ascending seqNo; Collections.sort is stable, so
				// labels with equal seqNo keep their order.
				Collections.sort(labelListData, new Comparator<LabelListData>() {
					@Override
					public int compare(LabelListData obj1, LabelListData obj2) {
						if (obj1.getSeqNo() < obj2.getSeqNo())
							return -1;
						if (obj1.getSeqNo() > obj2.getSeqNo())
							return 1;
						return 0;
					}
				});
				// The listener is detached first because adding a checked button to a RadioGroup
				// updates its checked id. That would otherwise fire the old callback while a
				// recycled row is rebuilt.
				viewHolder2.radioGroup.setOnCheckedChangeListener(null);
				viewHolder2.radioGroup.removeAllViews();
				// each button's id is its index in the sorted list; the label code is kept in the tag
				for (int i = 0; i < labelListData.size(); i++) {
					LabelListData data = labelListData.get(i);
					RadioButton radioButton = new RadioButton(context);
					radioButton.setText(data.getDispName());
					radioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F));

					// Checked state comes from the label's isSelected flag; when several labels
					// are selected, the group keeps only the last one added checked.
					radioButton.setChecked(data.isSelected());
					radioButton.setTag(data.getCode());
					radioButton.setId(i);

					viewHolder2.radioGroup.addView(radioButton);
				}

				// Finds the button by its index id and reports its tag code with the sorted list;
				// the labels' isSelected flags are not changed here.
				viewHolder2.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int i) {
						String c = (String) ((RadioButton) radioGroup.findViewById(i)).getTag();
						anInterface.onSelect(c, labelListData);
					}
				});
				break;
		}
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	/**
	 * Holds the title, value and icon views of a switch row; enableSwitch swaps the icon between
	 * the selected and deselected drawables.
	 */
	class LBSwitchViewHolder extends RecyclerView.ViewHolder {

		TextView titleTv, valueTv;
		ImageView aSwitch;

		public LBSwitchViewHolder(View view) {
			super(view);

			titleTv = view.findViewById(R.id.title_tv);
			valueTv = view.findViewById(R.id.value_tv);
			aSwitch = view.findViewById(R.id.switch_iv);
		}

		public void enableSwitch(boolean isEnabled) {
			if (isEnabled) {
				aSwitch.setImageResource(R.drawable.lb_filter_selected);
			} else {
				aSwitch.setImageResource(R.drawable.lb_filter_deselected);
			}
		}
	}

	class LBRadioViewHolder extends RecyclerView.ViewHolder {

		TextView titleTv;
		RadioGroup radioGroup;

		public LBRadioViewHolder(View view) {
			super(view);

			titleTv = view.findViewById(R.id.label_title_tv);
			radioGroup = view.findViewById(R.id.radio_group);
		}
	}
}
