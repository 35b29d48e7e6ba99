/*
 * Collects a new user's profile for a device being added, checks it, and registers the user and
 * the device with the web service. onCreate fills in defaults and any prefilled details from the
 * launching intent's USER_DETAILS bundle. The date picker writes the birth date as text into
 * dobText, and isFormValid reads that text back. validateAndRegister starts
 * RegisterDeviceAsyncTask only after isFormValid has copied the checked inputs into the underscore
 * fields, because the task reads those fields on a background thread. The task checks the device
 * status to get a session id, uploads the chosen picture if there is one, posts the registration,
 * and then shows the outcome on the main thread and closes the flow.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.nonble.googlefit.GFitUtils;
import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CustomImageLoadingListener;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("deprecated")
public class NewUserDetailsActivity extends AbstractBaseActivity {

    /**
     * Request code passed to startActivityForResult for the gallery pick and matched again in
     * onActivityResult.
     */
    private static final int RESULT_IMAGE_PICK = 1;
    private static final String TAG = "NUD-Activity";
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult reacts only to
     * this code.
     */
    private static final int PERMISSION_STORAGE_REQUEST = 123;
    /**
     * YEAR_SHOW_DIFF and YEAR_LATEST_DIFF add up to the 30-year offset of the default birth year,
     * while YEAR_LATEST_DIFF alone sets the picker's latest date to 15 years before today.
     */
    private static final int YEAR_SHOW_DIFF = 15;
    /**
     * Earliest selectable birth year; the year spinner positions set in onCreate also count from
     * this value.
     */
    private static final int YEAR_START_VALUE = 1900;
    private static final int YEAR_LATEST_DIFF = 15;
    /**
     * Border width passed to getCircularBitmapWithBorder for every profile image shown on this
     * screen.
     */
    private static final int BORDER_WIDTH = 0;
    /**
     * Unit factors for the height conversion in isFormValid: 5 feet 10 inches is 70 inches, and 70
     * x 2.54 = 177.8 cm.
     */
    private static final double ONE_INCH_IN_CM = 2.54;
    private static final int ONE_FOOT_IN_INCH = 12;
    /**
     * Pounds per kilogram; pound input is divided by this so that the weight range check always
     * runs in kilograms.
     */
    private static final double ONE_KG_IN_POUND = 2.20462;
    private TextView dobText;
    /**
     * Form values that isFormValid copies in and getRegistrationRequest later reads on the
     * background thread; height is held in centimetres and weight in kilograms.
     */
    private String _email, _password;
    private String _fullName;
    private String _displayName;
    private String _dob;
    private String _gender;
    private String _mobileNumber;
    private double _height, _weight;
    private TextView _emailView;
    private EditText _displayNameView;
    private EditText _fullNameView;
    private Spinner _genderDDView;
    /**
     * Device being added, taken from the device service in onCreate; after a successful
     * registration the task writes the user's email and display name into it.
     */
    private DeviceDetails _deviceDetails;
    /**
     * Launch flag that decides whether a successful registration broadcasts the new device or
     * navigates to the login screen.
     */
    private boolean _isUserLoggedIn;
    private String _addDeviceMode;
    /**
     * Scaled copy of the chosen picture that gets uploaded; the separately decoded, sample-reduced
     * bitmap is used only for display.
     */
    private Bitmap _dpBitmap;
    private ImageView _image;
    private Spinner _dobDayView;
    private Spinner _dobMonthView;
    private Spinner _dobYearView;
    /**
     * Display options built by initImageLoader and passed to the image loader in onCreate.
     */
    private DisplayImageOptions options;
    /**
     * Image id returned by doImageUpload; it stays null when no picture was chosen or the upload
     * failed, and in that case it is left out of the registration request.
     */
    private String _imageURL = null;
    /**
     * Built once on first use, so repeated taps reopen the same dialog with the user's last
     * selection.
     */
    DatePickerDialog dpDialog = null;
    /**
     * Set only after a chosen picture has decoded and been displayed; it gates the upload step in
     * doInBackground.
     */
    private boolean _userPicSelected = false;

    /**
     * The picker reports a zero-based month, hence the +1 before formatting: picking March arrives
     * as monthOfYear 2 and is shown as month 3.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            showDate(year, monthOfYear+1, dayOfMonth);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user_details);
        ViewGroup topLevelContainer = (ViewGroup) findViewById(android.R.id.content);
        AndroidUtils.changeFontsWithTags(this, topLevelContainer, AndroidUtils.Font.CABIN);
        // The default avatar is drawn as a white-bordered circle, the same way picked pictures are
        // shown later.
        Bitmap defaultImageBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.default_user_image)).getBitmap();
        defaultImageBitmap = AndroidUtils.getCircularBitmapWithBorder(defaultImageBitmap, BORDER_WIDTH, Color.WHITE);
        _image = (ImageView) findViewById(R.id.profile_image);
        _image.setImageBitmap(defaultImageBitmap);
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // The default birth year lies 30 years back (15 + 15), which is inside the picker range
        // that ends 15 years before today.
        int selYear = currentYear - YEAR_SHOW_DIFF - YEAR_LATEST_DIFF;


        dobText = (TextView) findViewById(R.id.dobText);

        // Seeds dobText with the first of January of the default year in day-month-year form, so
        // isFormValid always finds three parts to split even if the picker is never opened.
        showDate(selYear, 1, 1);

        Spinner cmb = (Spinner) findViewById(R.id.dobMonth);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, getResources().getStringArray(R.array.months));


        // Height unit choice; isFormValid compares the selected item with the literal Feet to
        // choose between the feet-and-inches inputs and the centimetre input.
        ArrayAdapter<String> heightUnitsAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, getResources().getStringArray(R.array.height_units));
        Spinner heightUnits = (Spinner) findViewById(R.id.heightUnits);
        heightUnits.setAdapter(heightUnitsAdapter);
        heightUnits.setOnItemSelectedListener(new HeightUnitsItemListener(this));

        // Weight unit choice; isFormValid treats the literal KG as kilograms and any other entry
        // as pounds.
        ArrayAdapter<String> weightUnitsAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, getResources().getStringArray(R.array.weight_units));
        Spinner weightUnits = (Spinner) findViewById(R.id.weightUnits);
        weightUnits.setAdapter(weightUnitsAdapter);

        // Gender choices; isFormValid maps only the literal Female to F and everything else to M.
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, getResources().getStringArray(R.array.gender));
        Spinner genderDropDown = (Spinner) findViewById(R.id.gender);
        genderDropDown.setAdapter(genderAdapter);

        Intent registerIntent = getIntent();
        _emailView = (TextView) findViewById(R.id.emailId);
        // The email comes from the intent and is shown in a TextView; isFormValid copies it
        // without checking it.
        _emailView.setText(registerIntent.getStringExtra("in.mpower.ga.registeredEmailId"));
        _deviceDetails = CommonUtils.getDeviceServiceInterface().getIntermediateDeviceDetailsObject();
        _isUserLoggedIn = registerIntent.getBooleanExtra("in.mpower.ga.USER_LOGGED_IN", false);
        _addDeviceMode = registerIntent.getStringExtra("in.mpower.ga.ADD_DEVICE_MODE");

        // When the intent carries no mode, the new-device mode is used.
        if (_addDeviceMode == null) {
            _addDeviceMode = "ADD_DEVICE_MODE_NEW";
        }

        _genderDDView = (Spinner) findViewById(R.id.gender);

        // Optional prefill bundle; each key is applied only when it is present and non-empty, so
        // any subset of values may be supplied.
        Bundle fbUserDetails = registerIntent.getBundleExtra("USER_DETAILS");
        if (fbUserDetails != null) {
            if (!TextUtils.isEmpty(fbUserDetails.getString("profile_pic"))) {
                // Loads the remote picture asynchronously into the profile image view through the
                // listener. This does not set _userPicSelected, so a prefilled picture is not
                // uploaded.
                ImageLoader.getInstance().loadImage(fbUserDetails.getString("profile_pic"), options,
                        new CustomImageLoadingListener(_image, fbUserDetails.getString("profile_pic")));

            }
            if (!TextUtils.isEmpty(fbUserDetails.getString("name"))) {
                // These view fields are looked up only when a prefill value exists; isFormValid
                // looks its views up again by id.
                _displayNameView = (EditText) findViewById(R.id.displayName);
                _displayNameView.setText(fbUserDetails.getString("name"));
            }
            if (!TextUtils.isEmpty(fbUserDetails.getString("fullname"))) {
                _fullNameView = (EditText) findViewById(R.id.fullName);
                _fullNameView.setText(fbUserDetails.getString("fullname"));
            }
            // Any non-zero gender value selects the second spinner entry; zero or a missing key
            // keeps the first entry.
            if (fbUserDetails.getInt("gender", 0) != 0) {
                _genderDDView.setSelection(1);
            }
            String dob = fbUserDetails.getString("birthday");
            // Birthdays containing 0000 are skipped and the default date stays; an unparseable
            // value is only printed as a stack trace.
            if (Assert.isValid(dob) && !dob.contains("0000")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date birthdayDate = sdf.parse(fbUserDetails.getString("birthday"));
                    Calendar birthday = Calendar.getInstance();
                    birthday.setTime(birthdayDate);
                    // Calendar months are zero-based, so MONTH + 1 gives the displayed month,
                    // while the month spinner below uses MONTH directly.
                    showDate(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH) + 1, birthday.get(Calendar.DAY_OF_MONTH));
                    _dobDayView = (Spinner) findViewById(R.id.dobDay);
                    // Spinner positions are zero-based, so day 1 is position 0.
                    _dobDayView.setSelection(birthday.get(Calendar.DAY_OF_MONTH) - 1);
                    _dobMonthView = (Spinner) findViewById(R.id.dobMonth);
                    _dobMonthView.setSelection(birthday.get(Calendar.MONTH));
                    _dobYearView = (Spinner) findViewById(R.id.dobYear);
                    // Year positions count from 1900, so year 1900 + n is position n.
                    _dobYearView.setSelection(birthday.get(Calendar.YEAR) - 1900);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }

        // Both the date text and the calendar icon open the same picker, seeded with the default
        // year.
        dobText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog(selYear);
            }
        });

        View calendarImage = findViewById(R.id.calendarImage);
        calendarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog(selYear);
            }
        });
    }

    /**
     * Reuses the cached dialog; the selectedYear argument matters only on the first call, when the
     * dialog is built.
     */
    private void showDatePickerDialog(int selectedYear) {
        if (dpDialog == null) {
            dpDialog = createDatePicker(selectedYear);
        }
        dpDialog.show();
    }

    private DatePickerDialog createDatePicker(int selectedYear) {
         DatePickerDialog myDialog;
        // The themed constructor is used only on KitKat and later; older releases get the default
        // dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myDialog = new DatePickerDialog(this, R.style.G2DatePickerTheme, myDateListener, selectedYear, 0, 1);
        } else {
            myDialog = new DatePickerDialog(this, myDateListener, selectedYear, 0, 1);
        }

        // The latest allowed birth date is exactly 15 years before the current moment, so dates
        // newer than that cannot be picked.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1 * YEAR_LATEST_DIFF);
        Date now = calendar.getTime();
        myDialog.getDatePicker().setMaxDate(now.getTime());

        // Reuses the same Calendar, moving it to 00:00:00 on the first of January of
        // YEAR_START_VALUE to set the earliest date.
        calendar.set(YEAR_START_VALUE, 0, 1, 0, 0, 0);
        Date toDate = calendar.getTime();
        myDialog.getDatePicker().setMinDate(toDate.getTime());

        return myDialog;
    }

    /**
     * Writes day-month-year without zero padding, e.g. 5-3-Y. isFormValid splits this text on '-'
     * and pads it, so the separator and the order must not change.
     */
    private void showDate(int year, int month, int day) {
        dobText.setText(new StringBuilder().append(day).append("-")
                .append(month).append("-").append(year));
    }

    /**
     * The loading, empty-URI and failure images are all the default avatar, with memory and disk
     * caching turned on.
     */
    public void initImageLoader() {
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_user_image)
                .showImageForEmptyUri(R.drawable.default_user_image)
                .showImageOnFail(R.drawable.default_user_image)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
    }

    /**
     * Takes a View so it can act as a click handler. The network task starts only when every field
     * passed, after isFormValid has stored the values the task reads.
     */
    public void validateAndRegister(View view) {
        if (isFormValid()) {
            new RegisterDeviceAsyncTask().execute();
        } else {
            Toast.makeText(this, "Please correct invalid fields", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Checks every field even after one fails, so all error markers are updated in one pass. Each
     * valid field hides its marker and stores its value; each invalid field shows its marker and
     * makes the result false.
     */
    private boolean isFormValid() {
        boolean isValid = true;
        _email = _emailView.getText().toString();


        //mobile number
        EditText mobileText = (EditText) findViewById(R.id.mobileNumber);
        TextView mobileInvalidText = (TextView) findViewById(R.id.mobileInvalidText);
        ImageView mobileInvalidSign = (ImageView) findViewById(R.id.mobileInvalidSign);
        // The mobile number must be 7 to 12 characters after trimming and must parse as a number,
        // and the untrimmed text is what gets stored. For example, 9876543210 passes, while 12345
        // is too short.
        if (TextUtils.isEmpty(mobileText.getText().toString()) || mobileText.getText().toString().trim().length() > 12 || mobileText.getText().toString().trim().length() < 7) {
            mobileInvalidText.setVisibility(View.VISIBLE);
            mobileInvalidSign.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            try {
                Double.parseDouble(mobileText.getText().toString());
                _mobileNumber = mobileText.getText().toString();
                mobileInvalidText.setVisibility(View.GONE);
                mobileInvalidSign.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                mobileInvalidText.setVisibility(View.VISIBLE);
                mobileInvalidSign.setVisibility(View.VISIBLE);
                isValid = false;
            }
        }
        //Fullname
        EditText fullNameText = (EditText) findViewById(R.id.fullName);
        ImageView FullNameInvalidSign = (ImageView) findViewById(R.id.fullNameInvalidSign);
        // Only emptiness is checked, so a name made only of spaces passes.
        if (TextUtils.isEmpty(fullNameText.getText().toString())) {
            FullNameInvalidSign.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            _fullName = fullNameText.getText().toString();
            FullNameInvalidSign.setVisibility(View.INVISIBLE);
        }

        //displayName
        EditText displayNameText = (EditText) findViewById(R.id.displayName);
        ImageView displayNameInvalidSign = (ImageView) findViewById(R.id.displayNameInvalidSign);
        if (TextUtils.isEmpty(displayNameText.getText().toString())) {
            displayNameInvalidSign.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            _displayName = displayNameText.getText().toString();
            displayNameInvalidSign.setVisibility(View.INVISIBLE);
        }

        //passwordField
        EditText passwordText = (EditText) findViewById(R.id.password);
        TextView passwordInvalidText = (TextView) findViewById(R.id.passwordInvalidText);
        ImageView passwordInvalidSign = (ImageView) findViewById(R.id.passwordInvalidSign);
        // The password needs at least 7 characters after trimming; a failing entry is cleared so
        // it has to be typed again.
        if (TextUtils.isEmpty(passwordText.getText().toString()) || passwordText.getText().toString().trim().length() < 7) {
            passwordText.setText("");
            passwordInvalidText.setVisibility(View.VISIBLE);
            passwordInvalidSign.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            _password = passwordText.getText().toString();
            passwordInvalidText.setVisibility(View.GONE);
            passwordInvalidSign.setVisibility(View.INVISIBLE);
        }

        //confirmPassword Field
        EditText confirmPasswordText = (EditText) findViewById(R.id.confirmPassword);
        TextView confirmPasswordInvalidText = (TextView) findViewById(R.id.confirmPasswordInvalidText);
        ImageView confirmPasswordInvalidSign = (ImageView) findViewById(R.id.confirmPasswordInvalidSign);
        if (TextUtils.isEmpty(confirmPasswordText.getText().toString())) {
            confirmPasswordInvalidText.setVisibility(View.VISIBLE);
            confirmPasswordInvalidSign.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            // Compares against _password as stored by the password check; on a mismatch both
            // password boxes are cleared.
            if (TextUtils.isEmpty(_password) || !_password.equals(confirmPasswordText.getText().toString())) {
                confirmPasswordText.setText("");
                EditText password = (EditText) findViewById(R.id.password);
                password.setText("");
                confirmPasswordInvalidText.setVisibility(View.VISIBLE);
                confirmPasswordInvalidSign.setVisibility(View.VISIBLE);
                isValid = false;
            } else {
                confirmPasswordInvalidText.setVisibility(View.GONE);
                confirmPasswordInvalidSign.setVisibility(View.INVISIBLE);
            }
        }

        //height field
        EditText heightCMText = (EditText) findViewById(R.id.heightCM);
        EditText heightFeetText = (EditText) findViewById(R.id.heightFeet);
        EditText heightInchesText = (EditText) findViewById(R.id.heightInches);
        Spinner heightUnits = (Spinner) findViewById(R.id.heightUnits);

        // The unit spinner chooses the branch. In feet mode the centimetre box is cleared first
        // and later filled with the converted value.
        final String feet = "Feet";
        TextView heightInvalidText = (TextView) findViewById(R.id.heightInvalidText);
        ImageView heightInvalidSign = (ImageView) findViewById(R.id.heightInvalidSign);
        if (heightUnits.getSelectedItem().toString().equals(feet)) {
            heightCMText.setText("");
            if (TextUtils.isEmpty(heightFeetText.getText().toString()) || TextUtils.isEmpty(heightInchesText.getText().toString())) {
                heightInvalidText.setText("Height cannot be empty");
                heightInvalidText.setVisibility(View.VISIBLE);
                heightInvalidSign.setVisibility(View.VISIBLE);
                isValid = false;
            } else { //feet & inches are not empty
                try {
                    int heightFeet = Integer.parseInt(heightFeetText.getText().toString());
                    int heightInches = Integer.parseInt(heightInchesText.getText().toString());
                    // Inches outside 0..11 are sent to the same catch as non-numeric input, so
                    // they get the Invalid height value message.
                    if (heightInches < 0 || heightInches > (ONE_FOOT_IN_INCH - 1)) {
                        throw new NumberFormatException();
                    }
                    // Converts to centimetres, e.g. 5 feet 10 inches is 70 inches, and 70 x 2.54 =
                    // 177.8 cm; both unit modes accept 50 to 250 cm.
                    double heightCMConverted = ((heightFeet * ONE_FOOT_IN_INCH) + heightInches) * ONE_INCH_IN_CM;
                    if (heightCMConverted < 50 || heightCMConverted > 250) {//Not in range
                        heightInvalidText.setText("Height should be between 1' 7\" and 8' 2\"");
                        heightInvalidText.setVisibility(View.VISIBLE);
                        heightInvalidSign.setVisibility(View.VISIBLE);
                        isValid = false;
                    } else {//height is in range
                        // The converted value goes into the centimetre box as well as into
                        // _height.
                        heightCMText.setText("" + heightCMConverted);
                        _height = heightCMConverted;
                        heightInvalidText.setVisibility(View.GONE);
                        heightInvalidSign.setVisibility(View.INVISIBLE);
                    }
                } catch (NumberFormatException e) {
                    heightInvalidText.setText("Invalid height value");
                    heightInvalidText.setVisibility(View.VISIBLE);
                    heightInvalidSign.setVisibility(View.VISIBLE);
                    isValid = false;
                }
            }
        } else { //user selected cm
            if (TextUtils.isEmpty(heightCMText.getText().toString())) {
                heightInvalidText.setText("Height cannot be empty");
                heightInvalidText.setVisibility(View.VISIBLE);
                heightInvalidSign.setVisibility(View.VISIBLE);
                isValid = false;
            } else {
                try {
                    Double height = Double.parseDouble(heightCMText.getText().toString());
                    // The centimetre input accepts decimals and both ends are inclusive: 50 and
                    // 250 pass, 49.9 fails.
                    if (height >= 50 && height <= 250) {
                        _height = height;
                        heightInvalidText.setVisibility(View.GONE);
                        heightInvalidSign.setVisibility(View.INVISIBLE);
                    } else {
                        heightInvalidText.setText("Height should be between 50 and 250 cms");
                        heightInvalidText.setVisibility(View.VISIBLE);
                        heightInvalidSign.setVisibility(View.VISIBLE);
                        isValid = false;
                    }
                } catch (NumberFormatException e) {
                    heightInvalidText.setText("Invalid height value");
                    heightInvalidText.setVisibility(View.VISIBLE);
                    heightInvalidSign.setVisibility(View.VISIBLE);
                    isValid = false;
                }
            }
        }

        //Weight Field
        final EditText weightText = (EditText) findViewById(R.id.weight);
        TextView weightInvalidText = (TextView) findViewById(R.id.weightInvalidText);
        ImageView weightInvalidSign = (ImageView) findViewById(R.id.weightInvalidSign);
        if (TextUtils.isEmpty(weightText.getText().toString())) {
            weightInvalidText.setText("Weight cannot be empty");
            weightInvalidText.setVisibility(View.VISIBLE);
            weightInvalidSign.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            try {
                // The range message is chosen by unit before the check, so it is ready whichever
                // way the range test goes.
                Double weight = Double.parseDouble(weightText.getText().toString());
                final Spinner weightUnits = (Spinner) findViewById(R.id.weightUnits);
                final String kg = "KG";
                if (weightUnits.getSelectedItem().toString().equals(kg)) {
                    int min = 30;
                    int max = 250;
                    weightInvalidText.setText("Weight should be between " + min + " and " + max + " kg");
                } else {
                    // Pounds are converted to kilograms before the shared check. The message
                    // bounds come out as (int)(30 x 2.20462) + 1 = 67 and (int)(250 x 2.20462) =
                    // 551 lbs.
                    weight = weight / ONE_KG_IN_POUND;
                    int min = (int) (30 * ONE_KG_IN_POUND) + 1;
                    int max = (int) (250 * ONE_KG_IN_POUND);
                    weightInvalidText.setText("Weight should be between " + min + " and " + max + " lbs");
                }
                // The lower bound is exclusive and the upper bound inclusive, in kilograms: 30 kg
                // fails, while 30.1 kg and 250 kg pass. 551 lbs converts to about 249.9 kg and
                // passes.
                if (weight > 30 && weight <= 250) {
                    _weight = weight;
                    weightInvalidText.setVisibility(View.GONE);
                    weightInvalidSign.setVisibility(View.INVISIBLE);
                } else {
                    weightInvalidText.setVisibility(View.VISIBLE);
                    weightInvalidSign.setVisibility(View.VISIBLE);
                    isValid = false;
                }
            } catch (NumberFormatException e) {
                weightInvalidText.setText("Invalid weight value");
                weightInvalidText.setVisibility(View.VISIBLE);
                weightInvalidSign.setVisibility(View.VISIBLE);
                isValid = false;
            }
        }

        // Date of birth, read from the "day-month-year" text of the calendar view
        String[] datearray = dobText.getText().toString().split("-");
        // Expects exactly the day-month-year text produced by showDate.
        int date = Integer.parseInt(datearray[0]);
        int mnt = Integer.parseInt(datearray[1]);
        int year = Integer.parseInt(datearray[2]);
        TextView dobInvalidText = (TextView) findViewById(R.id.dobInvalidText);
        ImageView dobInvalidSign = (ImageView) findViewById(R.id.dobInvalidSign);
        try{
            dobInvalidText.setVisibility(View.GONE);
            dobInvalidSign.setVisibility(View.INVISIBLE);
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(Calendar.DAY_OF_MONTH, date);
            selectedDate.set(Calendar.MONTH, mnt-1);
            selectedDate.set(Calendar.YEAR, year);
            // Pads day and month to two digits so the stored string matches dd-MM-yyyy, e.g. 5-3-Y
            // becomes 05-03-Y.
            DecimalFormat mFormat= new DecimalFormat("00");
            String dobStr = mFormat.format(date) + "-" + mFormat.format(mnt) + "-" + year;

            _dob = dobStr;
            // Strict parsing rejects impossible dates such as 31-02. The parse result is thrown
            // away; the call serves only as the check.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            simpleDateFormat.setLenient(false);
            simpleDateFormat.parse(_dob);

        }catch(Exception ex){
            dobInvalidText.setText("Invalid date of birth");
            dobInvalidText.setVisibility(View.VISIBLE);
            dobInvalidSign.setVisibility(View.VISIBLE);
            isValid=false;
        }

        //Gender field
        String gen = _genderDDView.getSelectedItem().toString();
        if ("Female".equals(gen)) {
            _gender = "F";
        } else {
            _gender = "M";
        }
        return isValid;
    }

    //Upload picture
    public void openGallery(View view) {
        // The storage permission is requested first. Granting it does not open the gallery; the
        // user has to tap again, as the toast in onRequestPermissionsResult says.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED){
               ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSION_STORAGE_REQUEST);
           }else {
               Intent intent = new Intent(Intent.ACTION_PICK);
               // Accepts any image type; the result comes back to onActivityResult under
               // RESULT_IMAGE_PICK.
               intent.setType("image/*");
               startActivityForResult(intent, RESULT_IMAGE_PICK);
           }
    }
    
    /**
     * Nothing on this screen reacts to a data refresh from the base class.
     */
    @Override
    protected void handleDataRefresh() {
        // Do Nothing
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Success needs exactly one permission in the result, that permission being storage, and a
        // grant for it; anything else, including an empty result, shows the denial toast.
        if(requestCode == PERMISSION_STORAGE_REQUEST){
            if(permissions.length==1 && Manifest.permission.WRITE_EXTERNAL_STORAGE
            .equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, "Permission granted ! Choose your image now.", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, "Permission denied.Image cannot be selected.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Uri selectedImg;
        switch (requestCode) {
            // Request code 101 handles a cropped image returned as a Uri in the CROPPED_IMAGE
            // extra; only the presence of the extra is checked, not the result code.
            case 101:
                //CropImage Request
                if (data != null && data.hasExtra("CROPPED_IMAGE")) {
                    try {
                        Uri result = data.getParcelableExtra("CROPPED_IMAGE");
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        InputStream inputStream = getContentResolver().openInputStream(result);
                        // The first full decode checks that the data is an image and gives the
                        // bitmap to upload; a null result ends this case with a toast.
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, new Rect(-1, -1, -1, -1), options);
                        inputStream.close();
                        if(bitmap==null) {
                            Crashlytics.log("Profile ImageUpload. Bitmap is null");
                            Toast.makeText(this,"Unable to upload image at this moment",Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The upload copy is scaled by the helper from the full-size decode,
                        // separately from the display copy below.
                        _dpBitmap=AndroidUtils.scaleProfilePic(bitmap);
                        //Scale the bitmap and set the size for optimal size and display
                        options.inJustDecodeBounds = true;
                        inputStream = getContentResolver().openInputStream(result);
                        BitmapFactory.decodeStream(inputStream, new Rect(-1, -1, -1, -1), options);
                        inputStream.close();
                        options.inSampleSize = AndroidUtils.calculateInSampleSize(options, _image.getWidth(), _image.getHeight());
                        options.inJustDecodeBounds = false;
                        inputStream = getContentResolver().openInputStream(result);
                        bitmap = BitmapFactory.decodeStream(inputStream, new Rect(-1, -1, -1, -1), options);
                        inputStream.close();
                        Bitmap borderedBitmap = AndroidUtils.getCircularBitmapWithBorder(bitmap, BORDER_WIDTH, Color.WHITE);
                        _image.setImageBitmap(borderedBitmap);
                       // Marks that an upload is needed; this line is reached only when every
                       // decode step succeeded.
                       _userPicSelected=true;

                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, "File not found !!!", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (data != null) {
                    // Data without the CROPPED_IMAGE extra gets this toast, while null data skips
                    // both branches silently.
                    Toast.makeText(this, "Error getting image", Toast.LENGTH_SHORT).show();
                }
                break;
            case RESULT_IMAGE_PICK:
                // Any result other than RESULT_OK leaves the current picture unchanged.
                if (resultCode ==RESULT_OK) {
                    try {
                        selectedImg = data.getData();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        InputStream inputStream = getContentResolver().openInputStream(selectedImg);
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, new Rect(-1, -1, -1, -1), options);
                        inputStream.close();
                        if(bitmap==null) {
                            Crashlytics.log("Profile ImageUpload. Bitmap is null");
                            Toast.makeText(this,"Unable to upload image at this moment",Toast.LENGTH_SHORT).show();
                            // Returns instead of breaking; nothing follows the switch, so the
                            // effect is the same.
                            return;
                        }
                        // The orientation is read from the file behind the Uri. When that path
                        // does not exist, -1 is kept and the rotation step is skipped.
                        String path = AndroidUtils.getRealPathFromURI(this,selectedImg);
                        // -1 means the orientation is unknown
                        int orientation = -1;
                        File fileTemp =  new File(path);
                        if (fileTemp.exists()) {
                            orientation = AndroidUtils.getBitmapOrientation(fileTemp.getAbsolutePath());
                        }
                        if (!(orientation == -1)) {
                            bitmap = AndroidUtils.performBitmapOrientation(bitmap, orientation);
                        }
                        _dpBitmap = AndroidUtils.scaleProfilePic(bitmap);
                        //Scale the bitmap and set the size for optimal size and display
                        options.inJustDecodeBounds = true;
                        inputStream = getContentResolver().openInputStream(selectedImg);
                        BitmapFactory.decodeStream(inputStream, new Rect(-1, -1, -1, -1), options);
                        inputStream.close();
                        options.inSampleSize = AndroidUtils.calculateInSampleSize(options, _image.getWidth(), _image.getHeight());
                        options.inJustDecodeBounds = false;
                        inputStream = getContentResolver().openInputStream(selectedImg);
                        bitmap = BitmapFactory.decodeStream(inputStream, new Rect(-1, -1, -1, -1), options);
                        inputStream.close();

                        // The display bitmap was decoded afresh from the stream, so the same
                        // rotation has to be applied again.
                        if (!(orientation == -1)) {
                            bitmap = AndroidUtils.performBitmapOrientation(bitmap, orientation);
                        }
                        Bitmap borderedBitmap = AndroidUtils.getCircularBitmapWithBorder(bitmap, BORDER_WIDTH, Color.WHITE);
                        _image.setImageBitmap(borderedBitmap);
                        _userPicSelected=true;

                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, "File not found !!!", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Runs the status check, the optional image upload and the registration off the main thread.
     * It returns 0 for registered, 1 for not registered, or 2 when the server reports a user
     * status other than 1.
     */
    private class RegisterDeviceAsyncTask extends AsyncTask<Void, String, Integer> {

        private final static int REG_STATUS_REGISTERED = 0;
        private static final int REG_STATUS_NOT_REGISTERED = 1;
        private static final String REQUEST_PARAM_DEVICE_ID = "deviceid";
        private static final String REQUEST_PARAM_APP_VERSION = "appversion";
        private static final String REQUEST_PARAM_SYSTEM_VERSION = "systemversion";
        private static final String REQUEST_PARAM_TIMEZONE = "timezone";
        private static final String RESPONSE_PARAM_USER_STATUS = "userstatus";
        private static final String RESPONSE_PARAM_SESSION_ID = "sessionrefid";
        private ProgressDialog _progressDialog;
        private String _sessionRefId;
        /**
         * Message shown by onPostExecute. It starts as the generic network error,
         * doDeviceStatusCheck switches it for a bad device state, and onPostExecute switches it on
         * success.
         */
        private int _errorMessageId = R.string.ble_new_device_confirm_inet_error_generic;

        /**
         * ERROR_PERMANENT is returned by doDeviceStatusCheck. Its value 2 matches neither status
         * constant, so onPostExecute takes the closing-dialog branch with the invalid-state
         * message.
         */
        private final int ERROR_NO_ERROR = 0;
        private final int ERROR_TEMPORARY = 1;
        private final int ERROR_PERMANENT = 2;

        @Override
        protected void onPreExecute() {

            _progressDialog = new ProgressDialog(NewUserDetailsActivity.this);
            // The non-cancelable spinner blocks the form until onPostExecute dismisses it.
            _progressDialog.setCancelable(false);
            _progressDialog.setCanceledOnTouchOutside(false);
            _progressDialog.setIndeterminate(true);
            _progressDialog.setMessage(" Please wait...");
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... message) {
            // Shows the text that doInBackground passes to publishProgress.
            _progressDialog.setMessage(message[0]);
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            //check user is registered
            int regStatus = doDeviceStatusCheck();
            // Any non-zero status, 1 or 2, stops here before the upload or the registration.
            if (regStatus != REG_STATUS_REGISTERED) {
                return regStatus;
            }
            try{
                // Upload failures are logged and swallowed, and registration still goes ahead
                // without an image id.
                if(_userPicSelected) {
                    publishProgress(" Uploading Image. This may take few seconds");
                    _imageURL = doImageUpload(_dpBitmap);
                }
            }catch (IOException e) {
                GALogger.e(TAG, "Could not find image to upload");
            }catch (DataException e) {
                GALogger.e(TAG, "Data exception uploading profile image");
            }catch (RuntimeException e) {
                GALogger.e(TAG, "Unexpected response uploading profile image");
            }
            //Registering the Device To the Web Service
            publishProgress(" Registering...");
            // The registration result decides which dialog onPostExecute shows.
            return doDeviceRegistration();
        }

        @Override
        protected void onPostExecute(final Integer result) {

            _progressDialog.dismiss();
            // On a plain failure a cancelable alert is shown and the form stays open for another
            // attempt.
            if (result == REG_STATUS_NOT_REGISTERED) {
                AlertDialog alertDialog = new AlertDialog.Builder(NewUserDetailsActivity.this).setTitle("Message")
                        .setMessage(_errorMessageId)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                alertDialog.show();
            } else {
                // Results 0 and 2 both reach here; only 0 switches the message to a success text
                // and fills in the device details.
                if (result ==  REG_STATUS_REGISTERED) {
                    _errorMessageId = _isUserLoggedIn ? R.string.ble_new_device_confirm_success_logged_in : R.string.ble_new_device_confirm_success;
                    _deviceDetails._userEmailId = _email; //save for adding
                    _deviceDetails._displayName = _displayName;

                    // For the gfit device type, the device name becomes Phone and a fitness
                    // subscription starts with the device's client token.
                    if ("gfit".equals(_deviceDetails.getDeviceType())) {
                        _deviceDetails._deviceName = "Phone";
                        GFitUtils.subscribeGFit(_deviceDetails.getClientToken(), NewUserDetailsActivity.this);
                    }
                }
                // The dialog is not cancelable, so the flow ends only through OK, which always
                // broadcasts the finish action and finishes this activity, result 2 included.
                AlertDialog alertDialog = new AlertDialog.Builder(NewUserDetailsActivity.this).setCancelable(false).setTitle("Message")
                        .setMessage(_errorMessageId)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Close the main pages activity
                                sendBroadcast(new Intent("in.mpower.ga.FINISH_NEW_DEVICE_PAGES_ACTIVITY_ACTION"));
                                if (result == REG_STATUS_REGISTERED) {
                                    // Logged-in users get a broadcast carrying the new device
                                    // address; other users are sent to the login screen.
                                    if (_isUserLoggedIn) {
                                        Intent intent = new Intent("in.mpower.ga.NEW_DEVICE_ADDED");
                                        intent.putExtra("in.mpower.ga.DEVICE_ADDRESS", _deviceDetails.getDeviceAddress());
                                        sendBroadcast(intent);
                                    } else {

                                        CommunicationHandler.getInstance().navigate("NAV_LOGIN", null, NewUserDetailsActivity.this);
                                    }
                                }
                                finish();
                            }
                        }).create();
                alertDialog.show();
            }
        }

        /**
         * Builds a multipart/form-data body by hand with three text parts: type set to icon, owner
         * set to __TEMP__, and scaledImage holding the PNG as Base64 text followed by CRLF.
         */
        private String doImageUpload(Bitmap _dpBitmap) throws IOException,DataException {
             // The boundary is the current time in hexadecimal. The three opening delimiters are
             // identical, and br4 is the closing delimiter with the trailing --.
             String boundary =  Long.toHexString(System.currentTimeMillis());
             String br1 = "--" + boundary + "\r\n";
             String br2 = "--" + boundary + "\r\n";
             String br3 = "--" + boundary + "\r\n";
             String br4 = "--" + boundary + "--\r\n";
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 does not change the output.
            _dpBitmap.compress(Bitmap.CompressFormat.PNG,100,stream);
            // Base64.DEFAULT inserts line breaks every 76 characters inside the part.
            String encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            encoded += "\r\n";
             String photo= br1+"Content-Disposition: form-data; name=\"type\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nicon\r\n"
                     +br2+"Content-Disposition: form-data; name=\"owner\"\r\n"+"Content-Type: text/plain; charset=UTF-8\r\n\r\n"+"__TEMP__"+"\r\n"
                     +br3+"Content-Disposition: form-data; name=\"scaledImage\"\r\n"+
                     "Content-Type: text/plain; charset=UTF-8\r\n" + "\r\n"+encoded+br4;

            // The content type carries the same boundary as the body, and the body is sent as
            // UTF-8 bytes.
            DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(new DataDownloadManager.DownloadRequest.Builder("https://www.fitness-service.example/dres/images", null)
                    .method(HTTP_METHOD.POST)
                    .contentType("multipart/form-data; boundary="+boundary)
                    .postData(photo.getBytes("UTF-8")).build());
            // Response body has the form {"id":"<image id>"}
            String id =null;
            // Takes the text between the first ':' and the first '}', trims it, and drops its
            // first and last characters: {"id":"abc"} gives "abc" and then abc. With no response
            // data the result is null.
            if(status.dataAsBytes!=null) {
                String response = new String(status.dataAsBytes);
                int first = response.indexOf(":");
                int second =response.indexOf("}");
                id= response.substring(first+1,second).trim();
                id=id.substring(1,id.length()-1);
            }
             return id;
        }


        /**
         * Posts the device details and returns 0 only when the reply has userstatus 1, keeping
         * sessionrefid for the registration call; network, parse and cast failures all become 1.
         */
        private int doDeviceStatusCheck() {
            String requestString = getRequestString();
            if (requestString == null) {
                return REG_STATUS_NOT_REGISTERED;
            }

            try {
                DataDownloadManager.DownloadStatus downloadStatus = DataDownloadManager.getInstance().download(new DataDownloadManager.DownloadRequest.Builder("https://www.fitness-service.example/cr", null)
                        .method(HTTP_METHOD.POST)
                        .postData(requestString.getBytes("UTF-8")).build());

                if (!downloadStatus.isSuccess()) {
                    return REG_STATUS_NOT_REGISTERED;
                }

                String response = new String(downloadStatus.dataAsBytes);
                Map<String, Object> jsonMap = JSONAdapter.toMap(response);
                // The value is cast to Double before intValue; a missing key or any other type
                // throws, and the catch below turns that into not registered.
                int userStatus = ((Double) jsonMap.get(RESPONSE_PARAM_USER_STATUS)).intValue();
                if (userStatus != 1) {
                    _errorMessageId = R.string.ble_new_device_confirm_invalid_device_state;
                    return ERROR_PERMANENT;
                }
                _sessionRefId = (String) jsonMap.get(RESPONSE_PARAM_SESSION_ID);

                return REG_STATUS_REGISTERED;
            } catch (Exception e) {
                return REG_STATUS_NOT_REGISTERED;
            }
        }

        /**
         * Builds the form body d=<json> with the device id, the app version, the same version
         * again as systemversion, and the default time zone's toString. It returns null if
         * serialisation fails, which the status check treats as not registered.
         */
        private String getRequestString() {

            Map<String, String> jsonObject = new HashMap<String, String>();
            jsonObject.put(REQUEST_PARAM_DEVICE_ID, _deviceDetails.getDeviceId());
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the default version
            }

            // Falls back to 2.0 when the package info cannot be read.
            String appVersion = pInfo == null ? "2.0" : pInfo.versionName;
            jsonObject.put(REQUEST_PARAM_APP_VERSION, appVersion);
            jsonObject.put(REQUEST_PARAM_SYSTEM_VERSION, appVersion);
            jsonObject.put(REQUEST_PARAM_TIMEZONE, TimeZone.getDefault().toString());


            String jsonString = null;
            try {
                jsonString = JSONAdapter.toJSON((Object) jsonObject);
            } catch (DataAdapterException e) {
                return null;
            }

            return "d=" + jsonString;

        }

        /**
         * Posts the URL-encoded registration JSON; success means only an HTTP 200 response, and
         * the body is not read.
         */
        private int doDeviceRegistration() {
            RegistrationRequest request = getRegistrationRequest();
            try {
                // The one-argument URLEncoder.encode uses the platform default charset.
                String registrationRequestString = "d=" + URLEncoder.encode(request.toJSON());
                DataDownloadManager.DownloadStatus downloadStatus = DataDownloadManager.getInstance().download(new DataDownloadManager.DownloadRequest.Builder("https://www.fitness-service.example/dr/api", null)
                        .method(HTTP_METHOD.POST)
                        .postData(registrationRequestString.getBytes("UTF-8")).build());

                if (downloadStatus == null) {
                    return REG_STATUS_NOT_REGISTERED;
                }

                if (downloadStatus.responseCode != HttpURLConnection.HTTP_OK) {
                    return REG_STATUS_NOT_REGISTERED;
                }

            } catch (DataException e) {
                return REG_STATUS_NOT_REGISTERED;
            } catch (UnsupportedEncodingException e) {
                return REG_STATUS_NOT_REGISTERED;
            }
            return REG_STATUS_REGISTERED;

        }

        /**
         * Assembles the request from the fields isFormValid filled and the sessionrefid from
         * doDeviceStatusCheck, so it must run after both.
         */
        private RegistrationRequest getRegistrationRequest() {
            RegistrationRequest request = new RegistrationRequest();
            request.setClientToken(_deviceDetails.getClientToken());
            request.setAccesstoken(_sessionRefId);
            request.setOrgCode(_deviceDetails.orgCode);
            request.setName(_fullName);
            request.setDispname(_displayName);
            request.setEmail(_email);
            request.setPwd(_password);
            request.setGender(_gender);
            // The last data frame values are copied only when switch info exists.
            if (_deviceDetails.getDeviceSwitchInfo() != null) {
                request.setLastDataFrame(_deviceDetails.getDeviceSwitchInfo().getLastDataFrame());
                request.setLastDataFrameTime(_deviceDetails.getDeviceSwitchInfo().getLastDataFrameTime());
            }
            request.setHeight((float) _height);
            request.setWeight((float) _weight);
            request.setMobile(_mobileNumber);
            // The image id is set only when an upload returned one.
            if(Assert.isValid(_imageURL)){
                request.setImageid(_imageURL);
            }
            // The access token is taken from the launching intent's prefill bundle when present.
            Bundle userDetails = getIntent().getBundleExtra("USER_DETAILS");
            if (userDetails != null && userDetails.containsKey("access_token")) {
                request.setUserToken(userDetails.getString("access_token"));
            }
            TextView healthConditionsTextView = (TextView) findViewById(R.id.healthConditions);
            // The whole health-conditions text goes in as one list entry; when Assert.isValid
            // rejects the text, the list stays unset.
            if (Assert.isValid(healthConditionsTextView.getText().toString())) {
                List<String> healthList = new ArrayList<>();
                healthList.add(healthConditionsTextView.getText().toString());
                request.setHealthissues(healthList);
            }
            // _dob is in dd-MM-yyyy form from isFormValid; it is read as midnight in the device's
            // default time zone and sent as epoch milliseconds.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            try {
                Date date = simpleDateFormat.parse(_dob);
                request.setDob(date.getTime());
            } catch (ParseException e) {
                // dob is left unset
            }

            return request;
        }
    }
}
