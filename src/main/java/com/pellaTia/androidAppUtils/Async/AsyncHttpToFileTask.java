/*
 * Saves a URL response as dirPath/fileName and passes the file to an OnDataFetchedWithException
 * listener. Write failures yield null through processException, and onError forwards the current
 * status to the listener's setDataOnError.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AsyncHttpToFileTask extends AsyncUrlConnectionTask<File>
{
	protected final String fileName;
	protected final String dirPath;
	
	public AsyncHttpToFileTask(String dirPath, String fileName, Context context, boolean notityError, String sezione, OnDataFetchedWithException<File> listener, boolean convertResponseToXml)
	{
		super(context,sezione, listener, convertResponseToXml);
		this.fileName = fileName;
		this.dirPath=dirPath;
		this.notityError = notityError;
		Log.i("DOWNLOAD", "inizializzato " + fileName);
	}

	@Override
	protected File processResponse(final InputStream resp)
	{
		Log.i("DOWNLOAD", "processResponse " + fileName);
		File file2 = null;
		try
		{

			File path = new File(dirPath);
			// Missing directories are created, and an existing file of the same name is
			// overwritten.
			path.mkdirs();
			file2 = new File(path, fileName);
			FileOutputStream fos = new FileOutputStream(file2);
			byte buf[] = new byte[1024];
			int c;
			while ((c = resp.read(buf)) != -1)
			{
				fos.write(buf, 0, c);
			}
			fos.close();
			return file2;
		}
		catch (IOException e)
		{
			processException(e);
			// On a write failure null is returned instead of the partial file.
			return null;
		}
		finally
		{
			// The response stream is closed whether or not the write succeeded.
			if (resp != null)
			{
				try
				{
					resp.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void setDataAfterLoading(File result)
	{
		// The cast holds because the constructor takes this listener type; exceptions it throws go
		// to processException, which marks the status as a connection error.
		try
		{
			((OnDataFetchedWithException<File>) listener)
					.setDataInPageWithResultWithException(result);
		}
		catch (Exception e)
		{
			processException(e);
		}
	}

	@Override
	public void onError(Exception exception)
	{
		// Only the status and context reach the listener, not the exception.
		listener.setDataOnError(context, status);
	}
}
