// Stand-in for the IAF's own EventDecoder: the codec that the host hands to a transport; the transport calls nothing on it.
package com.apama.iaf.plugin;

public interface EventDecoder
{
}
