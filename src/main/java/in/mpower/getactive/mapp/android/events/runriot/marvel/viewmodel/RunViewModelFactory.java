/*
 * Supplies RunViewModel instances bound to the context and event id given here. create ignores the
 * requested class and casts without a check, so use it only for RunViewModel; each instance starts
 * loading as soon as it is built.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;

public class RunViewModelFactory extends ViewModelProvider.NewInstanceFactory{


    private Context context;
    private String evendId;

    public RunViewModelFactory(Context context, String evendId){
        this.context = context;
        this.evendId = evendId;
    }

    public <T extends ViewModel> T create(Class<T> modelClass)
    {
        return (T) new RunViewModel(context,evendId);
    }

}
