/*
 * Callback receiving either a fetched result or, on failure, a context and a Constants.Status
 * describing the error.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;

import com.pellaTia.apptc20.utils.Constants;

public interface InterfaceOnDataFetched<R> {
    void setDataInPageWithResult(R result);

    void setDataOnError(Context context, Constants.Status status);
}
