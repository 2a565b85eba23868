/*
 * Adds show and hide hooks for a progress bar to the data-fetched callback.
 */
package com.pellaTia.androidAppUtils.Async;

public interface InterfaceOnDataFetchedWithLoading<T> extends InterfaceOnDataFetched<T> {

    void showProgressBar();

    void hideProgressBar();

}
