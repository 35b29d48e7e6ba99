/*
 * Drives a paged check-in history list. loadData posts the local cumulative data and list, shows
 * the full-screen progress bar only when the list is empty, then fetches the page at offset 0.
 * loadMore fetches the next page, starting at the current list size, while the total count exceeds
 * that size. Each successful reply re-reads the whole list from CheckInData.getList() instead of
 * appending the reply. Error and no-data states are posted only while nothing is cached.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.viewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.activity.checkIn.CheckInAPIHandler;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInHistoryResponse;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class CheckInHistoryViewModel extends AndroidViewModel{


  private MutableLiveData<CheckInCumilativeData> checkInDataMutableLiveData = new MutableLiveData<>();
  private MutableLiveData<List<CheckInData>> checkInDataListMutableLiveData = new MutableLiveData<>();
  private MutableLiveData<Boolean> showProgressBarLiveData = new MutableLiveData<>();
  private MutableLiveData<String> errorMessageLiveData = new MutableLiveData<>();
  private MutableLiveData<Boolean> showNodataLiveData = new MutableLiveData<>();
  /**
   * A single list instance that is cleared and refilled in place, and is posted to observers each
   * time.
   */
  private List<CheckInData> checkInDataList = new ArrayList<>();
  private MutableLiveData<Boolean> showBottomLoaderLiveData = new MutableLiveData<>();
  private CompositeDisposable disposable = new CompositeDisposable();

  public CheckInHistoryViewModel(@NonNull Application application) {
    super(application);
  }

  /*****
   * Loads local store data also makes call to refresh the data from server
   *****/
  public void loadData() {
    processData();
    // A cached list is shown straight away without the full-screen loader.
    if (checkInDataList.isEmpty()) {
      showProgressBarLiveData.postValue(true);
    }
    loadFromServer(0);
  }

  @Override
  protected void onCleared() {
    super.onCleared();
    disposable.dispose();
  }

  /*****
   * Load checkIns from server
   *****/
  private void loadFromServer(int offset) {
    // The second argument is offset plus 10. For example, an offset of 20 requests (20, 30).
    CheckInAPIHandler.loadHistoryCheckIns(offset, offset + 10).subscribe(new Observer<BaseAPIResponse<CheckInHistoryResponse>>() {
      @Override
      public void onSubscribe(Disposable d) {
        disposable.add(d);
      }

      @Override
      public void onNext(BaseAPIResponse<CheckInHistoryResponse> checkInHistoryResponseBaseAPIResponse) {
        showProgressBarLiveData.postValue(false);
        // Errors surface only when nothing is cached. A non-200 reply with neither a message nor
        // an access error continues to the data checks below.
        if (checkInHistoryResponseBaseAPIResponse.getCode() != HttpURLConnection.HTTP_OK &&
            checkInDataList.isEmpty()) {
          if (checkInHistoryResponseBaseAPIResponse.getMessage() != null ){
            errorMessageLiveData.postValue(checkInHistoryResponseBaseAPIResponse.getMessage());
            return;
          }else if (checkInHistoryResponseBaseAPIResponse.isAccessError()){
            errorMessageLiveData.postValue(checkInHistoryResponseBaseAPIResponse.getErrorMessage());
            return;
          }
        }
        CheckInHistoryResponse response = checkInHistoryResponseBaseAPIResponse.getData();
        // An empty or null page with nothing cached shows the no-data state. When items are
        // already cached, the list is simply reprocessed.
        if ( (response == null || response.getUserCheckInResponses().isEmpty()) &&
            checkInDataList.isEmpty()){
          showNodataLiveData.postValue(true);
          return;
        }

        processData();
      }

      @Override
      public void onError(Throwable e) {
        // Both loaders are cleared so that neither spinner stays up after a failure.
        showProgressBarLiveData.postValue(false);
        showBottomLoaderLiveData.postValue(false);
        if (checkInDataList.isEmpty()){
          errorMessageLiveData.postValue(e.getLocalizedMessage());
        }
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
    // Unlike the card view model, this posts the store's value even when it is null.
    checkInDataMutableLiveData.postValue(CheckInCumilativeData.getData());
    updateList();
  }

  private void updateList() {
    // The whole list is replaced, not appended to, so it always mirrors the local store.
    checkInDataList.clear();
    checkInDataList.addAll(CheckInData.getList());
    showBottomLoaderLiveData.postValue(false);
    checkInDataListMutableLiveData.postValue(checkInDataList);
  }

  public MutableLiveData<List<CheckInData>> getCheckInDataListMutableLiveData() {
    return checkInDataListMutableLiveData;
  }

  public MutableLiveData<CheckInCumilativeData> getCheckInDataMutableLiveData() {
    return checkInDataMutableLiveData;
  }

  public MutableLiveData<Boolean> getShowProgressBarLiveData() {
    return showProgressBarLiveData;
  }

  public MutableLiveData<String> getErrorMessageLiveData() {
    return errorMessageLiveData;
  }

  public MutableLiveData<Boolean> getShowNodataLiveData() {
    return showNodataLiveData;
  }

  public MutableLiveData<Boolean> getShowBottomLoaderLiveData() {
    return showBottomLoaderLiveData;
  }

  /*****
   * Load more data
   *****/
  public void loadMore(){
    CheckInCumilativeData data = CheckInCumilativeData.getData();
    if (data == null){
      return;
    }
    // With a total of 25 and 20 loaded, the next fetch starts at offset 20. With a total of 20 and
    // 20 loaded, nothing is fetched.
    if (data.getTotalCheckIns() <= checkInDataList.size()){
      return;
    }
    showBottomLoaderLiveData.postValue(true);
    loadFromServer(checkInDataList.size());
  }
}
