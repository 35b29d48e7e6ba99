/*
 * Lets the user edit their profile: name, gender, date of birth, weight, picture and, when the
 * organisation info allows it, campus location. onCreate loads the shared UserProfile from
 * ProfileDataManager and fills the form. Picking a photo first asks for storage permission, then
 * decodes the chosen image twice: once into a bitmap for upload and once into a smaller one for
 * the preview. Update validates the fields and starts a background task that uploads any new
 * picture as multipart data, posts the form fields with the returned image id, and merges the
 * server's reply into the profile before the screen closes.
 */
package in.mpower.getactive.mapp.android.common.profile;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.R;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountEditActivity extends AbstractBaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = AccountEditActivity.class.getSimpleName();
    private static final int PERMISSION_STORAGE_REQUEST = 123;
    /**
     * The last three request codes let onActivityResult tell which launched screen answered; they
     * must stay distinct from each other.
     */
    private static final int SELECT_PHOTO = 100;
    public static final int IMAGE_CROPPED = 101;
    private static final int CHANGE_LOCATION = 102;
    private static final int YEAR_START_VALUE = 1900;
    /**
     * Sets the minimum age: the picker's latest selectable date is today minus this many years.
     */
    private static final int YEAR_LATEST_DIFF = 15;
    /**
     * Added to YEAR_LATEST_DIFF to choose the year the picker first opens on, thirty years before
     * the current one with both set to 15.
     */
    private static final int YEAR_SHOW_DIFF = 15;
    /**
     * Turns the picked date into the displayed text, and the background task parses that text back
     * into millis with this same instance, so both directions depend on this one pattern and the
     * default locale.
     */
    private SimpleDateFormat _sdf = new SimpleDateFormat("dd MMM, yyyy");
    private ImageView _profileImage = null;
    private UserProfile _userProfileData;
    private ProgressBar _progressBar = null;
    /**
     * Preview bitmap sampled down to the profile view's size; it is only shown on screen and never
     * uploaded.
     */
    private Bitmap _newImage = null;
    /**
     * Id returned by doImageUpload; the form gets an imageID field only when this is non-null.
     */
    private String _uploadImageId = null;
    /**
     * Last field that failed isValidData; onClick focuses it so the user lands on an error.
     */
    private View _focusView = null;
    EditText fullName;
    EditText dateOfBirth;
    EditText weight;
    DatePickerDialog dpDialog = null;
    /**
     * Year the date picker first opens on, computed in initData.
     */
    int year;
    /**
     * Gender value that is sent to the server: it starts as the stored value and then takes the
     * label text of whichever radio button gets checked.
     */
    String selectedGender;
    /**
     * Created in onResume, shown while an update runs, dismissed by onPostExecute and cleared in
     * onDestroy.
     */
    private ProgressDialog updatingProgress;
    /**
     * Bitmap that doImageUpload sends; it is set only in onActivityResult, so a non-null value
     * means a new picture was picked on this screen.
     */
    private Bitmap dpImage;
    private DisplayImageOptions options;

    /**
     * initializeNewProfile must run first, because it loads _userProfileData and binds
     * dateOfBirth, which displayProfilePic and showProfileData both read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_profile_edit_activity);
        initializeNewProfile();
        displayProfilePic();
        initData();
    }

    /**
     * Wraps the base context with Calligraphy so the fonts declared in the layouts are applied to
     * this screen.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void initData() {
        // With both offsets at 15, the picker opens thirty years back, which lies inside the
        // allowed range that ends fifteen years back.
        year = Calendar.getInstance().get(Calendar.YEAR) - YEAR_LATEST_DIFF - YEAR_SHOW_DIFF;
        JUserProfile.JPersonalDetails personalDetails = _userProfileData.getPersonalDetails();
        JUserProfile.JHealthDetails healthDetails = _userProfileData.getHealthDetails();
        showProfileData(personalDetails, healthDetails);
    }

    /**
     * Prefers the picture URL when Assert.isValid accepts it and it starts with http. Otherwise it
     * falls back to the stored picture URI, turned into a URL by CommonUtil.getImageUrl. When
     * neither gives a valid value, nothing is loaded.
     */
    private void displayProfilePic() {
        _profileImage = (ImageView) findViewById(R.id.ivRoundedProfile);
        String imageUrl = _userProfileData.getPicURL();
        if (!(Assert.isValid(imageUrl) && imageUrl.startsWith("http"))) {
            imageUrl = _userProfileData.getPicURI();
            if (Assert.isValid(imageUrl)) {
                imageUrl = CommonUtil.getImageUrl(imageUrl);
            }
        }
        if (Assert.isValid(imageUrl)) {
            options = AndroidUtils.initImageLoader(this);
            ImageLoader.getInstance().displayImage(imageUrl, _profileImage, options);
        }
    }

    /**
     * New profile initialisation
     */
    private void initializeNewProfile() {
        // The update task fetches the profile again the same way to apply the server's reply.
        _userProfileData = ProfileDataManager.getInstance().getData(null);

        dateOfBirth = (EditText) findViewById(R.id.etDob);
        FrameLayout flCam = (FrameLayout) findViewById(R.id.flCam);
        // Raises the camera overlay in z-order so it is drawn above the round profile image.
        flCam.bringToFront();
        ((Button) findViewById(R.id.btnUpdate)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnUpdate)).setAllCaps(false);
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rlProfile)).setOnClickListener(this);
        // The back arrow acts like the system Back key; nothing is posted, so unsaved edits are
        // dropped.
        findViewById(R.id.back_iv).setOnClickListener(v -> onBackPressed());
        genderSelection();
        // The location row stays hidden unless the organisation info enables it; tapping the row
        // opens CampusLocationActivity, which answers under CHANGE_LOCATION.
        if (_userProfileData.getOrgInfo().isShow_location_in_profile()) {
            findViewById(R.id.ll_edit_location).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.current_location_edit_desc_tv)).setText(
                    _userProfileData.getCurrentLocation() != null ? _userProfileData.getCurrentLocation().getDescription() : "Current location is not set");
            findViewById(R.id.edit_location).setOnClickListener(v -> startActivityForResult(new Intent(this, CampusLocationActivity.class), CHANGE_LOCATION));
        }
    }

    private void genderSelection() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rgGender);
        // Fires for user taps and also for setChecked calls that change the selection, so the
        // initial check in showProfileData can replace selectedGender with the button's label.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton rbSelected = (RadioButton) group.findViewById(checkedId);
            if (rbSelected.isChecked())
                selectedGender = rbSelected.getText().toString();
        });
    }

    private void showProfileData(JUserProfile.JPersonalDetails personalDetails, JUserProfile.JHealthDetails healthDetails) {
        ((TextView) findViewById(R.id.tvUserName)).setText(personalDetails.getDisplayName());
        fullName = (EditText) findViewById(R.id.etFullName);
        fullName.setText(personalDetails.getName());
        weight = (EditText) findViewById(R.id.etWeight);
        // Weight stays blank when there are no health details, and isValidData then rejects the
        // form until the user types a weight.
        if (healthDetails != null) {
            weight.setText(String.valueOf(healthDetails.getWeight()));
        }

        // The first tap builds the dialog from the precomputed year; later taps reopen the same
        // dialog, which keeps the user's last choice.
        dateOfBirth.setOnClickListener(v -> showDatePickerDialog(year));
        selectedGender = personalDetails.getGender();
        // Only M or Male, in any case, selects the male button; every other stored value, F
        // included, selects female.
        if (personalDetails.getGender().equalsIgnoreCase("M") ||
                personalDetails.getGender().equalsIgnoreCase("Male")) {
            RadioButton rb = (RadioButton) findViewById(R.id.rbMale);
            rb.setChecked(true);
        } else {
            RadioButton rb = (RadioButton) findViewById(R.id.rbFemale);
            rb.setChecked(true);
        }
        // Written in the _sdf pattern so the background task can parse it back.
        dateOfBirth.setText("" + _sdf.format(personalDetails.getDOB()));
    }

    private void showDatePickerDialog(int year) {
        if (null == dpDialog) {
            dpDialog = createDatePicker(year);
        }
        dpDialog.show();
    }

    private DatePickerDialog createDatePicker(int year) {
        DatePickerDialog aDpDialog;
        // From KitKat on the themed constructor is used; older devices get the default dialog
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            aDpDialog = new DatePickerDialog(this, R.style.G2DatePickerTheme, myDateListener, year, Calendar.JANUARY, 1);
        else
            aDpDialog = new DatePickerDialog(this, myDateListener, year, Calendar.JANUARY, 1);

        // The latest allowed birth date is today, at the current time of day, minus
        // YEAR_LATEST_DIFF years.
        Calendar maxDateCalender = Calendar.getInstance();
        maxDateCalender.add(Calendar.YEAR, -YEAR_LATEST_DIFF);
        aDpDialog.getDatePicker().setMaxDate(maxDateCalender.getTime().getTime());

        Calendar startDateCalender = Calendar.getInstance();
        // The earliest allowed date is the first day of YEAR_START_VALUE at 00:00:00; milliseconds
        // are not reset, so they keep the current value.
        startDateCalender.set(YEAR_START_VALUE, Calendar.JANUARY, 1, 0, 0, 0);
        Date startDate = startDateCalender.getTime();
        aDpDialog.getDatePicker().setMinDate(startDate.getTime());
        return aDpDialog;
    }

    private DatePickerDialog.OnDateSetListener myDateListener =
            (datePicker, year, month, day) -> showDate(year, month, day);

    /**
     * Calendar.set keeps the current time of day, but the pattern drops it, so the text holds only
     * the day.
     */
    private void showDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        dateOfBirth.setText(
                "" + _sdf.format(calendar.getTime()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_STORAGE_REQUEST:
                // An interrupted request arrives with empty arrays and fails the length check
                // before grantResults is indexed. Nothing is launched here, so after a grant the
                // user must tap the picture again.
                if (permissions.length == 1 &&
                        Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission granted ! Choose your image now.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Permission denied.Image cannot be selected.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Separate ifs rather than else-if; the ids are distinct, so at most one branch runs per
        // click.
        int id = view.getId();
        if (id == R.id.btnCancel) {
            finish();
        }
        if (id == R.id.btnUpdate) {
            // Invalid input keeps the screen open with errors on the fields; valid input starts
            // the task, which dismisses the dialog and closes the screen on success.
            if (isValidData()) {
                if (updatingProgress != null) {
                    updatingProgress.show();
                }
                new PostUpdateAsyncTask(this).execute();
            } else {
                if (_focusView != null)
                    _focusView.requestFocus();
            }
        }
        if (id == R.id.rlProfile) {
            launchProfileSelection();
        }
    }

    private void launchProfileSelection() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, the first tap only asks for it; the picker opens on a later
        // tap once the permission is granted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_STORAGE_REQUEST);
        } else {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK);
            // The handler check runs before the image type is set; then the pick starts and its
            // answer comes back under SELECT_PHOTO.
            if (pickPhoto.resolveActivity(getPackageManager()) != null) {
                pickPhoto.setType("image/*");
                startActivityForResult(pickPhoto, SELECT_PHOTO);
            } else {
                Toast.makeText(this, "No app found to handle this action", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        analyticsScreenOpened("User Profile Edit Screen");

        // Neither Back nor a touch outside can cancel this dialog, so it stays up until
        // onPostExecute dismisses it.
        if (updatingProgress == null) {
            updatingProgress = new ProgressDialog(this);
            updatingProgress.setIndeterminate(true);
            updatingProgress.setCanceledOnTouchOutside(false);
            updatingProgress.setCancelable(false);
            updatingProgress.setMessage("Updating profile...");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing while the activity is destroyed; otherwise
        // Android reports a leaked window.
        if (updatingProgress != null && updatingProgress.isShowing()) {
            updatingProgress.dismiss();
        }
        updatingProgress = null;

    }

    /**
     * Opens a new stream on each call because a consumed stream cannot be rewound; each picked
     * image goes through this three times. With inJustDecodeBounds set, it returns null and only
     * fills the size fields in options. The stream is closed even when decoding throws.
     */
    private Bitmap decodeFromUri(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, new Rect(-1, -1, -1, -1), options);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap;
        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = data.getData();
                        GALogger.i(LOG_TAG, "cropped Uri : " + uri.toString());
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Stays -1, meaning no rotation, when the URI has no real file path or the
                        // file does not exist.
                        int orientation = -1;
                        // The first full-size decode feeds dpImage, the upload bitmap; a null
                        // result means the data could not be decoded, and the method returns
                        // before anything changes.
                        bitmap = decodeFromUri(uri, options);
                        if (bitmap == null) {
                            Crashlytics.log("Profile ImageUpload. Bitmap is null");
                            Toast.makeText(this, "Unable to upload image at this moment", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String imagePath = AndroidUtils.getRealPathFromURI(this, uri);
                        File imageFile = imagePath != null ? new File(imagePath) : null;
                        if (imageFile != null && imageFile.exists()) {
                            orientation = AndroidUtils.getBitmapOrientation(imageFile.getAbsolutePath());
                        }
                        // Rotation is applied before scaling, so the upload and preview bitmaps
                        // both come out upright.
                        if (orientation != -1) {
                            dpImage = AndroidUtils.scaleProfilePic(AndroidUtils.performBitmapOrientation(bitmap, orientation));
                        } else {
                            dpImage = AndroidUtils.scaleProfilePic(bitmap);
                        }
                        // The second pass reads only the dimensions, so a sample size can be
                        // derived from the image bounds and the preview's current width and
                        // height. The third pass then decodes the reduced bitmap for display.
                        options.inJustDecodeBounds = true;
                        decodeFromUri(uri, options);
                        options.inSampleSize = AndroidUtils.calculateInSampleSize(options, _profileImage.getWidth(), _profileImage.getHeight());
                        options.inJustDecodeBounds = false;
                        bitmap = decodeFromUri(uri, options);
                        if (orientation != -1) {
                            _newImage = AndroidUtils.scaleBitmap(AndroidUtils.performBitmapOrientation(bitmap, orientation));
                        } else {
                            _newImage = AndroidUtils.scaleBitmap(bitmap);
                        }
                        if (_profileImage != null) {
                            _profileImage.setVisibility(View.VISIBLE);
                            _profileImage.setImageBitmap(_newImage);
                        }

                    } catch (FileNotFoundException e) {
                        // openInputStream throws this when the URI cannot be opened.
                        Toast.makeText(this, "File not found !!!", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Unable to load image at this moment", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case IMAGE_CROPPED:
                // Reads the image from the CROPPED_IMAGE extra instead of getData, does not check
                // resultCode and applies no rotation. A null intent is ignored without a message,
                // while an intent without the extra shows an error.
                if (data != null && data.hasExtra("CROPPED_IMAGE")) {
                    try {
                        Uri uri = data.getParcelableExtra("CROPPED_IMAGE");
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        bitmap = decodeFromUri(uri, options);
                        if (bitmap == null) {
                            Crashlytics.log("Profile ImageUpload. Bitmap is null");
                            Toast.makeText(this, "Unable to upload image at this moment", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dpImage = AndroidUtils.scaleProfilePic(bitmap);
                        options.inJustDecodeBounds = true;
                        decodeFromUri(uri, options);
                        options.inSampleSize = AndroidUtils.calculateInSampleSize(options, _profileImage.getWidth(), _profileImage.getHeight());
                        options.inJustDecodeBounds = false;
                        bitmap = decodeFromUri(uri, options);
                        _newImage = AndroidUtils.scaleBitmap(bitmap);
                        if (_profileImage != null) {
                            _profileImage.setVisibility(View.VISIBLE);
                            _profileImage.setImageBitmap(_newImage);
                        }
                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, "File not found !!!", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (data != null) {
                    Toast.makeText(this, "Error getting image", Toast.LENGTH_SHORT).show();
                }
                break;
            // The location screen returns a LabelInfo as JSON in LABEL_RESULT; Gson returns null
            // for a null string, which shows the not-set text.
            case CHANGE_LOCATION:
                if (resultCode == RESULT_OK) {
                    String label_id = data.getStringExtra("LABEL_RESULT");
                    LabelInfo mLabelInfo = new Gson().fromJson(label_id, LabelInfo.class);
                    _userProfileData.setCurrentLocation(mLabelInfo);
                    findViewById(R.id.ll_edit_location).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.current_location_edit_desc_tv)).setText(
                            _userProfileData.getCurrentLocation() != null ? _userProfileData.getCurrentLocation().getDescription() : "Current location is not set");
                    finish();
                } else if (data != null) {
                    Toast.makeText(this, "Error setting location", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Builds a multipart/form-data body by hand with three text parts: type, owner, and
     * scaledImage, which holds the bitmap as Base64 of a lossless PNG (the quality 100 is ignored
     * for PNG). It posts the body and returns the id picked out of the reply, or null when the
     * reply has no bytes.
     */
    private String doImageUpload(Bitmap bm) throws
            IOException, DataException {
        final String PREFIX = "--";
        final String END = "\r\n";
        final String BIASED_SEP = "Content-Type: text/plain; charset=UTF-8";
        String twoHyphens = PREFIX;
        String boundary = Long.toHexString(System.currentTimeMillis()); // Multipart boundary derived from the current time.
        String Enter = twoHyphens + boundary + END;
        String Enters = twoHyphens + boundary + END;
        // The closing delimiter puts two hyphens after the boundary, as multipart requires.
        String lastLine = twoHyphens + boundary + twoHyphens + END;

        String endLine = END;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        // Base64.DEFAULT inserts line breaks every 76 characters, so the part's text value spans
        // many lines.
        String value = Base64.encodeToString(byteArray, Base64.DEFAULT);
        // Every part follows the same layout: delimiter line, disposition header, content-type
        // header, blank line, value, line break.
        String pair3 = "--" + boundary + END + "Content-Disposition: form-data; name=\"scaledImage\"" + END + BIASED_SEP + END + END + value + endLine;

        String body = Enter + "Content-Disposition: form-data; name=\"type\"" + END + BIASED_SEP + END + END + "icon" + END
                + Enters + "Content-Disposition: form-data; name=\"owner\"" + END + BIASED_SEP + END + END + "__TEMP__" + END
                + pair3 + lastLine;

        String url = "https://www.app.example/dres/images";

        //noinspection ConstantConditions
        DataDownloadManager.DownloadRequest.Builder requestBuilder =
                new DataDownloadManager.DownloadRequest.Builder(url, null).method(HTTP_METHOD.POST).contentType("multipart/form-data; boundary=" + boundary).postData(body.getBytes());

        DataDownloadManager.DownloadRequest imageDwnWrq = requestBuilder.build();

        // A blocking call; it is only reached from doInBackground, off the main thread.
        DataDownloadManager.DownloadStatus ds = DataDownloadManager.getInstance().download(imageDwnWrq);
        final String search_for = ":";
        final String end = "}";
        if (ds.dataAsBytes != null) {
            // Extract the quoted value of the first JSON field from the response.
            String dataString = new String(ds.dataAsBytes);
            // Example: for a reply of {"id":"a1b2"}, the text between the first colon and the
            // first closing brace is "a1b2" with its quotes; trimming and then dropping the first
            // and last characters gives a1b2.
            int start_index = dataString.indexOf(search_for);
            int end_index = dataString.indexOf(end);
            if (start_index < 0 || end_index <= start_index) {
                throw new IOException("Unexpected image upload reply");
            }
            dataString = dataString.substring(start_index + 1, end_index);
            dataString = dataString.trim();
            // With fewer than two characters there are no surrounding quotes to strip.
            if (dataString.length() < 2) {
                throw new IOException("Unexpected image upload reply");
            }
            dataString = dataString.substring(1, dataString.length() - 1);
            return dataString;
        } else
            return null;
    }

    /**
     * Closes the screen once an update has succeeded.
     */
    private void finishActivityWithResult(DataDownloadManager.DownloadStatus downloadStatus) {
        finish();
    }

    /**
     * Runs both network steps off the main thread in a fixed order, picture upload first and then
     * form update, so the form can carry the new imageID. It keeps the activity to show toasts
     * once the work ends.
     */
    private class PostUpdateAsyncTask extends AsyncTask<Void, Void, DataDownloadManager.DownloadStatus> {
        /**
         * True only when doImageUpload returned without throwing; a null id still counts as
         * success.
         */
        private boolean uploadSuccess = false;
        private Activity _act;

        public PostUpdateAsyncTask(Activity act) {
            _act = act;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected DataDownloadManager.DownloadStatus doInBackground(Void... params) {
            try {
                // With no new picture the upload is skipped and uploadSuccess stays false;
                // onPostExecute reads it only together with dpImage.
                if (dpImage != null) {
                    _uploadImageId = doImageUpload(dpImage);
                    uploadSuccess = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (DataException e) {
                e.printStackTrace();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            // The form body is name, gender, dob in epoch millis, weightInKG and, when present,
            // imageID, joined with ampersands.
            StringBuilder sb = new StringBuilder();
            sb.append("name=").append(fullName.getText().toString());
            sb.append("&").append("gender=").append(selectedGender);
            try {
                // Parsing the displayed text gives local midnight of that day in millis; if
                // parsing fails, the dob field is left out and the request is still sent.
                long dateInMillis = _sdf.parse(dateOfBirth.getText().toString()).getTime();
                sb.append("&").append("dob=");
                GALogger.i(LOG_TAG, "" + dateInMillis);
                sb.append(dateInMillis);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append("weightInKG=").append(weight.getText().toString());
            if (_uploadImageId != null) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append("imageID=").append(_uploadImageId);
            }

            //noinspection ConstantConditions
            DataDownloadManager.DownloadRequest.Builder requestBuilder =
                    new DataDownloadManager.DownloadRequest.Builder("https://www.app.example/api/0.1/user/data/profile/fupdate", null);
            try {
                // The cast in the success branch below relies on asJSON(JUserProfile.class)
                // shaping ds.data.
                requestBuilder.asUserMode().method(HTTP_METHOD.POST).
                        asJSON(JUserProfile.class).
                        postData(sb.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }

            DataDownloadManager.DownloadRequest downloadRequest = requestBuilder.build();

            DataDownloadManager.DownloadStatus ds = DataDownloadManager.getInstance().download(downloadRequest);
            // Only a successful reply that carries data is merged into the stored profile; in any
            // other case nothing is merged.
            if (ds.isSuccess() && ds.data != null) {
                UserProfile userProfileData = ProfileDataManager.getInstance().getData(null);
                JUserProfile jUserProfile = (JUserProfile) ds.data;
                userProfileData.updateProfile(jUserProfile);
            }
            return ds;
        }

        @Override
        protected void onPostExecute(final DataDownloadManager.DownloadStatus result) {
            if (updatingProgress != null) {
                updatingProgress.dismiss();
            }

            // A failed update keeps the screen open so the user can retry. Success closes it,
            // after a warning toast when a picked picture failed to upload.
            if (!result.isSuccess()) {
                Toast.makeText(_act, "Unable to update profile.", Toast.LENGTH_SHORT).show();
            } else {
                if (dpImage != null && !uploadSuccess) {
                    Toast.makeText(_act, "Profile pic upload failed", Toast.LENGTH_SHORT).show();
                }
                finishActivityWithResult(result);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        //Dont save any updates
    }

    /**
     * Returns an empty string for a null field instead of throwing.
     */
    private String getTextFromField(EditText field) {
        return field == null ? "" : field.getText().toString();
    }

    /**
     * Checks the fields in turn so several errors can show at once; when both fail, _focusView
     * ends on weight rather than name. A non-numeric weight returns false at once. Example: 250
     * parses but is above 200 and fails, while 20 and 200 themselves pass.
     */
    private boolean isValidData() {
        boolean ret = true;
        if (TextUtils.isEmpty(fullName.getText().toString())) {
            fullName.setError("Please enter full name.");
            _focusView = fullName;
            ret = false;
        }
        if (TextUtils.isEmpty(weight.getText().toString())) {
            weight.setError("Enter a weight between 20 and 200.");
            _focusView = weight;
            ret = false;
        } else {
            float fweight;
            try {
                fweight = Float.parseFloat(weight.getText().toString());
            } catch (NumberFormatException e) {
                weight.setError("Enter a weight between 20 and 200.");
                _focusView = weight;
                return false;
            }
            if (fweight < 20 || fweight > 200) {
                weight.setError("Out of range. Valid range (20-200)");
                _focusView = weight;
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Nothing to refresh here; the form is filled once in onCreate.
     */
    @Override
    protected void handleDataRefresh() {

    }
}
