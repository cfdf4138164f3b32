// Stand-in for the IAF's own TimestampSet: the timestamps that may come with an event; the host may hand none.
package com.apama.util;

public class TimestampSet
{
}
