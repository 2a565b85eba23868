/*
 * Base for tasks that fetch one URL over HttpURLConnection and turn the reply into a result. call
 * goes to callUrl, which opens the connection, optionally rewrites the body as XML through
 * convertInputStreamResponse, and hands it to the subclass's processResponse. Any failure sets
 * errorDetected and goes through processException, which logs, sets status to CONNECTION_ERROR and
 * returns null unless overridden; that value becomes the result. setDataAfterLoading then delivers
 * the result to the listener.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;
import android.util.Log;

import com.pellaTia.apptc20.utils.Constants;
import com.pellaTia.apptc20.utils.UrlCreator;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class AbstractNetworkTask<T> extends AbstractBaseTask<T>
{
	/**
	 * callUrl sets this on any exception but never resets it, so a reused task keeps reporting an
	 * earlier failure.
	 */
	protected boolean errorDetected = false;
	protected final InterfaceOnDataFetched<T> listener;
	/**
	 * Starts as NO_ERROR and becomes CONNECTION_ERROR in processException; error handlers read it
	 * to choose a message.
	 */
	protected Constants.Status status;
	protected boolean convertResponseToXml;
	/**
	 * Left null by the listener-only constructor; callUrl then returns null without connecting, so
	 * subclasses must assign it before call runs.
	 */
	protected String url;

	public AbstractNetworkTask(InterfaceOnDataFetched<T> listener, boolean convertResponseToXml)
	{
		status = Constants.Status.NO_ERROR;
		this.listener = listener;
		this.convertResponseToXml = convertResponseToXml;
	}

	public AbstractNetworkTask(UrlCreator uc, String sezione, InterfaceOnDataFetched<T> listener, boolean convertResponseToXml)
	{
		this.url = uc.getRemoteUrl(sezione);
		status = Constants.Status.NO_ERROR;
		this.listener = listener;
		this.convertResponseToXml = convertResponseToXml;
	}

	public AbstractNetworkTask(String url, InterfaceOnDataFetched<T> listener, boolean convertResponseToXml)
	{
		this(listener, convertResponseToXml);
		this.url = url;
	}

	public AbstractNetworkTask(Context context, String sezione, InterfaceOnDataFetched<T> listener, boolean convertResponseToXml)
	{
		this(new XmlUrlCreator(context), sezione, listener, convertResponseToXml);
	}

	protected abstract T processResponse(InputStream resp);

	@Override
	public T call() throws Exception
	{
		return callUrl();
	}

	protected T callUrl()
	{
		try
		{
			if (url == null)
			{
				return null;
			}
			// Only spaces are escaped, e.g. "a b.xml" becomes "a%20b.xml"; other characters must
			// already be encoded by the caller.
			String encodedUrl = url.replace(" ", "%20");
			Log.w(getClass().getName(), encodedUrl);
			URL url2 = new URL(encodedUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url2.openConnection();
			try
			{
				// The connection is closed in finally as soon as processResponse returns, so
				// processResponse must read everything it needs before returning.
				return processResponse(convertInputStreamResponse(urlConnection.getInputStream()));
			}
			catch (Exception e)
			{
				errorDetected = true;
				return processException(e);
			}
			finally
			{
				urlConnection.disconnect();
			}
		}
		catch (Exception e)
		{
			// Covers failures before a connection exists, such as a malformed URL.
			errorDetected = true;
			return processException(e);
		}
	}

	public InputStream convertInputStreamResponse(InputStream inputStream) throws IOException
	{
		InputStream ris;
		if (convertResponseToXml)
		{
			ris = WauXMLDomParser.convertToXmlInputStream(inputStream);
		}
		else
		{
			ris = inputStream;
		}
		return ris;
	}

	@Override
	public void setUiForLoading()
	{

	}

	@Override
	public void setDataAfterLoading(T result)
	{
		listener.setDataInPageWithResult(result);
	}

	/**
	 * Its return value is what callUrl yields on failure; overrides can return a fallback instead
	 * of null.
	 */
	protected T processException(Exception e)
	{
		Log.e(getClass().getName(), e.getMessage(), e);
		status = Constants.Status.CONNECTION_ERROR;
		return null;
	}

	public void setConvertResponseToXml(boolean convertResponseToXml)
	{
		this.convertResponseToXml = convertResponseToXml;
	}

}
