/*
 * Abstract network task with an Object result whose URL is resolved from the section once, at
 * construction, with no local file cache. Subclasses supply processResponse and can use the stored
 * context.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;

import com.pellaTia.apptc20.utils.XmlUrlCreator;

public abstract class AsyncOnlyOnlineFinder extends AbstractNetworkTask<Object>
{
	protected final Context context;
	
	public AsyncOnlyOnlineFinder(final Context context, String sezione, InterfaceOnDataFetched<Object> listener, boolean convertResponseToXml)
	{
		super(new XmlUrlCreator(context).getRemoteUrl(sezione), listener, convertResponseToXml);
		this.context=context;
	}

}
