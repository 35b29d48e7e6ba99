/*
 * Turns a list of Notification objects into RecyclerView rows, each showing the message, a
 * formatted creation time and an icon fetched by the shared ImageLoader. Binding a row wires two
 * paths for user input. Tapping the row hands the notification to NotificationOnClickHandler. The
 * accept and reject buttons, shown only for some rows, report a chosen status through the
 * NotificationActionInterface given at construction. The list is held by reference, so rows follow
 * whatever the owner does to that same list object before it calls notifyDataSetChanged.
 */
package in.mpower.getactive.mapp.android.notification.WithPagination;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.views.CircleImageView;
import in.mpower.getactive.mapp.android.notification.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationAdapter extends
		RecyclerView.Adapter<NotificationAdapter.DefaultNotificationViewHolder> {

	/**
	 * The pattern gives day/month/four-digit year plus a 12-hour time with an AM/PM marker, in the
	 * device locale. One shared instance serves every bind, all of which run on the main thread.
	 */
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault());
	private Context context;
	private List<Notification> list;
	private NotificationActionInterface anInterface;
	/**
	 * Package-private: the list activity builds it, passing itself as the context and its view
	 * model as the button callback.
	 */
	NotificationAdapter(Context context, List<Notification> list,
						NotificationActionInterface anInterface) {
		this.context = context;
		this.list = list;
		this.anInterface = anInterface;
	}

	@Override
	@NonNull
	public DefaultNotificationViewHolder onCreateViewHolder(
			@NonNull ViewGroup parent, int viewType) {
		return new DefaultNotificationViewHolder(LayoutInflater.from(context).inflate(
				R.layout.default_notif_item, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull DefaultNotificationViewHolder holder, int i) {

       // Every view and listener is set on each bind, because holders are recycled and would
       // otherwise keep the previous row's values.
       final  Notification notif = list.get(i);
       holder.messageTv.setText(notif.getMessage());
       // Clears the old bitmap first, so a recycled row doesn't show another notification's icon
       // while the new one loads.
       holder.imageView.setImageResource(android.R.color.transparent);
       // The creation date is treated as milliseconds since the epoch.
       String strDate = simpleDateFormat.format(new Date(notif.getCreationdate()));
       holder.dateTv.setText(strDate);
       holder.itemView.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View view) {
			   NotificationOnClickHandler.onclick(notif,context);

		   }
	   });
        setImage(holder, notif);
		// Accept/reject buttons are only offered for pending buddy invites
		boolean isAction =  notif.getstatus() == Notification.NOTIFICATION_STATUS.CREATED
				&& notif.getSubType() == Notification.NOTIFICATION_SUBTYPE.BUDDYINVITE;
		holder.actionContainer.setVisibility(isAction ? View.VISIBLE: View.GONE);
		// Listeners are replaced on every bind, even when the buttons are hidden, so a recycled
		// holder never reports for its previous notification.
		holder.acceptButton.setOnClickListener(view -> NotificationAdapter.this.didPress(Notification.NOTIFICATION_STATUS.ACCEPTED,notif));
		holder.rejectButton.setOnClickListener(view -> NotificationAdapter.this.didPress(Notification.NOTIFICATION_STATUS.REJECTED,notif));
	}

	/**
	 * Shows the spinner, then either starts a memory- and disk-cached load of the icon URL or
	 * falls back to the default icon at once. Both paths end with the spinner hidden.
	 */
	private void setImage(DefaultNotificationViewHolder holder, Notification notif) {
		holder.imageLoader.setVisibility(View.VISIBLE);
		if(Assert.isValid(notif.getIconUrl())) {
			DisplayImageOptions options =
					new DisplayImageOptions.Builder()
							.cacheInMemory(true)
							.cacheOnDisk(true).build();
			// Bound to the holder's view, so a recycled holder's earlier load is dropped; the
			// callbacks below write the bitmap and hide the spinner on the holder themselves.
			ImageLoader.getInstance().displayImage(CommonUtil.getValidImageUrl(notif.getIconUrl()), holder.imageView, options, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					holder.imageView.setImageBitmap(bitmap);
					holder.imageLoader.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason error) {
					holder.imageView.setImageResource(R.drawable.ic_default_notif);
					holder.imageLoader.setVisibility(View.GONE);
				}
			});
		} else {
			// Cancels any load still pending for this recycled view, so a late result can't
			// replace the default icon.
			ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
			holder.imageView.setImageResource(R.drawable.ic_default_notif);
			holder.imageLoader.setVisibility(View.GONE);
		}
	}

	/**
	 * The callback takes the notification first and the status second.
	 */
	private void didPress(Notification.NOTIFICATION_STATUS status, Notification notification) {
		anInterface.Onclick(notification,status);
	}

	/**
	 * Only one row type exists, so the default value from the superclass is kept.
	 */
	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	/**
	 * Looks up each child view once per inflated row, so later binds reuse the references.
	 */
	public class DefaultNotificationViewHolder extends RecyclerView.ViewHolder {

	    CircleImageView imageView;
	    TextView messageTv;
	    TextView dateTv;
        ProgressBar imageLoader;
		LinearLayout actionContainer;
		Button acceptButton;
		Button rejectButton;

		public DefaultNotificationViewHolder(View itemView) {
			super(itemView);
			imageView  = itemView.findViewById(R.id.image_view);
			imageLoader   = itemView.findViewById(R.id.image_loader);
			messageTv = itemView.findViewById(R.id.notif_message_tv);
			dateTv = itemView.findViewById(R.id.notif_date_tv);
			actionContainer = itemView.findViewById(R.id.action_cotainer);
			acceptButton = itemView.findViewById(R.id.accept);
			rejectButton = itemView.findViewById(R.id.reject);
		}


	}
}
