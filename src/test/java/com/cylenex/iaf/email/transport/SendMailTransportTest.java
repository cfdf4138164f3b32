/*
 * Tests SendMailTransport against an in-process GreenMail SMTP server that is started before each
 * test and stopped after it. Most tests build a configuration whose IAFMailTo names two
 * recipients. GreenMail keeps one copy of a message per recipient, so a single mail shows up as
 * two received messages. The helpers chain together: config builds the properties, startTransport
 * starts the transport and keeps it in a field so stopAll can stop it, sendMail builds an event,
 * and awaitMail checks what arrived.
 */
package com.cylenex.iaf.email.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.apama.iaf.plugin.EventDecoder;
import com.apama.iaf.plugin.EventTransportProperty;
import com.apama.iaf.plugin.NormalisedEvent;
import com.apama.iaf.plugin.TimestampConfig;
import com.apama.iaf.plugin.TransportException;
import com.apama.iaf.plugin.TransportStatus;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SendMailTransportTest
{
	private static final String CODEC = "TestCodec";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GreenMail greenMail;
	private SendMailTransport transport;

	@Before
	public void startServer()
	{
		// A dynamic port avoids clashes with other servers or parallel test runs.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		// These credentials match the username and password that config passes, so authenticated
		// sending succeeds.
		greenMail.setUser("iaf@localhost", "iaf", "secret");
	}

	@After
	public void stopAll() throws TransportException
	{
		// Stays null in tests that never call startTransport, including those that only construct
		// a local transport.
		if(transport != null)
		{
			transport.stop();
		}
		greenMail.stop();
	}

	/**
	 * Takes extra name/value pairs and adds them after the base ones. The tests rely on a later
	 * pair overriding a base pair of the same name, as with port=65536 or
	 * IAFMailTo=carol@localhost. An odd count of extra strings throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private EventTransportProperty[] config(String... extra)
	{
		String[] base = {"transportHost", "127.0.0.1", "port", "" + greenMail.getSmtp().getPort(), "username", "iaf", "password", "secret",
			"decoderName", CODEC, "IAFMailTo", "ops@localhost, audit@localhost", "IAFMailFrom", "iaf@localhost"};
		List<EventTransportProperty> props = new ArrayList<EventTransportProperty>();
		for(String[] pairs : new String[][] {base, extra})
		{
			for(int i = 0; i < pairs.length; i += 2)
			{
				props.add(new EventTransportProperty(pairs[i], pairs[i + 1]));
			}
		}
		return props.toArray(new EventTransportProperty[0]);
	}

	/**
	 * Registers the codec under CODEC, the configured decoderName, before calling start, which
	 * refuses to run without it.
	 */
	private SendMailTransport startTransport(String... extra) throws TransportException
	{
		transport = new SendMailTransport("test", config(extra), new TimestampConfig());
		transport.addEventDecoder(CODEC, new EventDecoder() {});
		transport.start();
		return transport;
	}

	/**
	 * Empty mailTo and mailFrom values make the transport fall back to the configured addresses.
	 * The attachments value is in sequence text form, such as [] or ["/a.txt"].
	 */
	private static NormalisedEvent sendMail(String mailTo, String mailFrom, String subject, String attachments)
	{
		NormalisedEvent evt = new NormalisedEvent();
		evt.add("__type", "SendMail");
		evt.add("mailTo", mailTo);
		evt.add("mailFrom", mailFrom);
		evt.add("mailSubject", subject);
		evt.add("mailBody", "Body of " + subject);
		evt.add("attachments", attachments);
		return evt;
	}

	// Waits for one mail and gives its copies, one a recipient
	private MimeMessage[] awaitMail(int copies)
	{
		// Waits up to 10 seconds for at least one message, then expects the exact count given.
		assertTrue("mail did not arrive", greenMail.waitForIncomingEmail(10000, 1));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(copies, received.length);
		return received;
	}

	private File attachment(String name, String content) throws IOException
	{
		File file = new File(folder.getRoot(), name);
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file;
	}

	@Test
	public void refusesIncompleteOrBadConfiguration()
	{
		// Empty host, empty decoder name, a non-numeric port, and 65536, which is one above the
		// largest TCP port, must each be refused by the constructor.
		String[][] cases = {{"transportHost", ""}, {"decoderName", ""}, {"port", "smtp"}, {"port", "65536"}};
		for(String[] bad : cases)
		{
			try
			{
				new SendMailTransport("test", config(bad), new TimestampConfig());
				fail("accepted " + bad[0] + "=" + bad[1]);
			}
			catch(TransportException expected)
			{
			}
		}
	}

	@Test
	public void startNeedsTheConfiguredDecoder() throws TransportException
	{
		SendMailTransport unstarted = new SendMailTransport("test", config(), new TimestampConfig());
		unstarted.addEventDecoder("OtherCodec", new EventDecoder() {});
		// The second attempt runs after CODEC has been added and removed again, checking that
		// removal really takes effect.
		for(int attempt = 0; attempt < 2; attempt++)
		{
			try
			{
				unstarted.start();
				fail("started without decoder " + CODEC);
			}
			catch(TransportException expected)
			{
				// The error message must name the missing decoder.
				assertTrue(expected.getMessage().contains(CODEC));
			}
			unstarted.addEventDecoder(CODEC, new EventDecoder() {});
			unstarted.removeEventDecoder(CODEC);
		}
	}

	@Test
	public void sendsSubjectBodyAndAttachmentsToEachConfiguredAddress() throws Exception
	{
		File first = attachment("a.txt", "first attachment");
		// The comma and quotes in this name test escaping. The quotes are written as \" inside the
		// sequence text, and the part must still carry the name exactly.
		File second = attachment("b, \"c\".txt", "second attachment");
		startTransport().sendTransportEvent(sendMail("", "", "Report",
			"[\"" + first.getPath() + "\",\"" + second.getPath().replace("\"", "\\\"") + "\"]"), null);

		for(MimeMessage msg : awaitMail(2))
		{
			assertEquals("ops@localhost, audit@localhost", GreenMailUtil.getAddressList(msg.getRecipients(Message.RecipientType.TO)));
			assertEquals("iaf@localhost", GreenMailUtil.getAddressList(msg.getFrom()));
			assertEquals("Report", msg.getSubject());
			MimeMultipart parts = (MimeMultipart) msg.getContent();
			// One body part for the text and one for each of the two attachments.
			assertEquals(3, parts.getCount());
			assertEquals("Body of Report", parts.getBodyPart(0).getContent());
			assertEquals("a.txt", parts.getBodyPart(1).getFileName());
			assertEquals("first attachment", GreenMailUtil.getBody(parts.getBodyPart(1)));
			assertEquals("b, \"c\".txt", parts.getBodyPart(2).getFileName());
			assertEquals("second attachment", GreenMailUtil.getBody(parts.getBodyPart(2)));
		}
	}

	@Test
	public void takesToAndFromFromTheEventWhenAllowed() throws Exception
	{
		startTransport("allowToFromEventConfig", "true");
		transport.sendTransportEvent(sendMail("alice@localhost", "bob@localhost", "Own", "[]"), null);
		MimeMessage own = awaitMail(1)[0];
		assertEquals("alice@localhost", GreenMailUtil.getAddressList(own.getRecipients(Message.RecipientType.TO)));
		assertEquals("bob@localhost", GreenMailUtil.getAddressList(own.getFrom()));

		// Clears the first mail so the next awaitMail counts only the new one.
		greenMail.purgeEmailFromAllMailboxes();
		// With an empty mailTo, both the recipients and the sender come from the configuration,
		// even though this event names its own sender.
		transport.sendTransportEvent(sendMail("", "bob@localhost", "Fallback", "[]"), null);
		// Two copies, because the fallback goes to both configured recipients.
		MimeMessage fallback = awaitMail(2)[0];
		assertEquals("ops@localhost, audit@localhost", GreenMailUtil.getAddressList(fallback.getRecipients(Message.RecipientType.TO)));
		assertEquals("iaf@localhost", GreenMailUtil.getAddressList(fallback.getFrom()));
	}

	@Test
	public void sendsToTheNewAddressAfterReconfiguration() throws Exception
	{
		// updateProperties on a running transport replaces IAFMailTo, so the next mail goes to
		// carol@localhost alone.
		startTransport().updateProperties(config("IAFMailTo", "carol@localhost"), new TimestampConfig());
		transport.sendTransportEvent(sendMail("", "", "Moved", "[]"), null);
		assertEquals("carol@localhost", GreenMailUtil.getAddressList(awaitMail(1)[0].getRecipients(Message.RecipientType.TO)));
	}

	@Test
	public void discardsEventsOfAnotherType() throws Exception
	{
		NormalisedEvent other = sendMail("", "", "Other", "[]");
		// Replaces the existing __type value, leaving every other field the same.
		other.add("__type", "MailConfig");
		startTransport().sendTransportEvent(other, null);
		transport.sendTransportEvent(sendMail("", "", "Real", "[]"), null);
		assertEquals("Real", awaitMail(2)[0].getSubject());
		// The discarded event is not counted as received.
		assertEquals(1, transport.getStatus().getTotalReceived());
	}

	@Test
	public void reportsRunningCountsAndStopped() throws Exception
	{
		startTransport().sendTransportEvent(sendMail("", "", "Counted", "[]"), null);
		awaitMail(2);
		assertTrue(transport.getStatus().getStatusMessage().startsWith("Plugin is running."));
		transport.stop();
		TransportStatus status = transport.getStatus();
		assertTrue(status.getStatusMessage(), status.getStatusMessage().startsWith("Plugin is stopped."));
		// The counts remain readable after stop: one event received and one mail sent.
		assertEquals(1, status.getTotalReceived());
		assertEquals(1, status.getTotalSent());
	}

	@Test
	public void mailThreadWaitsForMailAfterEachStart() throws Exception
	{
		startTransport();
		// Two hundred stop/start cycles make it likely to catch a mail thread that exits instead
		// of waiting.
		for(int start = 0; start < 200; start++)
		{
			Thread sender = transport.sendMailThread;
			// Yields until the thread either dies or parks waiting for mail. Only after that is
			// its liveness asserted.
			while(sender.isAlive() && sender.getState() != Thread.State.WAITING)
			{
				Thread.yield();
			}
			assertTrue("mail thread ended after start " + start, sender.isAlive());
			transport.stop();
			transport.start();
		}
	}
}
