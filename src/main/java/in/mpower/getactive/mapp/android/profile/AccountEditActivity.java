/*
 * Builds a profile edit screen from the dashboard's cached user profile: a header with the user's
 * image and a change button, then one row each for name, display name, gender, birthday, e-mail,
 * phone, height, weight and recommended steps, of which display name, phone and weight can be
 * edited. Picking a photo scales it and uploads it in the background as a multipart post, and the
 * server's reply gives an image id. OK runs validateData, then posts the editable fields
 * form-encoded, and on HTTP 200 finishes with a result intent holding the changed values. The
 * fields _origValues and _editableViews share indexes (0 display name, 1 weight), and getView
 * fills the two phone EditText fields that later steps read.
 */
package in.mpower.getactive.mapp.android.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.DebuggerBase;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.adapter.JUserProfile;
import in.mpower.getactive.mapp.android.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.utils.CommonUtils;
import in.mpower.getactive.mapp.android.utils.DataException;
import in.mpower.getactive.mapp.android.utils.DownloadImageTask;
import in.mpower.getactive.mapp.android.utils.inet.HTTPStatus;
import in.mpower.getactive.mapp.android.utils.inet.InetManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AccountEditActivity extends DebuggerBase {
	/**
	 * Extras keys of the result intent from finishActivityWithResult; each is set only when that
	 * value changed, and the image key carries the uploaded image id.
	 */
	public static final String INTENT_KEY_DISPLAY_NAME = "dispName";
	public static final String INTENT_KEY_PHONE = "phone";
	public static final String INTENT_KEY_IMAGE = "imageChanged";
	public static final String INTENT_KEY_WEIGHT = "weightInKG";
	/**
	 * Request code for the photo picker, matched again in onActivityResult.
	 */
	private static final int SELECT_PHOTO = 100;
	
	private SimpleDateFormat _sdf = new SimpleDateFormat("dd MMM, yyyy");
	private ImageView _profileImage = null;
	private View _imageButton = null;
	private View _buttonOk = null;
	private View _buttonCancel = null;
	private ProgressBar _progressBar = null;
	/**
	 * Scaled bitmap waiting for upload; it is shown in _profileImage only after the upload returns
	 * HTTP 200.
	 */
	private Bitmap _newImage = null;
	/**
	 * Stays null until an upload succeeds; when set it is sent with the profile post and returned
	 * in the result.
	 */
	private String _uploadImageId = null;
	private LinearLayout _listView = null;
	/**
	 * Index 0 holds the original display name and index 1 the original weight, in the same order
	 * getView appends the editable views to _editableViews.
	 */
	private ArrayList<String> _origValues = new ArrayList<String>();
	private ArrayList<EditText> _editableViews = new ArrayList<EditText>();
	/**
	 * Set by getView when it builds the Phone row; onCreate reads both fields right after that row
	 * to record _origPhone.
	 */
	private EditText _phoneView;
	private EditText _phoneCCView;
	private String _origPhone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.title_activity_account_edit);
		setContentView(R.layout.profile_account_edit_main);
		
		_listView = (LinearLayout) findViewById(R.id.profile_account_edit_items_container);
	  	
		View headerView = getLayoutInflater().inflate(R.layout.profile_account_edit_listheader, null);
		
		_progressBar = (ProgressBar) headerView.findViewById(R.id.profile_account_edit_image_upload);
		
		_profileImage = (ImageView) headerView.findViewById(R.id.profile_account_edit_user_image);
		// The image path is fetched asynchronously into _profileImage; only spaces are escaped (as
		// %20) before it is appended to the host.
		String userImageUri = DataManagerFactory.getDataManager().getDashboardData().getUnderlyingJSONAdapterObject().getUserProfile().getImageURI();
		if (userImageUri != null) {
			userImageUri = userImageUri.replaceAll(" ", "%20");
			DownloadImageTask dt = new DownloadImageTask(_profileImage, userImageUri);
			dt.execute("http://www.stepsportal.example/" + userImageUri);
		}
		
		_listView.addView(headerView);
		
		View divider = AndroidUtils.getHorizontalDivider(this);
		
		_listView.addView(divider);
		
		// Either detail object may be null; rows then fall back to an empty string, or to 0 for
		// height.
		JUserProfile.JPersonalDetails pd = DataManagerFactory.getDataManager().getDashboardData().getUnderlyingJSONAdapterObject().getUserProfile().getPersonalDetails();
		JUserProfile.JHealthDetails hd = DataManagerFactory.getDataManager().getDashboardData().getUnderlyingJSONAdapterObject().getUserProfile().getHealthDetails();

		//
		// Name
		//
		Detail dataObj = new Detail("Name", (pd != null) ? pd.getName() : "", -1);
		
		// An input type of -1 marks a read-only row; getView reads inputType only for editable
		// rows.
		_listView.addView(getView(dataObj));

		divider = AndroidUtils.getHorizontalDivider(this);

		_listView.addView(divider);

		//
		// Display Name
		//
		_origValues.add((pd != null) ? pd.getDisplayName() : "");
		// The original value above goes to index 0 of _origValues, and getView adds this row's
		// EditText at index 0 of _editableViews, so the two lists line up.
		dataObj = new Detail("Display Name", (pd != null) ? pd.getDisplayName() : "", InputType.TYPE_CLASS_TEXT);
		dataObj.setEditable(true);
		_listView.addView(getView(dataObj));

		divider = AndroidUtils.getHorizontalDivider(this);

		_listView.addView(divider);

		//
		// Gender
		//
		dataObj = new Detail("Gender", (pd != null) ? pd.getGender() : "", -1);
		_listView.addView(getView(dataObj));

		divider = AndroidUtils.getHorizontalDivider(this);

		_listView.addView(divider);

		//
		// Birthday
		//
		dataObj = new Detail("Birthday", "" + _sdf.format((pd != null) ? pd.getDOB() : ""), -1);
		_listView.addView(getView(dataObj));

		divider = AndroidUtils.getHorizontalDivider(this);

		_listView.addView(divider);

		//
		// E-mail
		//
		dataObj = new Detail("E-mail", (pd != null) ? pd.getId() : "", -1);
		_listView.addView(getView(dataObj));

		divider = AndroidUtils.getHorizontalDivider(this);

		_listView.addView(divider);

		//
		// Phone
		//
		dataObj = new Detail("Phone", (pd != null) ? pd.getPhone() : "", InputType.TYPE_CLASS_PHONE);
		dataObj.setEditable(true);
		// getView switches to the two-field phone layout by the key "Phone" and sets _phoneCCView
		// and _phoneView, which must exist before the next line reads them.
		_listView.addView(getView(dataObj));
		// Kept in the same "+cc-line" shape as the rebuilt number, so only a real edit counts as a change.
		_origPhone = "+" + _phoneCCView.getText().toString() + "-" + _phoneView.getText().toString();
		
		divider = AndroidUtils.getHorizontalDivider(this);
		
		_listView.addView(divider);

		//
		// Height
		//
		dataObj = new Detail("Height", CommonUtils.getHeightInFeet((hd != null) ? hd.getHeight() : 0), -1);
		_listView.addView(getView(dataObj));

		divider = AndroidUtils.getHorizontalDivider(this);

		_listView.addView(divider);

		//
		// Weight
		//
		_origValues.add((hd != null) ? "" + hd.getWeight() : "");
		// Second editable plain row, so its EditText lands at index 1 next to the original weight
		// string; the "kg" unit label is made visible by getView.
		dataObj = new Detail("Weight", (hd != null) ? "" + hd.getWeight() : "", InputType.TYPE_CLASS_NUMBER);
		dataObj.setUnit("kg");
		dataObj.setEditable(true);
		_listView.addView(getView(dataObj));

		divider = AndroidUtils.getHorizontalDivider(this);

		_listView.addView(divider);

		// Although given a number input type, this row is not marked editable, so it is shown as
		// plain text.
		dataObj = new Detail("Recommended Steps", "" + DataManagerFactory.getDataManager().getDashboardData().getStepsData().getRecommendedSteps() + " steps", InputType.TYPE_CLASS_NUMBER);
		_listView.addView(getView(dataObj));

		divider = AndroidUtils.getHorizontalDivider(this);
		
		_listView.addView(divider);

		_imageButton = headerView.findViewById(R.id.profile_account_edit_button_image_change);
		_imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picked image comes back through onActivityResult under SELECT_PHOTO.
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			    photoPickerIntent.setType("image/*");
			    startActivityForResult(photoPickerIntent, SELECT_PHOTO);
			}
		});
		
		// Captured because inside the anonymous listener "this" would be the listener, not the
		// activity.
		final AccountEditActivity activity = this;
		
		_buttonOk = findViewById(R.id.profile_account_edit_button_ok);
		_buttonOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// On failed validation the errors are already shown on the fields and nothing is
				// posted.
				if (validateData()) {
					PostUpdateAsyncTask task = new PostUpdateAsyncTask(activity);
					task.execute();
				}
			}
		});
		
		_buttonCancel = findViewById(R.id.profile_account_edit_button_cancel);
		_buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	/**
	 * Builds one row; non-phone editable rows are appended to _editableViews in call order, which
	 * is what makes index 0 and 1 match _origValues.
	 */
	public View getView(Detail detail) {
		View rowView = null ;
		
	  	LayoutInflater inflater = getLayoutInflater();
	  	if (detail.key.equals("Phone")) {
	  		rowView = inflater.inflate(R.layout.profile_account_edit_listitem_phone, null);
		    TextView key = (TextView) rowView.findViewById(R.id.profile_account_edit_key);
		    key.setText(detail.key);
		    
		    String ccPart = "";
		    String lnPart = "";
		    if (detail.value == null) {
		    	lnPart = "";
		    } else {
		    	lnPart = detail.value;
		    }
		    
		    // Splits a stored number at the first '-': "+1-5551234567" gives country code "1" and
		    // line "5551234567", "1-5551234567" gives the same, and a value without '-' goes
		    // entirely into the line part with an empty country code.
		    if (detail.value != null && detail.value.indexOf("-") != -1) {
		    	
		    	if (detail.value.indexOf("+") != -1) {
		    		ccPart = detail.value.substring((detail.value.indexOf("+") + 1), detail.value.indexOf("-"));
		    	} else {
		    		ccPart = detail.value.substring(0, detail.value.indexOf("-"));
		    	}
		    	lnPart = detail.value.substring(detail.value.indexOf("-") + 1);
		    }

		    EditText value = (EditText) rowView.findViewById(R.id.profile_account_edit_value_cc);
		    _phoneCCView = value;
		    value.setText(ccPart);
		    // Country code accepts digits only, while the line part uses the phone keypad.
		    value.setInputType(InputType.TYPE_CLASS_NUMBER);
		    
		    value = (EditText) rowView.findViewById(R.id.profile_account_edit_value);
		    _phoneView = value;
		    value.setText(lnPart);
		    value.setInputType(InputType.TYPE_CLASS_PHONE);
	  	} else {
	  		rowView = inflater.inflate(R.layout.profile_account_edit_listitem, null);
		    TextView key = (TextView) rowView.findViewById(R.id.profile_account_edit_key);
		    key.setText(detail.key);
		    
		    // Editable rows show the EditText and read-only rows the TextView; only the chosen
		    // view is made visible.
		    if(detail.editable) {
			    EditText value = (EditText) rowView.findViewById(R.id.profile_account_edit_value);
			    _editableViews.add(value);
			    value.setText(detail.value == null ? "" : detail.value);
			    value.setVisibility(View.VISIBLE);
			    value.setInputType(detail.inputType);
			    
			    if (detail.unit != null) {
				    TextView valueUnit = (TextView) rowView.findViewById(R.id.profile_account_edit_value_unit);
				    valueUnit.setText(detail.unit);
				    valueUnit.setVisibility(View.VISIBLE);
			    }
		    } else {
		    	TextView value = (TextView) rowView.findViewById(R.id.profile_account_display_value);
			    value.setText(detail.value == null ? "" : detail.value);
			    value.setVisibility(View.VISIBLE);
		    }
	  	}
	    
	    return rowView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		
        // Only the photo request is handled, and a cancelled pick does nothing.
        switch (requestCode) { 
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {  
                    try {
                        final Uri imageUri = imageReturnedIntent.getData();
                        final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                        final Bitmap selectedImage;
                        // The stream is closed in finally even if decoding throws, and any error
                        // from close is ignored.
                        try {
                            selectedImage = BitmapFactory.decodeStream(imageStream);
                        } finally {
                            try {
                                imageStream.close();
                            } catch (IOException e) {
                            }
                        }
		                
		                // The scaled bitmap is kept in _newImage so the upload task can display it
		                // only after the server accepts it.
		                final Bitmap scaledImage = AndroidUtils.scaleBitmap(selectedImage);
		                
		                _newImage = scaledImage;
		                
		                ImageUploadAsyncTask dt = new ImageUploadAsyncTask(this);
		                dt.execute(scaledImage);
                    } catch (FileNotFoundException e) {
                        // Reached when the content resolver cannot open the returned URI.
                        Toast.makeText(this, "Unable to open the selected image", Toast.LENGTH_SHORT).show();
                        
                    }
                }
        }
	}
	
	/**
	 * Builds a multipart body of three text parts in order, "type" = icon, "owner" = __TEMP__, and
	 * the PNG image base64-encoded under "scaledImage", then posts it; the body ends with the
	 * closing boundary.
	 */
	private HTTPStatus doImageUpload(Bitmap image) throws IOException, DataException {
	    String attachmentName = "scaledImage";
	    String crlf = "\r\n";
	    String twoHyphens = "--";
	    // The boundary is the current time in milliseconds as hex, which only has to not occur in
	    // the parts.
	    String boundary =  Long.toHexString(System.currentTimeMillis()) ;
	    String urlToConnect = "https://www.stepsportal.example/dres/images";
	    String data = null;
	    
	    
        String type = "--" + boundary + crlf;
        type += "Content-Disposition: form-data; name=\"type\"" + crlf + "Content-Type: text/plain; charset=UTF-8" + crlf + crlf ;
        type += "icon" + crlf;

        String owner = "--" + boundary + crlf;
        owner += "Content-Disposition: form-data; name=\"owner\"" + crlf + "Content-Type: text/plain; charset=UTF-8" + crlf + crlf ;
        owner += "__TEMP__" + crlf;

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect here.
        image.compress(Bitmap.CompressFormat.PNG, 100, bao);
        byte[] bytes = bao.toByteArray();
	    
	    // Flag 0 is Base64.DEFAULT, which breaks the output into lines; the part is sent as plain
	    // text.
	    String encodedImage = Base64.encodeToString(bytes, 0);
	    
	    // image part, base64 encoded, followed by the closing boundary
        String urlParameters = "--" + boundary + crlf;
        urlParameters += "Content-Disposition: form-data; name=\"" + attachmentName + "\"" + crlf + "Content-Type: text/plain; charset=UTF-8" + crlf + crlf ;
        urlParameters += encodedImage + crlf;
        urlParameters += twoHyphens + boundary + twoHyphens + crlf;

        data = type + owner + urlParameters; 
        
	    String type1 = "multipart/form-data; boundary="+boundary;
	    
	    // The character count is passed as the body length, which equals the byte count only
	    // because every part is ASCII (hex boundary, fixed headers, base64).
	    HTTPStatus status = InetManager.doPost(urlToConnect, data.getBytes(), type1, data.length());
	    
	    return status;
	}
	
	/**
	 * Returns NaN for text that is not a number, such as "" or "7o"; "72.5" gives 72.5.
	 */
	private static float parseWeight(String value) {
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return Float.NaN;
		}
	}
	
	/**
	 * Form-encodes one value, e.g. "Ann Lee" becomes "Ann+Lee"; UTF-8 is always supported on Java,
	 * so the exception branch is not expected.
	 */
	private static String encodeFormValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Runs only after the profile post returned HTTP 200, and packs just the values that differ
	 * from the originals.
	 */
	private void finishActivityWithResult() {
		Bundle bundle = new Bundle();
		// Display names are compared as exact strings, so added spaces count as a change.
		if (!_origValues.get(0).equals(_editableViews.get(0).getText().toString())) {
			bundle.putString(INTENT_KEY_DISPLAY_NAME, _editableViews.get(0).getText().toString());
		}

		// Weights are compared as numbers, so "70" and "70.0" count as unchanged. Both strings
		// that do not parse count as no number.
		if (Float.compare(parseWeight(_origValues.get(1)), parseWeight(_editableViews.get(1).getText().toString())) != 0) {
			bundle.putString(INTENT_KEY_WEIGHT, _editableViews.get(1).getText().toString());
		}

		// Rebuilt in the same "+cc-line" form as _origPhone so the two can be compared directly.
		String viewPhone = "+" + _phoneCCView.getText().toString() + "-" + _phoneView.getText().toString();

		if (!_origPhone.equals(viewPhone)) {
			bundle.putString(INTENT_KEY_PHONE, viewPhone);
		}
		
		if (_uploadImageId != null) {
			bundle.putString(INTENT_KEY_IMAGE, _uploadImageId);
		}
		
		Intent intent = new Intent();
		intent.putExtras(bundle);

		// RESULT_OK is set even when the bundle is empty because nothing changed.
		setResult(RESULT_OK, intent);
		
		finish();
		
	}
	
	/**
	 * Checks only fields that changed and sets every error found rather than stopping at the
	 * first; returns true when none failed.
	 */
	private boolean validateData() {
		boolean isError = false;
		
		if (!_origValues.get(0).equals(_editableViews.get(0).getText().toString())) {
			String displayName = _editableViews.get(0).getText().toString();
			if (displayName == null || displayName.length() == 0) {
				((EditText)_editableViews.get(0)).setError("Please provide display name.");
				isError = true;
			}
		}

		float weight = parseWeight(_editableViews.get(1).getText().toString());
		// With original "70", an entry of "70.0" is unchanged and not checked, "250" is above 200
		// and "" parses to NaN, so both of those set the error.
		if (Float.compare(parseWeight(_origValues.get(1)), weight) != 0) {
			if (Float.isNaN(weight) || weight < 20 || weight > 200) {
				((EditText)_editableViews.get(1)).setError("Out of range. Valid range (20-200)");
				isError = true;
			}
		}

		String viewPhone = "+" + _phoneCCView.getText().toString() + "-" + _phoneView.getText().toString();

		if (!_origPhone.equals(viewPhone)) {
			String phonePrefix = _phoneCCView.getText().toString();
			if (phonePrefix == null || phonePrefix.length() == 0) {
				((EditText)_phoneCCView).setError("Cannot be left blank.");
				isError = true;
			}
			String phone = _phoneView.getText().toString();
			// The line part needs at least 9 characters, so "12345678" is rejected.
			if (phone == null || phone.length() < 9) {
				((EditText)_phoneView).setError("Invalid Entry.");
				isError = true;
			}
		}
		
		return !isError;
	}
	
	/**
	 * Describes one row: label, initial text, optional unit, whether it can be edited, and the
	 * input type used for editable rows.
	 */
	private class Detail {
		public Detail(String key, String value, int inputType) {
			this.key = key;
			this.value = value;
			this.inputType = inputType;
		}
		
		String key;
		String value;
		String unit = null;
		boolean editable = false;
		int inputType;
		
		void setEditable(boolean editable) {
			this.editable = editable;
		}
		
		void setUnit(String unit) {
			this.unit = unit;
		}
	}

	/**
	 * Disables all three buttons while posting; display name, weight, both phone parts and any
	 * image id are always sent, changed or not.
	 */
	private class PostUpdateAsyncTask extends AsyncTask<Void, Void, HTTPStatus> {
		private Activity _act;
		
		public PostUpdateAsyncTask(Activity act) {
			_act = act;
		}
		
		@Override
		protected void onPreExecute() {
			_buttonOk.setEnabled(false);
			_buttonCancel.setEnabled(false);
			_imageButton.setEnabled(false);
		}

		@Override
		protected HTTPStatus doInBackground(Void... params) {
			StringBuilder urlString = new StringBuilder();
			urlString = urlString.append("dispname=").append(encodeFormValue(_editableViews.get(0).getText().toString()));
			if (urlString.length() > 0) {
				urlString = urlString.append("&");
			}

			urlString = urlString.append("weightInKG=").append(encodeFormValue(_editableViews.get(1).getText().toString()));
			
			String phoneNumber = "+" + _phoneCCView.getText().toString() + "-" + _phoneView.getText().toString();
			if (urlString.length() > 0) {
				urlString = urlString.append("&");
			}
			// The phone goes to the server as two fields, country code and line part, not the
			// combined "+cc-line" form.
			urlString = urlString.append("mobileCC=").append(encodeFormValue(_phoneCCView.getText().toString()));
			urlString = urlString.append("&");
			urlString = urlString.append("mobileLN=").append(encodeFormValue(_phoneView.getText().toString()));
			
			if (_uploadImageId != null) {
				if (urlString.length() > 0) {
					urlString = urlString.append("&");
				}				
				urlString = urlString.append("imageID=").append(encodeFormValue(_uploadImageId));
			}
			
			HTTPStatus status = null;
			if (urlString.length() == 0) {
				status = new HTTPStatus(HttpURLConnection.HTTP_OK, null, -1, null, null);
			} else {
				try {
					// A DataException leaves status null, which onPostExecute treats as a failure.
					status = InetManager.doPost("https://www.stepsportal.example/api/0.1/user/data/profile/fupdate", urlString.toString());
				} catch (DataException e) {
				}
			}

			return status;
		}

		@Override
		protected void onPostExecute(HTTPStatus result) {
			// On failure the buttons are enabled again so the user can retry; on success the
			// activity finishes with its result.
			if (result == null || result.responseCode != HttpURLConnection.HTTP_OK) {
				Toast.makeText(_act, "Unable to update profile.", Toast.LENGTH_SHORT).show();
				if (_buttonOk != null) {
					_buttonOk.setEnabled(true);
				}
				if (_buttonCancel != null) {
					_buttonCancel.setEnabled(true);
				}
				if (_imageButton != null) {
					_imageButton.setEnabled(true);
				}
			} else {
				finishActivityWithResult();
			}
		}
	}
	
	/**
	 * Hides the image and shows the progress bar while uploading, disables the buttons, and
	 * restores all of them when the task ends.
	 */
	private class ImageUploadAsyncTask extends AsyncTask<Bitmap, Void, HTTPStatus> {
		private Activity _act;
		
		public ImageUploadAsyncTask(Activity act) {
			_act = act;
		}
		
		@Override
		protected void onPreExecute() {
			_profileImage.setVisibility(View.GONE);
			_progressBar.setVisibility(View.VISIBLE);
			_buttonOk.setEnabled(false);
			_buttonCancel.setEnabled(false);
			_imageButton.setEnabled(false);
		}

		@Override
		protected HTTPStatus doInBackground(Bitmap... params) {
			HTTPStatus result = null;
			
			try {
				// IO and data errors are swallowed and leave null, which shows the failure toast.
				result = doImageUpload(params[0]);
			} catch (IOException e1) {
			} catch (DataException e1) {
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(HTTPStatus result) {
			if (_progressBar != null) {
				_progressBar.setVisibility(View.GONE);
			}
			
			if (_profileImage != null) {
				_profileImage.setVisibility(View.VISIBLE);
			}
			
			if (_buttonOk != null) {
				_buttonOk.setEnabled(true);
			}
			
			if (_buttonCancel != null) {
				_buttonCancel.setEnabled(true);
			}
			
			if (_imageButton != null) {
				_imageButton.setEnabled(true);
			}
			
			if (result == null || result.responseCode != HttpURLConnection.HTTP_OK) {
				Toast.makeText(_act, "Unable to upload image at this moment", Toast.LENGTH_SHORT).show();
			} else {
				if (_profileImage != null) {
					_profileImage.setImageBitmap(_newImage);
				}
				final String dataAsString = new String(result.dataAsBytes);
				// Takes the text between the first ':' and the first '}', trims it and drops its
				// first and last characters, so a reply like {"id": "abc123"} yields abc123.
				_uploadImageId = dataAsString.substring(dataAsString.indexOf(":") + 1, dataAsString.indexOf("}"));
				
				_uploadImageId = _uploadImageId.trim();
				_uploadImageId = _uploadImageId.substring(1, _uploadImageId.length()-1);
			}
		}
	}
}
