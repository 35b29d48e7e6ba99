/*
 * Shows the user's account as a list: a header with the profile image, name and display name, then
 * key/value rows. The row values come from the dashboard's user profile. The edit button opens
 * AccountEditActivity for a result, and onActivityResult writes the returned extras both into the
 * visible rows and back onto the profile objects. The phone and weight Detail objects are kept in
 * fields and shared with the adapter's array, so changing their value and calling
 * notifyDataSetChanged updates those rows in place.
 */
package in.mpower.getactive.mapp.android.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.ActivityBase;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.DataStoreManager;
import in.mpower.getactive.mapp.android.backend.data.adapter.JUserProfile;
import in.mpower.getactive.mapp.android.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.utils.CommonUtils;
import in.mpower.getactive.mapp.android.utils.DownloadImageTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AccountDetailsActivity  extends ActivityBase {
	
	/**
	 * Matched in onActivityResult to recognise the result coming back from the edit screen.
	 */
	public final static int REQUEST_CODE = 101;
	
	public static String INTENT_KEY_PROFILE_IMAGE = "profile_image";
	
	private TextView _displayNameView;
	
	private TextView _phoneView;
	
	private TextView _weightView;
	
	private ImageView _profileImageView;
	
	private Detail _phoneDetail;
	
	private Detail _weightDetail;
	
	private ContentListAdapter _adapter;
	
	/**
	 * Birthday format: day, short month, year.
	 */
	private SimpleDateFormat _sdf = new SimpleDateFormat("dd MMM, yyyy");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setTitle(R.string.title_activity_account_details);
		
		setContentView(R.layout.profile_account_details_main);
		
		final View btnEdit = findViewById(R.id.profile_account_edit_button);
		
		final Activity activity = this;
		
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				
				intent.setClass(activity, AccountEditActivity.class);
				
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
		
		ListView listView = (ListView) findViewById(R.id.profile_account_details_container);
		
		LayoutInflater inflater = getLayoutInflater();
		
		View headerView = inflater.inflate(R.layout.profile_account_details_list_header, null);
		
		_profileImageView = (ImageView) headerView.findViewById(R.id.profile_account_user_image);
		
		String userImageUri = DataManagerFactory.getDataManager().getDashboardData().getUnderlyingJSONAdapterObject().getUserProfile().getImageURI();
		
		// A cached bitmap is used first and rounded with a radius of half its width, so a square
		// image shows as a circle. Without a cached copy the image is downloaded.
		if(userImageUri != null)
		{
			Bitmap bitmap = DataStoreManager.getImageForKey(userImageUri);
			
			if(bitmap!=null)
			{
				bitmap = AndroidUtils.getRoundedCornerBitmap(bitmap, bitmap.getWidth()/2);
			
				BitmapDrawable profileImage = new BitmapDrawable(getResources(), bitmap);
				
				_profileImageView.setImageDrawable(profileImage);
			}
			else
			{
				new DownloadImageTask(_profileImageView, userImageUri).execute("http://www.fitness-portal.example/" + userImageUri);
			}
			
		}
		
		JUserProfile.JPersonalDetails personalDetails = DataManagerFactory.getDataManager().getDashboardData().getUnderlyingJSONAdapterObject().getUserProfile().getPersonalDetails();
		
		JUserProfile.JHealthDetails healthDetails = DataManagerFactory.getDataManager().getDashboardData().getUnderlyingJSONAdapterObject().getUserProfile().getHealthDetails();

		TextView userName = (TextView) headerView.findViewById(R.id.profile_account_user_name);
		
		userName.setText(personalDetails.getName());

		_displayNameView = (TextView) headerView.findViewById(R.id.profile_account_user_display_name);
		
		_displayNameView.setText(personalDetails.getDisplayName());
		
		// Passing false makes the header non-selectable; the rows below it come from the adapter.
		listView.addHeaderView(headerView, null, false);
		
		ArrayList<Detail> dataList = new ArrayList<Detail>();
		
		Detail dataObj;
		
		dataObj = new Detail("Gender", personalDetails.getGender());
		
		dataList.add(dataObj);
		
		dataObj = new Detail("Birthday", _sdf.format(personalDetails.getDOB()));
		
		dataList.add(dataObj);
		
		dataObj = new Detail("E-mail", personalDetails.getId());
		
		dataList.add(dataObj);
		
		dataObj = new Detail("Phone", personalDetails.getPhone());
		
		_phoneDetail = dataObj;
		
		dataList.add(dataObj);
		
		// The stored height is converted to a feet display string by CommonUtils.
		dataObj = new Detail("Height", CommonUtils.getHeightInFeet(healthDetails.getHeight()));
		
		dataList.add(dataObj);
		
		dataObj = new Detail("Weight", "" + healthDetails.getWeight() + " kg");
		
		_weightDetail = dataObj;
		
		dataList.add(dataObj);
		
		dataObj = new Detail("Recommended Steps", "" + DataManagerFactory.getDataManager()
				.getDashboardData().getStepsData().
				getRecommendedSteps() + " Steps");
		
		dataList.add(dataObj);
		
		// The array holds the same Detail objects referenced by _phoneDetail and _weightDetail, so
		// later edits to those fields reach the adapter.
		Detail[] array = new Detail[dataList.size()];
		
		array = dataList.toArray(array);
		
		ContentListAdapter adapter = new ContentListAdapter(this, array);

		listView.setAdapter(adapter);
		
		_adapter = adapter;
	}
	
	/**
	 * Acts only on this activity's own request code with RESULT_OK. Each extra is optional and
	 * handled independently. A weight string that is not a number makes Float.parseFloat throw.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		Bundle res;
		
		switch (requestCode)
		{
		case REQUEST_CODE:
			if(resultCode == RESULT_OK)
			{
				JUserProfile.JPersonalDetails personalDetails = DataManagerFactory.getDataManager().getDashboardData().getUnderlyingJSONAdapterObject().getUserProfile().getPersonalDetails();
				
				JUserProfile.JHealthDetails healthDetails = DataManagerFactory.getDataManager().getDashboardData().getUnderlyingJSONAdapterObject().getUserProfile().getHealthDetails();
				
				res = data.getExtras();
				
				if(res.containsKey("dispName"))
				{
					_displayNameView.setText(res.getString("dispName"));
					
					personalDetails.setDisplayName(res.getString("dispName"));
				}
				
				if(res.containsKey("phone"))
				{
					_phoneDetail.value = res.getString("phone");
					
					_adapter.notifyDataSetChanged();
					
					personalDetails.setPhone(res.getString("phone"));
				}
				
				if(res.containsKey("weightInKG"))
				{
					_weightDetail.value = res.getString("weightInKG");
					
					_adapter.notifyDataSetChanged();
					
					healthDetails.setWeight(Float.parseFloat(res.getString("weightInKG")));
				}
				
				if(res.containsKey("imageChanged"))
				{
					// The trimmed id becomes the path "/dres/images/<id>"; spaces become %20
					// before download, e.g. "my pic.png" becomes "/dres/images/my%20pic.png".
					String imageId = res.getString("imageChanged").trim();
					
					String imageUri = "/dres/images/" + imageId;
					
					DataManagerFactory.getDataManager().getDashboardData().getUnderlyingJSONAdapterObject().getUserProfile().setImageURI(imageUri);
					
					String userImageUri = DataManagerFactory.getDataManager().getDashboardData().getUnderlyingJSONAdapterObject().getUserProfile().getImageURI();
					
					userImageUri = userImageUri.replaceAll(" ", "%20");
					
					new DownloadImageTask(_profileImageView).execute("http://www.fitness-portal.example/" + userImageUri);
				}
			}
			break;
		default:
			break;
		}
    }
	
	
	/**
	 * getView is fully overridden and inflates its own row layout, reusing convertView when given.
	 * The resource id passed to super is therefore not used to draw rows.
	 */
	private class ContentListAdapter extends ArrayAdapter<Detail> 
	{
		private Activity _act;
		
		private Detail[] _items;
		
		public ContentListAdapter(Activity act, Detail[] items) 
		{
			super(act, R.id.profile_badge_short_desc, items);

			this._act = act;
			
			this._items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View rowView = convertView;

			if (rowView == null) 
			{
				rowView = _act.getLayoutInflater().inflate(R.layout.profile_account_details_listitem, null);
			}
			
			TextView keyView = (TextView) rowView.findViewById(R.id.profile_account_key);
			
			keyView.setText(_items[position].key);
			
			TextView valueView = (TextView) rowView.findViewById(R.id.profile_account_value);
			
			// A null value, such as a missing phone number, is shown as empty text.
			valueView.setText(_items[position].value != null ? _items[position].value : "");
			
			// Keep references to the value views of the editable rows
			if(_items[position].key.equals("Phone"))
				_phoneView=valueView;
			
			if(_items[position].key.equals("Weight"))
				_weightView=valueView;
			
			return rowView;
		}
	}
	
	/**
	 * Mutable key/value pair. The value is reassigned in place when an edit result comes back.
	 */
	private class Detail
	{
		
		String key;
		
		String value;
		
		public Detail(String key, String value)
		{
			this.key = key;
			
			this.value = value;
		}
	}
	
	
}
