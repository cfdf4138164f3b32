// Stand-in for the IAF's own SequenceFieldType, for sequences of strings only: parses the text form
// of a sequence as the host hands it in a field, e.g. ["/tmp/a.txt","/tmp/b, c.pdf"] or [].
package com.apama.event.parser;

import java.util.ArrayList;
import java.util.List;

public class SequenceFieldType
{
	public SequenceFieldType(StringFieldType elementType)
	{
	}

	public List<Object> parse(String text)
	{
		List<Object> result = new ArrayList<Object>();
		String s = text.trim();
		if(!s.startsWith("[") || !s.endsWith("]"))
		{
			throw new IllegalArgumentException("Not a sequence: " + text);
		}
		int i = skipSpaces(s, 1);
		if(s.charAt(i) == ']')
		{
			return result;
		}
		while(true)
		{
			if(s.charAt(i) != '"')
			{
				throw new IllegalArgumentException("Expected a string at position " + i + " of " + text);
			}
			StringBuilder value = new StringBuilder();
			for(i++; s.charAt(i) != '"'; i++)
			{
				char c = s.charAt(i);
				if(c == '\\')
				{
					c = s.charAt(++i);
					c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
				}
				value.append(c);
			}
			result.add(value.toString());
			i = skipSpaces(s, i + 1);
			if(s.charAt(i) == ']' && i == s.length() - 1)
			{
				return result;
			}
			if(s.charAt(i) != ',')
			{
				throw new IllegalArgumentException("Expected ',' or ']' at position " + i + " of " + text);
			}
			i = skipSpaces(s, i + 1);
		}
	}

	private static int skipSpaces(String s, int i)
	{
		while(Character.isWhitespace(s.charAt(i)))
		{
			i++;
		}
		return i;
	}
}
