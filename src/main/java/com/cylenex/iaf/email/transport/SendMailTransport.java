package com.cylenex.iaf.email.transport;

import com.apama.event.parser.SequenceFieldType;
import com.apama.event.parser.StringFieldType;
import com.apama.iaf.plugin.AbstractEventTransport;
import com.apama.iaf.plugin.EventDecoder;
import com.apama.iaf.plugin.EventTransportProperty;
import com.apama.iaf.plugin.NormalisedEvent;
import com.apama.iaf.plugin.TimestampConfig;
import com.apama.iaf.plugin.TransportException;
import com.apama.iaf.plugin.TransportStatus;
import com.apama.util.Logger;
import com.apama.util.TimestampSet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendMailTransport extends AbstractEventTransport
{
	// Event types
	private static final String SEND_MAIL_EVENT_NAME = "SendMail";
	
	// Event fields
	private static final String TYPE_FIELD = "__type";
	private static final String MAIL_TO_FIELD = "mailTo";
	private static final String MAIL_FROM_FIELD = "mailFrom";
	private static final String MAIL_SUBJECT_FIELD = "mailSubject";
	private static final String ATTACHMENTS_FIELD = "attachments";
	private static final String MAIL_BODY_FIELD = "mailBody";

	// Configuration properties
	private static final String SMTP_HOST_FIELD = "transportHost";
	private static final String SMTP_PORT_FIELD = "port";
	private static final String USERNAME_FIELD = "username";
	private static final String PASSWORD_FIELD = "password";
	private static final String DECODER_NAME_FIELD = "decoderName";
	private static final String IAF_CONFIG_MAIL_TO_FIELD = "IAFMailTo";
	private static final String IAF_CONFIG_MAIL_FROM_FIELD = "IAFMailFrom";
	private static final String ALLOW_TO_FROM_EVENT_CONFIG_FIELD = "allowToFromEventConfig";
	private static final String LOG_SUCCESS_FIELD = "logSuccess";
	
	protected final Logger logger;

	protected HashMap<String, EventDecoder> decoderMap = new HashMap<String, EventDecoder>(); 
	protected EventDecoder currentDecoder = null;
	
	// Control and configuration control.
	// started controls whether the MailSender thread is running, 
	//   and set to false by stop()
	// Also used within the MailSender thread to determine if mail should be sent.
	protected volatile boolean started = false; 
	// Name of the decoder to use
	protected String decoderName = "";
	private String username = null;
	private String password = null;
	private String transportHost = null;
	private long port = 25;
	private boolean logSuccess = false;
	private String IAFConfigMailTo = null;
	private String IAFConfigMailFrom = null;
	private boolean allowToFromEventConfig = false;

	// This object is used for synchronizing various functions against each other
	private Object syncObject = null;
	// Whether the transport configuration has been set successfully
	boolean mailConfigured = false;

	// The queue of mail to be sent
	LinkedList<NormalisedEvent> sendQueue = null;
	// Runnable that sends mail, an instance of the inner class MailSender
	MailSender mailSender = null;
	// Thread running mailSender
	Thread sendMailThread = null;

	// Plugin statistics
	protected volatile long totalReceived = 0;
	protected volatile long totalSent = 0;
	protected volatile int mailQueueSize = 0;

	public SendMailTransport(String transportName, EventTransportProperty[] props, TimestampConfig tsConfig) 
	 	throws TransportException
	{
		super(transportName, props, tsConfig);
		this.decoderName = "";
		this.transportHost = "";
		this.port = 25;
		this.username = "";
		this.password = "";
		this.IAFConfigMailTo = "";
		this.IAFConfigMailFrom = "";
		this.logger = Logger.getLogger(transportName);

		// Initialize various variables
		sendQueue = new LinkedList<NormalisedEvent>();
		syncObject = new Object();
		mailConfigured = false;
		logSuccess = false;
		allowToFromEventConfig = false;

		// Initialize necessary properties
		updateProperties(props, tsConfig);

		logger.info("SendMail Transport Plugin v4.0 initialized.");
	}

	public synchronized void updateProperties(EventTransportProperty[] props, TimestampConfig tsConfig) throws TransportException
	{
		logger.info("Updating SendMail configuration");

		// Buffer for error messages
		StringBuffer errBuf = new StringBuffer("Error setting properties:"); 
		
		// Whether there is an error
		int error = 0;

		// Loop through all properties in the configuration file
		for(int i = 0; i < props.length; i++)
		{
			// Get the name and value of the property
			String propertyName  = props[i].getName();
			String propertyValue = props[i].getValue();

			if(SMTP_HOST_FIELD.equals(propertyName))
				transportHost = propertyValue;
			else if(SMTP_PORT_FIELD.equals(propertyName))
				try
				{	
					port = Integer.valueOf(propertyValue).intValue();
				}
				catch(NumberFormatException ex)
				{
					errBuf.append("\n");
					errBuf.append("Error setting SMTP port from String ");
					errBuf.append(propertyValue);
					errBuf.append(" : ");
					errBuf.append(ex.getMessage());
					error = 1;
				}
			else if(USERNAME_FIELD.equals(propertyName))
				username = propertyValue;
			else if(PASSWORD_FIELD.equals(propertyName))
				password = propertyValue;
			else if(IAF_CONFIG_MAIL_TO_FIELD.equals(propertyName))
				IAFConfigMailTo = propertyValue;
			else if(IAF_CONFIG_MAIL_FROM_FIELD.equals(propertyName))
				IAFConfigMailFrom = propertyValue;
			else if(ALLOW_TO_FROM_EVENT_CONFIG_FIELD.equals(propertyName))
				allowToFromEventConfig = Boolean.parseBoolean(propertyValue);
			else if(LOG_SUCCESS_FIELD.equals(propertyName))
				logSuccess = Boolean.parseBoolean(propertyValue);
			else if(DECODER_NAME_FIELD.equals(propertyName))
				decoderName = propertyValue;
			else
				logger.warn("Invalid property name: " + propertyName);  // Log in case of incorrect config
		}
		
		// Check for the existence of required config parameters and whether they are in the correct range
		if("".equals(decoderName))
		{
			errBuf.append("\n");
			errBuf.append(DECODER_NAME_FIELD);
			errBuf.append(" not specified in configuration.");
			error = 1;
		}

		if("".equals(transportHost))
		{
			errBuf.append("\n");
			errBuf.append(SMTP_HOST_FIELD);
			errBuf.append(" not specified in configuration.");
			error = 1;
		}

		if(port < 0 || port > 65535)
		{
			errBuf.append("\n");
			errBuf.append(SMTP_PORT_FIELD);
			errBuf.append(" is out of port range.");
			error = 1;
		}
		
		// Log the errors
		if(error != 0)
		{
			logger.info(errBuf.toString());
		}

		// If there was an error, throw exception
		if (error != 0)
		{
			throw new TransportException("Some required transport configuration properties were not set correctly.", 4);
		}

		logger.info("SendMail configuration updated successfully.");
		mailConfigured = true;
	}

	public synchronized void cleanup() throws TransportException
	{
		logger.info("SendMail plugin cleaning up...");
	}

	@Override
	public synchronized void addEventDecoder(String decoderName, EventDecoder decoder) throws TransportException
	{
		this.decoderMap.put(decoderName, decoder);
	}

	@Override
	public synchronized void removeEventDecoder(String decoderName) throws TransportException
	{
		this.decoderMap.remove(decoderName);
	}

	@Override
	public void start() throws TransportException
	{
		synchronized(this)
		{
			this.currentDecoder = decoderMap.get(decoderName);
			if (currentDecoder == null)
			{
				throw new TransportException("Decoder '"+decoderName+"' was not found", 4);
			}
		}
		// start mail sending thread
		started = true;
		mailSender = new MailSender();
		sendMailThread = new Thread(mailSender);
		sendMailThread.start();
		logger.crit("SendMail adapter started successfully");
	}

	@Override
	public void stop() throws TransportException
	{
		logger.crit("SendMail transport got stop request.");

		started = false;
		// Interrupt the thread running mail sending and wait for it to finish.
		if(mailSender != null && sendMailThread != null)
		{
			sendMailThread.interrupt();
			// Wake the thread if it is waiting on syncObject.
			synchronized (syncObject)
			{
				syncObject.notifyAll();
			}
			try
			{
				sendMailThread.join();
			} 
			catch (InterruptedException e)
			{
			}
			mailSender = null;
			sendMailThread = null;
		}
		
		logger.crit("SendMail transport stopped successfully.");
	}

	@Override
	public void flushUpstream() throws TransportException
	{
	}

	@Override
	public void flushDownstream() throws TransportException
	{
	}

	@Override
	public TransportStatus getStatus()
	{
		// Create message to report current state
		StringBuffer statusBuffer = new StringBuffer( started ? "Plugin is running." : "Plugin is stopped.");
		statusBuffer.append("  Current mail queue size: ");
		statusBuffer.append(sendQueue.size());  // read without synchronization
		statusBuffer.append(".  ");
		return new TransportStatus(statusBuffer.toString(), totalReceived, totalSent);
	}

	@Override
	public int getAPIVersion()
	{
		return 262144;
	}

	@Override
	public int getCapabilities()
	{
		return 0;
	}

	@Override
	public void sendTransportEvent(Object evt, TimestampSet tss) throws TransportException
	{
		// Assertion: evt is a NormalisedEvent and tss may be null.
		if (logger.debugEnabled())
		{
			logger.debug("Received upstream transport message: " + evt);
		}
		if (null != tss)
		{
			logger.debug("Timestamps are: " + tss.toString());
		}
		NormalisedEvent nEvt = (NormalisedEvent) evt;
		logger.debug("Handling upstream event: " + nEvt.toString());
		if (nEvt.findValueAndRemove2(TYPE_FIELD).equals(SEND_MAIL_EVENT_NAME))
		{
			logger.debug("SendMailService: found a SendMail event.");

			// If the transport has not been configured yet, log an error and drop the event.
			if(mailConfigured == false)
			{
				logger.error("SendMailTransport received a SendMail event before receiving configuration: cannot send mail.");
				logger.error("Please initialize the mail configuration by sending a MailConfig event or restarting the transport with the proper configuration.");
				return;
			}

			// If there is no mail sending thread then start it.
			if(mailSender == null)
			{
				// start mail sending thread
				mailSender = new MailSender();
				sendMailThread = new Thread(mailSender);
				sendMailThread.start();
			}

			synchronized (syncObject)
			{
				// Add the send event to the send queue
				sendQueue.add(nEvt);
				mailQueueSize = sendQueue.size();
				// Notify syncObject in case the mailSender thread was waiting for a send event
				syncObject.notifyAll();
			}

			// Debug statements
			if (logger.debugEnabled())
			{
				logger.debug("Added mail to mail queue:");
				StringBuffer buf2 = new StringBuffer();
				buf2.append("  To: ");
				buf2.append(nEvt.findValue(MAIL_TO_FIELD));
				logger.debug(buf2.toString());

				StringBuffer buf5 = new StringBuffer();
				buf5.append("  From: ");
				buf5.append(nEvt.findValue(MAIL_FROM_FIELD));
				logger.debug(buf5.toString());

				StringBuffer buf6 = new StringBuffer();
				buf6.append("  Subject: ");
				buf6.append(nEvt.findValue(MAIL_SUBJECT_FIELD));
				logger.debug(buf6.toString());

				StringBuffer buf7 = new StringBuffer();
				buf7.append("Mail Queue size: ");
				buf7.append(mailQueueSize);
				logger.debug(buf7.toString());
			}

			totalReceived++;
		}
		else
		{
			logger.warn("SendMailTransport received upstream message with unknown type - discarding");
		}
	}

	protected void logStackTrace(Throwable exception)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		String trace = sw.toString();
		logger.debug(trace); 
	}
	
	private class MailSender implements Runnable
	{
		String host = null;
		int port = -1;
		String username = null;
		String password = null;
		boolean logSuccess = false;
		private String IAFMailTo = null;
		private String IAFMailFrom = null;
		private boolean allowToFromEventConfig = false;

		public void run()
		{
			logger.debug("SendMailService: Running MailSender Thread "+Thread.currentThread().getName()+".");

			NormalisedEvent sendMailEvent = null;
		
			// Declare variables that will be used outside the try catch block so they can be used in a debug message in the catch block
			String mailTo = null;
			String mailFrom = null;
			String mailSubject = null;
			String mailBody = null;
			String attachments = null;
		
			// Loop while the plugin is running and the sendMailThread has not been interrupted
			while(!sendMailThread.isInterrupted() && started)
			{
				try
				{
					sendMailEvent = getSendEvent();
					
					// If sendMailEvent is still null, go to the next iteration of the while loop
					if(sendMailEvent == null)
						continue;

					updateConfig();
					
					// Get the values from the incoming event
					mailTo = sendMailEvent.findValue(MAIL_TO_FIELD);
					mailFrom = sendMailEvent.findValue(MAIL_FROM_FIELD);
					
					// If allowing To and From in config was set to true, use the To and From from the event
					if(allowToFromEventConfig && !"".equals(mailTo))
					{
						mailTo = sendMailEvent.findValue(MAIL_TO_FIELD);
						mailFrom = sendMailEvent.findValue(MAIL_FROM_FIELD);
					}
					// Otherwise, or if the event has no To, use the To and From set in the config file
					else
					{
						mailTo = IAFMailTo;
						mailFrom = IAFMailFrom;
					}
					mailSubject = sendMailEvent.findValue(MAIL_SUBJECT_FIELD);
					mailBody = sendMailEvent.findValue(MAIL_BODY_FIELD);
					attachments = sendMailEvent.findValue(ATTACHMENTS_FIELD); // array of strings
					
					// sendMail can throw MessagingException
					sendMail(mailTo, mailFrom, mailSubject, mailBody, attachments);
					totalSent++;
					
					// Success log statements
					StringBuffer buf1 = new StringBuffer();
					buf1.append("Mail sent successfully from MailSender Thread.");

					StringBuffer buf2a = new StringBuffer();
					buf2a.append("  To: ");
					buf2a.append(mailTo);

					StringBuffer buf3 = new StringBuffer();
					buf3.append("  From: ");
					buf3.append(mailFrom);

					StringBuffer buf4 = new StringBuffer();
					buf4.append("  Subject: ");
					buf4.append(mailSubject);
				
					if(logSuccess)
					{
						logger.info(buf1.toString());
						logger.info(buf2a.toString());
						logger.info(buf3.toString());
						logger.info(buf4.toString());
					}
					else
					{
						logger.debug(buf1.toString());
						logger.debug(buf2a.toString());
						logger.debug(buf3.toString());
						logger.debug(buf4.toString());
					}
				}
				
				// Catch anything thrown while preparing or sending the mail
				catch(Throwable ex)
				{
					// Error statements
					StringBuffer buf1 = new StringBuffer();
					buf1.append("Error sending email message from MailSender Thread: ");
					buf1.append(ex.getMessage());
					logger.error(buf1.toString());

					logger.error("Properties of error mail:");
					StringBuffer buf2a = new StringBuffer();
					buf2a.append("  Host: ");
					buf2a.append(host);
					logger.error(buf2a.toString());

					StringBuffer buf3 = new StringBuffer();
					buf3.append("  Port: ");
					buf3.append(port);
					logger.error(buf3.toString());

					StringBuffer buf4 = new StringBuffer();
					buf4.append("  Username: ");
					buf4.append(username);
					logger.error(buf4.toString());

					StringBuffer buf2b = new StringBuffer();
					buf2b.append("  To: ");
					buf2b.append(mailTo);
					logger.error(buf2b.toString());

					StringBuffer buf5 = new StringBuffer();
					buf5.append("  From: ");
					buf5.append(mailFrom);
					logger.error(buf5.toString());
					
					StringBuffer buf6 = new StringBuffer();
					buf6.append("  Subject: ");
					buf6.append(mailSubject);
					logger.error(buf6.toString());
					
					StringBuffer buf7 = new StringBuffer();
					buf7.append("  Attachments: ");
					buf7.append(attachments);
					logger.error(buf7.toString());
				}
			}
		}

		private void sendMail(String mailTo, String mailFrom, String mailSubject, String mailBody, String attachments) throws MessagingException, IOException
		{
			// Set up the javamail Session
			final Properties sessionProperties = System.getProperties();
			final Session mailSession = Session.getInstance(sessionProperties, null);
			if(logger.debugEnabled())
			{
				mailSession.setDebug(true);
			}

			// create a message
			final Message msg = new MimeMessage(mailSession);

			// Set the sender for the message
			if(!"".equals(mailFrom))
			{
				msg.setFrom(new InternetAddress(mailFrom));
			}
			// Use the javamail config if none sent from event
			else
			{
				msg.setFrom();
			}
			// Set the recipient for the message
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailTo, false));
			msg.setSubject(mailSubject);

			// Set up a body part for the mail text
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(mailBody);
			
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);		
			
			// Set up each attachment as a body part
			SequenceFieldType sequence = new SequenceFieldType(StringFieldType.TYPE);
			// Parse the attachments as a list of strings
			List<String> attachmentList = (List<String>)(List)sequence.parse(attachments);
			
			for(String attachment : attachmentList)
			{
				// Only add this attachment if it is real
				if(attachment != null && attachment.length() != 0)
				{
					if(logger.debugEnabled())
					{
						StringBuffer buf1 = new StringBuffer();
						buf1.append("Including attachment ");
						buf1.append(attachment);
						buf1.append(" in mail from MailSender Thread.");
						logger.debug(buf1.toString());
					}
						
					messageBodyPart = new MimeBodyPart();
					File attached = new File(attachment);
					FileDataSource source = new FileDataSource(attachment);
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName(attached.getName());

					multipart.addBodyPart(messageBodyPart);
				}
			}		
			msg.setContent(multipart);
	
			// Get the transport object
			final Transport tr = mailSession.getTransport("smtp");
			
			if(logger.debugEnabled())
			{
				StringBuffer buf1 = new StringBuffer();
				buf1.append("Sending mail from MailSender Thread.  Parameters follow:");
				logger.debug(buf1.toString());

				StringBuffer buf2a = new StringBuffer();
				buf2a.append("  Host: ");
				buf2a.append(host);				
				logger.debug(buf2a.toString());

				StringBuffer buf3 = new StringBuffer();
				buf3.append("  Port: ");
				buf3.append(port);
				logger.debug(buf3.toString());

				StringBuffer buf4 = new StringBuffer();
				buf4.append("  Username: ");
				buf4.append(username);
				logger.debug(buf4.toString());

				StringBuffer buf2b = new StringBuffer();
				buf2b.append("  To: ");
				buf2b.append(mailTo);
				logger.debug(buf2b.toString());

				StringBuffer buf5 = new StringBuffer();
				buf5.append("  From: ");
				buf5.append(mailFrom);
				logger.debug(buf5.toString());

				StringBuffer buf6 = new StringBuffer();
				buf6.append("  Subject: ");
				buf6.append(mailSubject);
				logger.debug(buf6.toString());

				StringBuffer buf7 = new StringBuffer();
				buf7.append("  Attachments: ");
				buf7.append(attachments);
				logger.debug(buf7.toString());
			}
			
			try
			{
				tr.connect(host, port, username, password);
				tr.sendMessage(msg, msg.getAllRecipients());
			}
			catch (MessagingException ex)
			{
				throw ex;
			}
			finally
			{
				tr.close();
			}
		}

		// Get the oldest SendMail event if one is ready to claim.  Otherwise wait.
		private NormalisedEvent getSendEvent()
		{
			NormalisedEvent mailEvent = null;
			if(mailEvent == null)
			{
				synchronized(syncObject)
				{
					try
					{
						// Get the first event in the queue
						mailEvent = sendQueue.removeFirst();
					}
					catch (NoSuchElementException e)
					{
						// If the queue is empty, return null so the caller tries again
						mailEvent = null;
					}
					// If the queue is empty, wait for another SendMail event
					if(mailEvent == null)
					{
						try
						{
							syncObject.wait();					
						}
						catch (InterruptedException e)
						{
							// Safe to ignore: if they interrupted the wait we just start again
						}
					}
				}
			}
			return mailEvent;
		}
		
		private void updateConfig()
		{
			synchronized(SendMailTransport.this)
			{
				// Copy the current transport configuration
				host = transportHost;
				port = (int) SendMailTransport.this.port;
				username = SendMailTransport.this.username;
				password = SendMailTransport.this.password;
				logSuccess = SendMailTransport.this.logSuccess;

				// These values are set by reading the config file and can change if it is reread
				IAFMailTo = IAFConfigMailTo;
				IAFMailFrom = IAFConfigMailFrom;
				allowToFromEventConfig = SendMailTransport.this.allowToFromEventConfig;
			}
		}
	}
}
