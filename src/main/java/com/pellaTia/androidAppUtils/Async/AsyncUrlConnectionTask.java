/*
 * Base for tasks that fetch a URL. It only fixes the constructor shape over
 * AbstractNetworkTaskWithErrorMessage and defaults isFiltered to true when the caller leaves it
 * out.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;

public abstract class AsyncUrlConnectionTask<T> extends AbstractNetworkTaskWithErrorMessage<T> {

    public AsyncUrlConnectionTask(Context context, String aUrl, InterfaceOnDataFetched<T> dataFetched) {
        this(context, aUrl, dataFetched, true);
    }

    public AsyncUrlConnectionTask(Context context, String aUrl, InterfaceOnDataFetched<T> dataFetched, boolean isFiltered) {
        super(context, aUrl, dataFetched, isFiltered);
    }
}
