// Stand-in for the IAF's own NormalisedEvent: an event's fields by name, as the host hands them to a transport.
package com.apama.iaf.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class NormalisedEvent
{
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	public void add(String key, String value)
	{
		fields.put(key, value);
	}

	public String findValue(String key)
	{
		return fields.get(key);
	}

	public String findValueAndRemove2(String key)
	{
		return fields.remove(key);
	}

	@Override
	public String toString()
	{
		return fields.toString();
	}
}
