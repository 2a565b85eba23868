/*
 * Downloads a response into a local file. The inherited callUrl passes the stream to
 * processResponse, which copies it into the path from the subclass's getFile, runs the
 * doWhenFileExists hook and returns that file. Copy failures are reported through processException
 * and then yield null.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;

import com.pellaTia.apptc20.utils.UrlCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public abstract class AbstractNetworkFileTask extends
		AbstractNetworkTask<File>
{

	public AbstractNetworkFileTask(String url, InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		super(url, listener, convertResponseToXml);
	}

	public AbstractNetworkFileTask(Context context, String sezione, InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		super(context, sezione, listener, convertResponseToXml);
	}

	public AbstractNetworkFileTask(InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		super(listener, convertResponseToXml);
	}

	public AbstractNetworkFileTask(UrlCreator uc, String sezione, InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		super(uc, sezione, listener, convertResponseToXml);
	}

	public abstract File getFile();

	@Override
	protected File processResponse(InputStream resp)
	{
		File file = null;
		file = convertInputStream(resp, getFile());
		// doWhenFileExists runs even when the copy produced null, so overrides must handle a null
		// argument.
		doWhenFileExists(file);
		return file;
	}

	/**
	 * Hook run after each download attempt and empty by default; AsyncOnlineFinder also calls it
	 * when it falls back to a cached file.
	 */
	protected void doWhenFileExists(File file) {

	}

	protected File convertInputStream(InputStream resp, File file)
	{
		// A null stream returns null without touching the file; a null file still closes the
		// stream and returns null.
		if (resp != null)
		{
			try
			{
				if (file != null)
				{
					// Creates missing parent directories; FileOutputStream then truncates any
					// existing file, and the loop copies 1024-byte chunks until read returns -1.
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					byte buf[] = new byte[1024];
					int c;
					while ((c = resp.read(buf)) != -1)
					{
						fos.write(buf, 0, c);
					}
					fos.close();
				}
				resp.close();
				return file;
			}
			catch (Exception e)
			{
				processException(e);
			}
		}
		return null;
	}
}
