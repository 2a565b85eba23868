/*
 * File finder that always downloads, since force is set, and falls back to an existing local copy
 * when the download fails. Its constructor takes the URL and path from the section name, from a
 * message query, or from an explicit URL.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;
import android.util.Log;

import com.pellaTia.apptc20.datafetch.DataFetcher;
import com.pellaTia.apptc20.utils.UrlCreator;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class AsyncOnlineFinder extends AsyncFileFinder
{
	
	public AsyncOnlineFinder(final Context context, final String sezione, final InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		this(context, sezione, null, listener, convertResponseToXml);
	}

	public AsyncOnlineFinder(final Context context, final String sezione,
			String substring, final InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		super(listener, convertResponseToXml);
		final UrlCreator uc=new XmlUrlCreator(context);
		// With no substring, both the URL and the local path come from the section.
		if(substring==null)
		{
			this.url=uc.getRemoteUrl(sezione);
			this.file=uc.getFileForSezione(sezione);
		}
		else if(sezione.compareTo("RICEVI_MESSAGGI")==0)
		{
			try
			{
				// For RICEVI_MESSAGGI the substring is URL-encoded and appended to the section
				// URL; if encoding fails, the bare section URL is used.
				this.url=uc.getRemoteUrl(sezione)+DataFetcher.encodeURIComponent(substring);
			}
			catch (UnsupportedEncodingException e)
			{
				this.url=uc.getRemoteUrl(sezione);
				e.printStackTrace();
			}
			this.file=uc.getFileForSezione(sezione);
		}
		else
		{
			// Otherwise substring is the full URL and sezione is used as the local file path.
			this.url=substring;
			this.file=new File(sezione);
		}
		this.force=true;
	}

	@Override
	protected File processException(Exception e)
	{
		super.processException(e);
		// A failure with an existing local file returns that file, so callUrl reports the cached
		// copy as its result; status still becomes CONNECTION_ERROR.
		if (file.exists())
		{
			Log.w("FILEFINDER", "Preso il file: " + url + " da: " + file.toString());
			doWhenFileExists(file);
			return file;
		}
		return null;
	}

	
}
