// Stand-in for SimpleCropView (com.isseiaoki.simplecropview): result of a load.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
