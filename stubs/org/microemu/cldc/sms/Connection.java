// Stand-in for the SMS network, found by MicroEmulator's Connector for "sms://" addresses. A premium
// SMS is the purchase, so this is a billing stand-in: send refuses unless a test's own call has set
// deliver; delivered messages are kept in sent as "number: text".
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	public static boolean deliver = false;
	public static Vector sent = new Vector();

	private String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		Connection connection = new Connection();
		connection.number = name.substring("sms://".length());
		return connection;
	}

	/**
	 * The type is ignored here, while JSR 120 throws IllegalArgumentException for unknown types.
	 */
	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		if (!deliver)
			throw new IOException("SMS refused: no billing here");
		sent.addElement(number + ": " + ((Text) message).text);
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		String text;

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
