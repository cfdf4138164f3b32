// Stand-in for the IAF's own StringFieldType: names the string type, the element type of a SequenceFieldType.
package com.apama.event.parser;

public class StringFieldType
{
	public static final StringFieldType TYPE = new StringFieldType();

	private StringFieldType()
	{
	}
}
