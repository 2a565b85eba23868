/*
 * Network task that shows the listener's progress bar when loading starts and hides it after the
 * result has been passed to the listener.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;

public abstract class AbstractNetworkTaskWithProgressBar<T> extends AbstractNetworkTask<T>
{

	public AbstractNetworkTaskWithProgressBar(Context context, String sezione, InterfaceOnDataFetchedWithLoading<T> listener, boolean convertResponseToXml)
	{
		super(context, sezione, listener, convertResponseToXml);
	}

	/**
	 * The raw listener type must still implement the loading interface, since the hooks below cast
	 * to it.
	 */
	public AbstractNetworkTaskWithProgressBar(String url, InterfaceOnDataFetchedWithLoading listener, boolean convertResponseToXml)
	{
		super(url, listener, convertResponseToXml);
	}

	@Override
	public void setUiForLoading()
	{
		super.setUiForLoading();
		((InterfaceOnDataFetchedWithLoading<T>)listener).showProgressBar();
	}

	@Override
	public void setDataAfterLoading(T result)
	{
		// The result is delivered before the bar is hidden; if the listener throws, the bar stays
		// visible.
		super.setDataAfterLoading(result);
		((InterfaceOnDataFetchedWithLoading<T>)listener).hideProgressBar();
	}
}
