/*
 * Listener base that keeps a Context, set by its constructor, for subclasses that need it when
 * handling results.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;

public abstract class AbstractOnDataFetchedWithContext<T> extends
		AbstractOnDataFetched<T>
{
	protected Context context;

	public AbstractOnDataFetchedWithContext(Context context)
	{
		super();
		this.context = context;
	}

}
