// Stand-in for the IAF's own TransportException: what a transport throws to its host, with a code.
package com.apama.iaf.plugin;

public class TransportException extends Exception
{
	public TransportException(String message, int code)
	{
		super(message);
	}
}
