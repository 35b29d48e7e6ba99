/*
 * Publishes cumulative check-in figures for a card. loadData first posts whatever
 * CheckInCumilativeData.getData() holds, then asks the server for history entries 0 to 10. On an
 * HTTP 200 reply it reads the local store again and reposts; the reply body itself is not used.
 * Other codes and errors post nothing, and the subscription is disposed in onCleared.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.viewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.activity.checkIn.CheckInAPIHandler;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInHistoryResponse;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.net.HttpURLConnection;

public class CheckInCardViewModel extends AndroidViewModel {

  /**
   * Holds the server subscription so it can be disposed in onCleared, when the view model is
   * cleared.
   */
  private CompositeDisposable compositeDisposable = new CompositeDisposable();

  public CheckInCardViewModel(@NonNull Application application) {
    super(application);
  }

  private MutableLiveData<CheckInCumilativeData> cumilativeDataMutableLiveData = new MutableLiveData<>();

  public MutableLiveData<CheckInCumilativeData> getCumilativeDataMutableLiveData() {
    return cumilativeDataMutableLiveData;
  }

  /*****
   * Loads local store data and refreshes it from server
   *****/
  public void loadData() {
    processData();
    loadFromServer();
  }

  /**
   * Re-reads the local store without any network call.
   */
  public void refreshLocalData() {
    processData();
  }

  @Override
  protected void onCleared() {
    super.onCleared();
    compositeDisposable.dispose();
  }

  /*****
   * Loads data from server
   *****/
  private void loadFromServer() {
    // Requests the first page, from offset 0 to 10.
    CheckInAPIHandler.loadHistoryCheckIns(0, 10).subscribe(new Observer<BaseAPIResponse<CheckInHistoryResponse>>() {
      @Override
      public void onSubscribe(Disposable d) {
        compositeDisposable.add(d);
      }

      @Override
      public void onNext(BaseAPIResponse<CheckInHistoryResponse> checkInHistoryResponseBaseAPIResponse) {
        // A non-200 reply leaves the previously posted value in place.
        if (checkInHistoryResponseBaseAPIResponse.getCode() != HttpURLConnection.HTTP_OK) {
          return;
        }
        processData();
      }

      @Override
      public void onError(Throwable e) {

      }

      @Override
      public void onComplete() {

      }
    });
  }

  /*****
   * Fetches data from local store
   *****/
  private void processData() {
    // A null result posts nothing, so observers keep their last value. postValue is used so the
    // call works from any thread.
    CheckInCumilativeData data = CheckInCumilativeData.getData();
    if (data == null) {
      return;
    }
    cumilativeDataMutableLiveData.postValue(data);
  }
}
