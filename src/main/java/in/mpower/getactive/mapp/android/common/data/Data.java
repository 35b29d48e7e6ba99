/*
 * Contract for a refreshable data object: initialize it, refresh it with a Callback, track
 * dirtiness and last refresh time, and destroy it.
 */
package in.mpower.getactive.mapp.android.common.data;

public interface Data<T> {

    public boolean initialize();
    public boolean initialize(boolean fetchFromCache);
    public boolean isReady();
    public boolean hasData();

    public void refresh(Callback<T> callback);

    public void         markDirty();
    public boolean      isMarkedDirty();

    public long         lastRefreshed();

    public String       getName();

    public void         destroy();

}
