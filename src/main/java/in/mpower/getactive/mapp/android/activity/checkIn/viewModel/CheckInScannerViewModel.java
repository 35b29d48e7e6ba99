/*
 * Validates a scanned QR code and submits the check-in to the server. processQRCode rejects codes
 * that lack the "_GCODE_" prefix or whose flag at index 7 is not '1'. The flag at index 8 decides
 * whether verification runs at once without a location, or loadLocationLiveData is posted so the
 * UI can supply one through processLocation. barcodeScanned holds the pending scan that
 * verifyFromServer reads, so processLocation must be called only after a code has been accepted.
 * Outcomes are posted as QRResponse values, and a success also posts the CheckInResponse for
 * navigation.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.viewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.vision.barcode.Barcode;

import in.mpower.getactive.mapp.android.activity.checkIn.CheckInAPIHandler;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInResponse;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.net.HttpURLConnection;

public class CheckInScannerViewModel extends AndroidViewModel {

  /**
   * Carries the status, title and description the UI shows for a scan outcome.
   */
  public class QRResponse {
    STATUS status;
    String title;
    String desc;

    public QRResponse(STATUS status, String title, String desc) {
      this.status = status;
      this.title = title;
      this.desc = desc;
    }

    public STATUS getStatus() {
      return status;
    }

    public String getTitle() {
      return title;
    }

    public String getDesc() {
      return desc;
    }
  }

  public enum STATUS {
    SUCCESS, RESCAN, FAILED
  }

  /**
   * The code currently being checked in. It is read by verifyFromServer and cleared on every
   * outcome.
   */
  private Barcode barcodeScanned;
  CompositeDisposable disposable = new CompositeDisposable();
  private MutableLiveData<QRResponse> qrResponseMutableLiveData = new MutableLiveData<>();
  private MutableLiveData<Boolean> startLoaderLiveData = new MutableLiveData<>();
  private MutableLiveData<CheckInResponse> moveToSuccessScreenLiveData = new MutableLiveData<>();
  private MutableLiveData<Boolean> loadLocationLiveData = new MutableLiveData<>();

  public CheckInScannerViewModel(@NonNull Application application) {
    super(application);
  }

  @Override
  protected void onCleared() {
    super.onCleared();
    disposable.dispose();
  }

  /*****
   * Processes the qr code; the character after the prefix must be '1',
   * the next one tells whether the location is needed
   *****/
  public void processQRCode(Barcode barcode) {

    // A non-null barcodeScanned means a check-in is waiting for a location or for the server.
    // Scans are ignored until it is cleared in invalidQR, onNext or onError.
    if (barcodeScanned != null) {
      return;
    }
    // The loader is started before validation, so invalid codes post it too.
    startLoaderLiveData.postValue(true);
    String qrString = barcode.rawValue;
    // The prefix is seven characters long, so index 7 is the first flag and index 8 is the
    // location flag.
    if (!qrString.startsWith("_GCODE_")) {
      invalidQR();
      return;
    }
    // Codes shorter than 9 characters do not have both flags and are rejected. For example,
    // "_GCODE_1" fails here.
    if (qrString.length() < 9 || qrString.charAt(7) != '1') {
      invalidQR();
      return;
    }
    barcodeScanned = barcode;

    // "_GCODE_10…" verifies without a location. "_GCODE_11…" asks the UI for one first.
    if (qrString.charAt(8) != '1') {
      verifyFromServer(null);
    } else {
      loadLocationLiveData.postValue(true);
    }
  }

  /**
   * Precondition: a code was accepted and is waiting for a location in barcodeScanned.
   */
  public void processLocation(Location location) {

    startLoaderLiveData.postValue(true);
    verifyFromServer(location);
  }

  private void invalidQR() {
    barcodeScanned = null;
    QRResponse response =
        new QRResponse(STATUS.FAILED, "Oops!", "This seems to be an invalid QR code.");
    qrResponseMutableLiveData.postValue(response);
  }

  /*******
   * Checks the scanned code from server
   *******/
  private void verifyFromServer(Location location) {
    // Sends the code's raw text and the location, which is null when none is needed.
    Observable<BaseAPIResponse<CheckInResponse>> observable =
        CheckInAPIHandler.checkIn(barcodeScanned.rawValue, location);
    observable.subscribe(new Observer<BaseAPIResponse<CheckInResponse>>() {
      @Override
      public void onSubscribe(Disposable d) {
        disposable.add(d);
      }

      @Override
      public void onNext(BaseAPIResponse<CheckInResponse> checkInResponseBaseAPIResponse) {
        // Cleared before the result is handled so the next scan is accepted.
        barcodeScanned = null;
        // A non-200 reply with neither a message nor an access error falls through to the success
        // branch below.
        if (checkInResponseBaseAPIResponse.getCode() != HttpURLConnection.HTTP_OK) {
          if (checkInResponseBaseAPIResponse.getMessage() != null) {
            qrResponseMutableLiveData.postValue(
                new QRResponse(STATUS.FAILED, "Oops!", checkInResponseBaseAPIResponse.getMessage()));
            return;
          } else if (checkInResponseBaseAPIResponse.isAccessError()) {
            qrResponseMutableLiveData.postValue(new QRResponse(STATUS.FAILED, "Oops!",
                checkInResponseBaseAPIResponse.getErrorMessage()));
            return;
          }
        }
        // The status is posted before the data, and the data may be null.
        qrResponseMutableLiveData.postValue(new QRResponse(STATUS.SUCCESS, "Sucesss", ""));
        moveToSuccessScreenLiveData.postValue(checkInResponseBaseAPIResponse.getData());
      }

      @Override
      public void onError(Throwable e) {
        barcodeScanned = null;
        // Network or parsing failures show the exception's localized message.
        qrResponseMutableLiveData.postValue(new QRResponse(STATUS.FAILED, "Oops!", e.getLocalizedMessage()));
      }

      @Override
      public void onComplete() {

      }
    });
  }

  public MutableLiveData<QRResponse> getQrResponseMutableLiveData() {
    return qrResponseMutableLiveData;
  }

  public MutableLiveData<Boolean> getStartLoaderLiveData() {
    return startLoaderLiveData;
  }

  public MutableLiveData<CheckInResponse> getMoveToSuccessScreenLiveData() {
    return moveToSuccessScreenLiveData;
  }

  public MutableLiveData<Boolean> getLoadLocationLiveData() {
    return loadLocationLiveData;
  }
}
