// Stand-in for the IAF's own EventTransportProperty: one name and value of a transport's configuration.
package com.apama.iaf.plugin;

public class EventTransportProperty
{
	private final String name;
	private final String value;

	public EventTransportProperty(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
