/*
 * Network task that, on error, shows a message chosen from the current status through
 * DisplayBackgroundErrorMessage, using the context kept from construction.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;

import com.pellaTia.androidAppUtils.DisplayBackgroundErrorMessage;
import com.pellaTia.apptc20.utils.Constants;

public abstract class AbstractNetworkTaskWithErrorMessage<T> extends
		AbstractNetworkTask<T>
{
	protected Context context;
	protected boolean notityError = true;
	
	public AbstractNetworkTaskWithErrorMessage(Context context, String sezione,
			InterfaceOnDataFetched<T> listener, boolean convertResponseToXml)
	{
		super(context,sezione, listener, convertResponseToXml);
		this.context = context;
		status = Constants.Status.NO_ERROR;
	}

	@Override
	public void onError(Exception e)
	{
		super.onError(e);
		// Failures while showing the message are printed and swallowed, so the display step never
		// propagates an exception.
		try
		{
			DisplayBackgroundErrorMessage.displayErrorMessage(context, status);
		}
		catch(Exception se)
		{
			se.printStackTrace();
		}
	}

}
