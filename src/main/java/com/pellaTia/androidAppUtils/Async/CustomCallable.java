/*
 * A Callable that also carries UI hooks for the loading state, for delivering the result and for
 * reporting an exception.
 */
package com.pellaTia.androidAppUtils.Async;

import java.util.concurrent.Callable;

public interface CustomCallable<R> extends Callable<R> {
    void setUiForLoading();

    void setDataAfterLoading(R result);

    void onError(Exception exception);

}
