// Stand-in for the IAF's own AbstractEventTransport, which no registry serves: the base class of a transport plug-in, with only the members that this project calls.
package com.apama.iaf.plugin;

import com.apama.util.TimestampSet;

public abstract class AbstractEventTransport
{
	public AbstractEventTransport(String transportName, EventTransportProperty[] props, TimestampConfig tsConfig) throws TransportException
	{
	}

	public abstract void updateProperties(EventTransportProperty[] props, TimestampConfig tsConfig) throws TransportException;

	public abstract void cleanup() throws TransportException;

	public abstract void addEventDecoder(String decoderName, EventDecoder decoder) throws TransportException;

	public abstract void removeEventDecoder(String decoderName) throws TransportException;

	public abstract void start() throws TransportException;

	public abstract void stop() throws TransportException;

	public abstract void flushUpstream() throws TransportException;

	public abstract void flushDownstream() throws TransportException;

	public abstract TransportStatus getStatus();

	public abstract int getAPIVersion();

	public abstract int getCapabilities();

	public abstract void sendTransportEvent(Object evt, TimestampSet tss) throws TransportException;
}
