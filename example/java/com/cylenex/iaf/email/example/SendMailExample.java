/*
 * Runs SendMailTransport by hand, outside any host, from property files named on the command line.
 * The first file's entries become the transport's configuration. Each later file's entries become
 * the fields of one event, passed in through sendTransportEvent. After those sends it waits for a
 * line or end of input, then stops and cleans up the transport, printing status before and after.
 */
package com.cylenex.iaf.email.example;

import com.apama.iaf.plugin.EventDecoder;
import com.apama.iaf.plugin.EventTransportProperty;
import com.apama.iaf.plugin.NormalisedEvent;
import com.apama.iaf.plugin.TimestampConfig;
import com.apama.iaf.plugin.TransportException;
import com.apama.iaf.plugin.TransportStatus;
import com.cylenex.iaf.email.transport.SendMailTransport;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

// Plays the IAF's part: configures SendMailTransport from a properties file, registers a codec, starts it,
// hands it one SendMail event a further properties file, and stops it when a line or the end of input comes.
public class SendMailExample
{
	/**
	 * The configuration's decoderName must equal this name, because start expects the configured
	 * decoder to be registered.
	 */
	private static final String CODEC_NAME = "ExampleCodec";

	public static void main(String[] args) throws IOException, TransportException
	{
		// Event files are optional, so one argument is enough to start and stop the transport.
		if(args.length < 1)
		{
			System.err.println("Usage: SendMailExample <transport.properties> <event.properties>...");
			System.exit(2);
		}
		Properties config = load(args[0]);
		List<EventTransportProperty> props = new ArrayList<EventTransportProperty>();
		for(String name : config.stringPropertyNames())
		{
			props.add(new EventTransportProperty(name, config.getProperty(name)));
		}
		SendMailTransport transport;
		try
		{
			// Constructing the transport validates its configuration, so bad settings surface here
			// as a TransportException.
			transport = new SendMailTransport("SendMailTransport", props.toArray(new EventTransportProperty[0]), new TimestampConfig());
			transport.addEventDecoder(CODEC_NAME, new EventDecoder() {});
			transport.start();
		}
		catch(TransportException ex)
		{
			System.err.println("Transport error: " + ex.getMessage());
			System.exit(1);
			// Never reached after System.exit, but the compiler needs it to know that transport is
			// assigned below.
			return;
		}

		for(int i = 1; i < args.length; i++)
		{
			Properties fields = load(args[i]);
			NormalisedEvent evt = new NormalisedEvent();
			// Fields go in exactly as written, so each event file must supply __type=SendMail
			// itself; the tests expect other types to be discarded.
			for(String name : fields.stringPropertyNames())
			{
				evt.add(name, fields.getProperty(name));
			}
			// Passes null because no timestamps go with a hand-made event.
			transport.sendTransportEvent(evt, null);
		}

		System.out.println("Transport started; press Enter to stop.");
		// readLine also returns on end of input, so piped input stops the transport at once.
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		printStatus(transport.getStatus());
		transport.stop();
		transport.cleanup();
		printStatus(transport.getStatus());
	}

	/**
	 * Closes the stream in finally, even when loading the properties throws.
	 */
	private static Properties load(String fileName) throws IOException
	{
		Properties properties = new Properties();
		InputStream in = new FileInputStream(fileName);
		try
		{
			properties.load(in);
		}
		finally
		{
			in.close();
		}
		return properties;
	}

	private static void printStatus(TransportStatus status)
	{
		System.out.println(status.getStatusMessage() + " Received: " + status.getTotalReceived() + ", sent: " + status.getTotalSent());
	}
}
