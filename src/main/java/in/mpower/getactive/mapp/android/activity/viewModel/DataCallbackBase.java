/*
 * Gives Callback's failure and progress hooks empty bodies, so subclasses implement only the
 * callback methods they still lack.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import in.mpower.getactive.mapp.android.common.data.Callback;

public abstract class DataCallbackBase<T> implements Callback<T> {

    @Override
    public void onRefreshFail(int refreshType, T data, long lastLoadedAt) {

    }

    @Override
    public void onRefreshProgress(int progress) {

    }

}
