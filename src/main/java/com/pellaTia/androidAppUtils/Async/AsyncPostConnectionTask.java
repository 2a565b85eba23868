/*
 * POST variant of the URL connection task. callUrl sends the data string as the request body, then
 * passes a 200 response stream to processResponse, which the subclass supplies. Every failure path
 * returns null instead of throwing, and exceptions first go to processException.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class AsyncPostConnectionTask<T> extends AsyncUrlConnectionTask<T> {
	/**
	 * Request body, already encoded by the caller; only spaces are rewritten before sending.
	 */
	final String data;

	public AsyncPostConnectionTask(Context context, String url, String data, InterfaceOnDataFetched<T> dataFetched, boolean isFiltered) {
		super(context, url, dataFetched, isFiltered);
		this.data = data;
	}

	@Override
	protected T callUrl() {
		try {
			// A missing URL or body yields null without calling processException.
			if (url == null || data == null) {
				return null;
			}
			// Only spaces are encoded. For example, a body of "a=1 b" is sent as "a=1%20b", and
			// other reserved characters pass through unchanged.
			String newUrl = url.replace(" ", "%20");
			String newData = data.replace(" ", "%20");
			URL urlObj = new URL(newUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
			try {
				urlConnection.setDoOutput(true);
				// Chunk length 0 selects the default chunk size, so the body is streamed without a
				// known Content-Length.
				urlConnection.setChunkedStreamingMode(0);
				BufferedOutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
				BufferedWriter buffCriteri = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
				buffCriteri.write(newData);
				buffCriteri.flush();
				buffCriteri.close();
				os.close();
				urlConnection.connect();
				final int responseCode = urlConnection.getResponseCode();
				// Any non-200 status returns null without calling processException, so callers
				// cannot tell it apart from a null body.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return processResponse(new BufferedInputStream(urlConnection.getInputStream()));
			} catch (Exception e) {
				processException(e);
				return null;
			} finally {
				// Runs on every path through the inner try, including the early return for a
				// non-200 status.
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			processException(e);
			return null;
		}
	}
}
