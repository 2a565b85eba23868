/*
 * Adds a context, fixed at construction, to the exception-aware callback so subclasses can use it
 * in their result handlers.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;

public abstract class OnDataFetchedWithExceptionAndContext<R> extends  OnDataFetchedWithException<R> {
    protected final Context context;

    public OnDataFetchedWithExceptionAndContext(Context context) {
        this.context = context;
    }
}
