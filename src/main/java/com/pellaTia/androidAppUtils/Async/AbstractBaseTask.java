/*
 * Supplies do-nothing defaults for all four CustomCallable hooks, with call returning null, so
 * subclasses override only what they need.
 */
package com.pellaTia.androidAppUtils.Async;

public abstract class AbstractBaseTask<R> implements CustomCallable<R>
{
	@Override
	public R call() throws Exception
	{
		return null;
	}

	@Override
	public void onError(Exception exception)
	{
		
	}

	@Override
	public void setDataAfterLoading(R result)
	{
		
	}

	@Override
	public void setUiForLoading()
	{

	}
}
