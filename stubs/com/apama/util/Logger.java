// Stand-in for the IAF's own Logger: hands each message on to java.util.logging, so levels are set the ordinary JUL way.
package com.apama.util;

import java.util.logging.Level;

public class Logger
{
	private final java.util.logging.Logger logger;

	private Logger(String name)
	{
		logger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(String name)
	{
		return new Logger(name);
	}

	public void crit(String message)
	{
		logger.log(Level.SEVERE, message);
	}

	public void error(String message)
	{
		logger.log(Level.SEVERE, message);
	}

	public void warn(String message)
	{
		logger.log(Level.WARNING, message);
	}

	public void info(String message)
	{
		logger.log(Level.INFO, message);
	}

	public void debug(String message)
	{
		logger.log(Level.FINE, message);
	}

	public boolean debugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}
}
