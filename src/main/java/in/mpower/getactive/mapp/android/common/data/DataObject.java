/*
 * Base that keeps one value given at construction and returns it unchanged from
 * getUnderlyingJSONAdapterObject.
 */
package in.mpower.getactive.mapp.android.common.data;

public abstract class DataObject<T> {

    protected T _data = null;

    protected DataObject(T data) {
        this._data = data;
    }

    public T getUnderlyingJSONAdapterObject() {
        return this._data;
    }
}
