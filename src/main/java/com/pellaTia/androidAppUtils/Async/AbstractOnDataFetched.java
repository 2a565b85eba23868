/*
 * Listener base with an empty setDataOnError, so subclasses need only implement handling of a
 * successful result.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;

import com.pellaTia.apptc20.utils.Constants;

public abstract class AbstractOnDataFetched<T> implements InterfaceOnDataFetched<T>
{

	@Override
	public void setDataOnError(Context context, Constants.Status status)
	{
		
	}
}
