/*
 * An empty ViewModel with no fields or methods of its own.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel;

import android.arch.lifecycle.ViewModel;

public class StatusModel extends ViewModel
{
    public StatusModel(){
        super();
    }
}
