/*
 * Empty abstract base implementing InterfaceDatiPersonaliFinalize; it declares nothing, leaving
 * the interface's methods to subclasses.
 */
package com.pellaTia.androidAppUtils.Async;

public abstract class AbstractDatiPersonaliFinalize implements
		InterfaceDatiPersonaliFinalize
{

}
