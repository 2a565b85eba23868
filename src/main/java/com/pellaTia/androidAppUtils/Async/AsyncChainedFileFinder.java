/*
 * File finder that converts the reply to XML by default and carries a previous file that callers
 * set and read; nothing in this class uses that file itself.
 */
package com.pellaTia.androidAppUtils.Async;

import android.content.Context;

import java.io.File;

public class AsyncChainedFileFinder extends AsyncFileFinder
{
	/**
	 * Holds whatever the caller stored; null until setPrevFile is called.
	 */
	private File prevFile;

	public AsyncChainedFileFinder(Context context, String sezione, String nomeFile, InterfaceOnDataFetched<File> listener)
	{
		this(context, sezione, nomeFile, listener, true);
	}

	public AsyncChainedFileFinder(Context context, String sezione, String nomeFile, InterfaceOnDataFetched<File> listener, boolean convertResponseToXml)
	{
		super(context, sezione, nomeFile, listener, convertResponseToXml);
	}

	public void setPrevFile(File prevFile)
	{
		this.prevFile = prevFile;
	}

	public File getPrevFile()
	{
		return prevFile;
	}
}
