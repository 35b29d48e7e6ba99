/*
 * Scans a QR code with the camera, sends it to CheckInScannerViewModel, and reacts to the status
 * the view model sends back. The camera preview starts when the surface is created and camera
 * permission is held. The detector runs on its own thread and posts each hit to the UI thread,
 * where isQrDetected lets only the first code through until the screen is reset. When the view
 * model asks for location, the activity takes a single GPS fix and passes it back. On success it
 * starts the success screen with the response as JSON.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.ui;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInResponse;
import in.mpower.getactive.mapp.android.activity.checkIn.viewModel.CheckInScannerViewModel;

import java.io.IOException;

public class CheckInScannerActivity extends AppCompatActivity implements LocationListener{

    public final int requestCameraPermissionId = 1001;
    public final int requestLocationPermissionId = 1010;
    CameraSource cameraSource;
    BarcodeDetector detector;
    SurfaceView cameraView;
    TextView headerTv,errorTitleTv, messageTv;
    Button scanAgainButton,viewAllCheckInButton;
    /**
     * Read and written only on the UI thread, inside the posted runnable and resetUI, so no
     * locking is needed.
     */
    Boolean isQrDetected = false;
    ConstraintLayout cameraContainer;
    ProgressBar progressBar;
    CheckInScannerViewModel viewModel;
    public static final String EXTRA_RESPONSE_DATA = "EXTRA_RESPONSE_DATA";
    LocationManager locationManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_in_scanner_layout);
        initialiseView();
        initialiseViewModel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-null locationManager means a GPS fix is still awaited, for example on return from
        // location settings, so the scan result is kept. Otherwise a handled QR is cleared, as
        // when returning from the success screen.
        if(isQrDetected && locationManager == null){
            resetUI();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates are removed before the camera and detector are released, so no fix
        // arrives after the activity is gone.
        if(locationManager != null){
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        cameraSource.release();
        detector.release();
    }

    void initialiseView(){
        findViewById(R.id.back_iv).setOnClickListener(v -> onBackPressed());
        cameraView = findViewById(R.id.camera_view);
        headerTv = findViewById(R.id.header_tv);
        errorTitleTv = findViewById(R.id.message_title_tv);
        messageTv = findViewById(R.id.message_desc_tv);
        viewAllCheckInButton = findViewById(R.id.view_all_button);
        cameraContainer = findViewById(R.id.camera_container);
        scanAgainButton = findViewById(R.id.scan_again_btn);
        progressBar = findViewById(R.id.progress_bar);
        scanAgainButton.setOnClickListener(v -> reStartScan());
        viewAllCheckInButton.setOnClickListener(v -> showAllCheckIns());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        detector
                = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        cameraSource
                = new CameraSource
                .Builder(this, detector)
                .setRequestedPreviewSize((int) (dm.heightPixels * .6), (int) (dm.heightPixels * .6))
                .setAutoFocusEnabled(true).build();

        // Ties the camera to the surface: it starts when the surface appears and stops when the
        // surface is destroyed.
        cameraView.getHolder()
                .addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder)
                    {

                        startCamera();
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
                    {

                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder)
                    {
                        cameraSource.stop();
                    }
                });

        detector.setProcessor(
                new Detector.Processor<Barcode>() {
                    @Override
                    public void release() {
                    }
                    @Override
                    public void receiveDetections(Detector.Detections<Barcode> detections)
                    {
                        // Called on the detector's worker thread, so any UI work has to be posted
                        // to the main thread.
                        final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                        if (barcodes.size() != 0) {
                            headerTv.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Several frames can queue runnables before the first one
                                    // runs; the flag lets only the first of them handle a code.
                                    if(isQrDetected){
                                        return;
                                    }
                                    isQrDetected = true;
                                    // When a frame holds several codes, only the one at index 0 is
                                    // used.
                                    Barcode item = barcodes.valueAt(0);
                                    qrDetected(item);
                                }
                            });
                        }
                    }
                });

    }

    void initialiseViewModel(){
        viewModel = ViewModelProviders.of(this).get(CheckInScannerViewModel.class);
        viewModel.getQrResponseMutableLiveData().observe(this,qrResponse -> {
            if(qrResponse != null){
                processResponse(qrResponse);
            }
        });

        viewModel.getStartLoaderLiveData().observe(this,flag->{
            if(flag != null){
                showLoader(flag);
            }
        });

        viewModel.getMoveToSuccessScreenLiveData().observe(this,data -> {
            if(data != null){
               showSuccessScreen(data);
            }
        });

        viewModel.getLoadLocationLiveData().observe(this,flag -> {
            // Only a true flag starts a location lookup; false is ignored.
            if(flag != null && flag){
                getLocation();
            }
        });
    }



    private void qrDetected(Barcode item) {
        // Stopping the camera first means no more frames reach the detector while the view model
        // works on this code.
        cameraSource.stop();
        Vibrator v = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        // getSystemService can return null, so vibration is skipped in that case.
        if(v != null){
            v.vibrate(100);
        }
        viewModel.processQRCode(item);
    }

    private void reStartScan(){
        // Resets the flag and UI before restarting, so new detections are accepted again.
        resetUI();
        startCamera();
    }

    private void resetUI(){
        isQrDetected = false;
        showScanAgainButton(false);
        showLoader(false);
        errorTitleTv.setVisibility(View.INVISIBLE);
        messageTv.setText("Scanning...");
        cameraContainer.setBackground(getResources().getDrawable(getCameraBorder(CheckInScannerViewModel.STATUS.RESCAN)));
    }

    private void startCamera(){

        // Without camera permission this only asks for it and returns; onRequestPermissionsResult
        // calls back here if permission is granted.
        if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[] { Manifest.permission.CAMERA },
                            requestCameraPermissionId);
            return;
        }
        try {
            cameraSource.start(cameraView.getHolder());
        }
        catch (IOException e) {
            // A failed start is only printed; the UI is not changed.
            e.printStackTrace();
        }
    }

    private void getLocation(){
        // Only fine location is checked, though both fine and coarse are requested; the result
        // handler also reads only the first entry.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            requestLocationPermissionId);
            return;
        }
        // The manager is created once per request cycle; onLocationChanged sets it back to null
        // after the first fix.
        if(locationManager == null) {
            locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        }
        // With GPS off, the settings screen opens as well. Updates are requested either way, so
        // onProviderEnabled fires once GPS is on, and locationManager stays set, so onResume
        // will not reset the scan.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        // A 1 ms interval and 0 m distance take the first fix as soon as GPS has one.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case requestCameraPermissionId:
                // The array is empty when the request is cancelled, so nothing starts then.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    startCamera();
                }
                break;
            case requestLocationPermissionId:
                // Runs getLocation only when permission was granted. Otherwise the scan-again
                // button is shown.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    showLoader(true);
                    getLocation();
                } else {
                    // locationManager stays null here, so the handled QR is kept until the user
                    // taps scan again.
                    showLoader(false);
                    showScanAgainButton(true);
                }
                break;
        }
    }

    void showScanAgainButton(Boolean status){
        scanAgainButton.setVisibility(status?View.VISIBLE:View.INVISIBLE);
    }

    void showLoader(Boolean status){
        progressBar.setVisibility(status?View.VISIBLE:View.GONE);
        // Hiding the loader also clears the message, so callers that want a message must set it
        // after calling showLoader(false).
        messageTv.setText(status?"Processing...":"");
    }

    void processResponse(CheckInScannerViewModel.QRResponse qrResponse){
        // The border colour is set for each status before the status-specific steps run.
        cameraContainer.setBackground(getResources().getDrawable(getCameraBorder(qrResponse.getStatus())));
        switch (qrResponse.getStatus()){
            case SUCCESS:
                // The success screen is opened through the separate move-to-success LiveData, not
                // here.
                showLoader(false);
                break;
            case RESCAN:
                reStartScan();
                break;
            case FAILED:
                // showLoader(false) runs before the description is set, since it clears messageTv.
                showLoader(false);
                showScanAgainButton(true);
                errorTitleTv.setVisibility(View.VISIBLE);
                errorTitleTv.setText(qrResponse.getTitle());
                messageTv.setText(qrResponse.getDesc());
                break;
        }
    }

    private int getCameraBorder(CheckInScannerViewModel.STATUS status){
        switch (status){
            case SUCCESS:
                return R.drawable.green_camera_border;
            case RESCAN:
                return R.drawable.yellow_camera_border;
            case FAILED:
                return R.drawable.red_camera_border;
            // Any status besides the three listed gets the same yellow border as RESCAN.
            default:
                return R.drawable.yellow_camera_border;
        }
    }

    void showSuccessScreen(CheckInResponse response){
        Intent intent = new Intent(this,CheckInSuccessActivity.class);
        Gson gson = new Gson();
        // The extra is a JSON string, not a Parcelable.
        intent.putExtra(EXTRA_RESPONSE_DATA,gson.toJson(response));
        startActivity(intent);
    }

    private void showAllCheckIns(){
        startActivity(new Intent(this,CheckInHistoryActivity.class));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Ignores fixes that arrive after updates were removed, so only the first fix goes to the
        // view model.
        if(locationManager == null){
            return;
        }
        locationManager.removeUpdates(this);
        // Setting this back to null also lets onResume reset the scan on a later return.
        locationManager = null;
        viewModel.processLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Acts only while a request is pending, for example after the user turns GPS on in
        // settings, and runs getLocation again.
        if(locationManager != null){
            getLocation();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
