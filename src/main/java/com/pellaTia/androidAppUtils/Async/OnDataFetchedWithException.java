/*
 * Base callback whose real result handler may throw. setDataInPageWithResult is left empty, so
 * subclasses put their work in setDataInPageWithResultWithException. Errors are shown through
 * DisplayBackgroundErrorMessage.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;

import com.pellaTia.androidAppUtils.DisplayBackgroundErrorMessage;
import com.pellaTia.apptc20.utils.Constants;

public abstract class OnDataFetchedWithException<R> implements InterfaceOnDataFetched<R> {
    @Override
    public void setDataInPageWithResult(R result) {
    }

    public abstract void setDataInPageWithResultWithException(R result) throws Exception;

    @Override
    public void setDataOnError(Context context, Constants.Status status) {
        // Any exception raised while showing the message is printed and swallowed, so error
        // handling never propagates a second failure.
        try {
            DisplayBackgroundErrorMessage.displayErrorMessage(context, status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
