// Stand-in for the IAF's own TransportStatus: a transport's status text and its counts of events received and sent.
package com.apama.iaf.plugin;

public class TransportStatus
{
	private final String statusMessage;
	private final long totalReceived;
	private final long totalSent;

	public TransportStatus(String statusMessage, long totalReceived, long totalSent)
	{
		this.statusMessage = statusMessage;
		this.totalReceived = totalReceived;
		this.totalSent = totalSent;
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}

	public long getTotalReceived()
	{
		return totalReceived;
	}

	public long getTotalSent()
	{
		return totalSent;
	}
}
