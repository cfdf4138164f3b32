// Stand-in for the IAF's own TimestampConfig, which a transport is handed and passes on unread.
package com.apama.iaf.plugin;

public class TimestampConfig
{
}
