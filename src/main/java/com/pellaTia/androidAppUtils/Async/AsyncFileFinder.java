/*
 * Fetches a file for a section and reuses a local copy when one exists. call returns the stored
 * file without any network access unless force is set or the file is missing; otherwise it
 * downloads through the inherited callUrl, writing to getFile. Constructors resolve the URL and
 * target path from a UrlCreator, which can be built from a context and an optional URL prefix, or
 * take them directly.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;
import android.util.Log;

import com.pellaTia.apptc20.utils.UrlCreator;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;

public class AsyncFileFinder extends AbstractNetworkFileTask
{
	protected File file;
	/**
	 * Boxed flag unboxed in call; true re-downloads even when a local copy exists.
	 */
	protected Boolean force=false;
	
	/**
	 * Leaves url and file unset; subclasses assign both, as AsyncOnlineFinder does.
	 */
	public AsyncFileFinder(InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		super(listener, convertResponseToXml);
	}
	public AsyncFileFinder(UrlCreator uc,String sezione, String nomeFile, InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		super(uc,sezione, listener, convertResponseToXml);
		// A null nomeFile lets the UrlCreator choose the local path for the section.
		if(nomeFile==null)
		{
			this.file=uc.getFileForSezione(sezione);
		}
		else
		{
			this.file=new File(nomeFile);
		}
	}

	public AsyncFileFinder(String url, String nomeFile, InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		super(url, listener, convertResponseToXml);
		this.file=new File(nomeFile);
	}
	public AsyncFileFinder(Context context, String sezione, String nomeFile, InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		this(new XmlUrlCreator(context),sezione, nomeFile, listener,convertResponseToXml);
	}
	public AsyncFileFinder(Context context, String sezione, String nomeFile, String urlPrefixForFinded, InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		this(new XmlUrlCreator(context,urlPrefixForFinded),sezione, nomeFile, listener,convertResponseToXml);
	}
	public AsyncFileFinder(Context context, String sezione, String nomeFile,
			boolean force, InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		this(context, sezione, nomeFile, listener, convertResponseToXml);
		this.force=force;
	}
	public AsyncFileFinder(Context context, String sezione, String nomeFile,
			String urlPrefixForFinded, boolean force, InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		this(context, sezione, nomeFile, urlPrefixForFinded, listener, convertResponseToXml);
		this.force=force;
	}

	@Override
	public File getFile()
	{
		return file;
	}

	@Override
	public File call()
	{
		// E.g. cached file present and force false: returned at once; force true or file absent:
		// downloaded and overwritten.
		if(file!=null&&!force&&file.exists())
		{
			Log.w(getClass().toString(),"Preso il file: "+this.url+" da: "+file.toString());
			return file;
		}
		else
		{
			try
			{
				Log.w(getClass().toString(),"Scarico il file: "+this.url+" in: "+file.toString());
				return super.call();
			}
			catch (Exception e)
			{
				// Exceptions escaping the download are logged and set the status, but the result
				// of processException is ignored here and null is returned.
				processException(e);
				return null;
			}
		}
	}
}
