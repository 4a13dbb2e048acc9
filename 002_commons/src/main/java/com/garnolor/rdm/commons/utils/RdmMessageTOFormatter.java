/*
 * Formats an RdmMessageTO by looking up its key in a message properties resource, loaded once from
 * the classpath, and filling that pattern with the message values via MessageFormat.
 */
package com.garnolor.rdm.commons.utils;

import com.garnolor.rdm.commons.client.messages.RdmMessageTO;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public class RdmMessageTOFormatter {

	private static final Properties properties = new Properties();
	static {
		// A missing resource or a read error leaves the properties empty, so every later format
		// call reports an unknown message.
		InputStream propertiesStream = RdmMessageTOFormatter.class
				.getResourceAsStream("/com/garnolor/rdm/client/messages/IRdmClientServerMessages.properties");
		try {
			if (propertiesStream != null) {
				properties.load(propertiesStream);
			}
		} catch (IOException ioe) {
			// messages that failed to load are reported as unknown
		} finally {
			if (propertiesStream != null) {
				try {
					propertiesStream.close();
				} catch (IOException ioe) {
					// nothing more to do once loading has finished
				}
			}
		}
	}

	public static String format(RdmMessageTO messageTO) {
		if (messageTO == null || messageTO.getKey() == null) {
			return "unknown.";
		}
		
		if (properties.getProperty(messageTO.getKey()) == null) {
			return "Unknown message '" + messageTO.getKey() + "'.";
		}
		
		// A malformed pattern makes MessageFormat throw IllegalArgumentException, which is
		// reported as "unknown.".
		try {
			return MessageFormat.format(properties.getProperty(messageTO.getKey()), (Object[]) messageTO.getValues());
		} catch (IllegalArgumentException e) {
			return "unknown.";
		}
	}

}
