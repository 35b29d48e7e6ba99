/*
 * Shows the result of a check-in whose response arrives as JSON in the launching intent. onCreate
 * inflates the layout, binds the view fields, then gets the view model, hands it the parsed
 * response and asks it to load. Each LiveData observer fills one part of the screen when a
 * non-null value arrives, and sets the points, schedule, points-exceeded and recent-check-in
 * sections to VISIBLE. Up to three recent check-ins fill three rows that share the same child view
 * ids. The check-in image is fetched through Universal Image Loader with memory and disk caching.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInResponse;
import in.mpower.getactive.mapp.android.activity.checkIn.viewModel.CheckInSuccessViewModel;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;

public class CheckInSuccessActivity extends AppCompatActivity {

  ImageView checkInIv;

  private TextView checkinName;
  private LinearLayout pointsContainer;
  private RelativeLayout recentCheckInContainer;
  private LinearLayout scheduledTimeContainer;
  private Button viewAllCheckInsButton;
  /**
   * Three rows for the most recent check-ins. Each row holds children with the same ids, so the
   * children are looked up inside the row's own container rather than the activity.
   */
  private ConstraintLayout firstPreviousCheckInContainer, secondPreviousCheckInContainer,
      thirdreviousCheckInContainer;
  private TextView pointsTv;
  private TextView scheduledTv;
  TextView pointsExceededTv;

  private CheckInSuccessViewModel viewModel;

  //Caches loaded images in memory and on disk
  DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
      .cacheOnDisk(true).build();

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.check_in_success_layout);
    // Views are bound first so that the fields the observers write to are already set when the
    // observers are registered.
    initialiseView();
    initialiseViewModel();
  }

  /*****
   * Gives check in response passed in the intent
   *****/
  private CheckInResponse getCheckInResponse() {
    // The launching code must put the JSON under this key. If the extra is absent, getStringExtra
    // returns null, Gson returns null for a null string, and the view model receives null.
    String dataString = getIntent().getStringExtra("EXTRA_RESPONSE_DATA");
    return new Gson().fromJson(dataString, CheckInResponse.class);
  }

  /******
   *  init screen views
   ******/
  void initialiseView() {
    // The on-screen back arrow behaves like the system back button.
    findViewById(R.id.back_iv).setOnClickListener(view -> onBackPressed());
    checkInIv = (ImageView) findViewById(R.id.checkin_iv);
    checkinName = (TextView) findViewById(R.id.checkin_title_tv);
    pointsContainer = (LinearLayout) findViewById(R.id.points_container);
    recentCheckInContainer = (RelativeLayout) findViewById(R.id.recent_checkins_container);
    scheduledTimeContainer = (LinearLayout) findViewById(R.id.scheduled_container);
    viewAllCheckInsButton = (Button) findViewById(R.id.view_all_button);
    firstPreviousCheckInContainer = (ConstraintLayout) findViewById(R.id.check_in_one);
    secondPreviousCheckInContainer = (ConstraintLayout) findViewById(R.id.check_in_two);
    thirdreviousCheckInContainer = (ConstraintLayout) findViewById(R.id.check_in_three);
    pointsTv = (TextView) findViewById(R.id.points_value_tv);
    scheduledTv = (TextView) findViewById(R.id.scheduled_value_tv);
    pointsExceededTv = (TextView) findViewById(R.id.points_exceeded_tv);

    viewAllCheckInsButton.setOnClickListener(view -> showAllCheckIns());
  }

  /*****
   * Init liveData Observer's
   *****/
  void initialiseViewModel() {

    viewModel = ViewModelProviders.of(this).get(CheckInSuccessViewModel.class);
    // The parsed response, which may be null, is handed to the view model before loadData is
    // called.
    viewModel.setCheckInResponse(getCheckInResponse());
    viewModel.loadData();

    // Observers are registered after loadData, but LiveData delivers the latest value once the
    // activity is started, so values posted during loading are not lost.
    viewModel.getImageUrlLiveData().observe(this, imageUrl -> {
      if (imageUrl == null) {
        return;
      }

      // The URL passes through CommonUtil.validateImageUrl before loading. The bitmap is set only
      // on successful completion; a failed load leaves the image view unchanged.
      ImageLoader.getInstance().loadImage(CommonUtil.validateImageUrl(imageUrl), options,
          new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
              checkInIv.setImageBitmap(loadedImage);
            }
          });
    });
    viewModel.getCheckInNameLiveData().observe(this, name -> {
      if (name == null) {
        return;
      }
      checkinName.setText(name);
    });
    viewModel.getPointsLiveData().observe(this, points -> {
      if (points == null) {
        return;
      }
      // The points row is revealed only once a non-null points string arrives, and nothing here
      // hides it again.
      pointsContainer.setVisibility(View.VISIBLE);
      pointsTv.setText(points);
    });
    viewModel.getDurationLiveData().observe(this, duration -> {
      if (duration == null) {
        return;
      }
      scheduledTimeContainer.setVisibility(View.VISIBLE);
      scheduledTv.setText(duration);
    });
    viewModel.getPointsExceededLiveData().observe(this, pointsText -> {
      if (pointsText == null) {
        return;
      }
      pointsExceededTv.setText(pointsText);
      pointsExceededTv.setVisibility(View.VISIBLE);
    });
    viewModel.getFirstRecentCheckInLiveData().observe(this, checkInData -> {
      if (checkInData == null) {
        return;
      }
      // Only this observer reveals the outer recent-check-ins container, so the second and third
      // rows show only once a first check-in has arrived.
      recentCheckInContainer.setVisibility(View.VISIBLE);
      firstPreviousCheckInContainer.setVisibility(View.VISIBLE);
      ((TextView) firstPreviousCheckInContainer.findViewById(R.id.check_in_title_tv))
          .setText(checkInData.getName());
      ((TextView) firstPreviousCheckInContainer.findViewById(R.id.check_in_date_tv))
          .setText(checkInData.getParsedDate());
      // The points label is hidden when points are zero or negative. For example, 0 gives GONE and
      // 5 gives VISIBLE, with getPointString as its text.
      Integer p = checkInData.getPoints();
      ((TextView) firstPreviousCheckInContainer.findViewById(R.id.check_in_points_tv))
          .setVisibility(p <= 0 ? View.GONE : View.VISIBLE);
      ((TextView) firstPreviousCheckInContainer.findViewById(R.id.check_in_points_tv))
          .setText(checkInData.getPointString());
    });
    viewModel.getSecondRecentCheckInLiveData().observe(this, checkInData -> {
      if (checkInData == null) {
        return;
      }

      // Fills the second row the same way as the first, but leaves the outer container alone.
      secondPreviousCheckInContainer.setVisibility(View.VISIBLE);
      ((TextView) secondPreviousCheckInContainer.findViewById(R.id.check_in_title_tv))
          .setText(checkInData.getName());
      ((TextView) secondPreviousCheckInContainer.findViewById(R.id.check_in_date_tv))
          .setText(checkInData.getParsedDate());
      Integer p = checkInData.getPoints();
      secondPreviousCheckInContainer.findViewById(R.id.check_in_points_tv)
          .setVisibility(p <= 0 ? View.GONE : View.VISIBLE);
      ((TextView) secondPreviousCheckInContainer.findViewById(R.id.check_in_points_tv))
          .setText(checkInData.getPointString());
    });
    viewModel.getThirdRecentCheckInLiveData().observe(this, checkInData -> {
      if (checkInData == null) {
        return;
      }
      // Fills the third row the same way as the second.
      thirdreviousCheckInContainer.setVisibility(View.VISIBLE);
      ((TextView) thirdreviousCheckInContainer.findViewById(R.id.check_in_title_tv))
          .setText(checkInData.getName());
      ((TextView) thirdreviousCheckInContainer.findViewById(R.id.check_in_date_tv))
          .setText(checkInData.getParsedDate());
      Integer p = checkInData.getPoints();
      thirdreviousCheckInContainer.findViewById(R.id.check_in_points_tv)
          .setVisibility(p <= 0 ? View.GONE : View.VISIBLE);
      ((TextView) thirdreviousCheckInContainer.findViewById(R.id.check_in_points_tv))
          .setText(checkInData.getPointString());
    });
  }

  /*****
   * Launches to all checkins screen
   *****/
  private void showAllCheckIns() {
    // Opens the full history screen with no extras; that screen loads its own data.
    Intent mIntent = new Intent(this, CheckInHistoryActivity.class);
    startActivity(mIntent);
  }
}
