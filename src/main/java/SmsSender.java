/*
 * Sends one text message on a background thread: send sets isSending and clears lastStatus, then
 * the new thread opens an sms connection to the number, sends the text, waits two seconds and
 * closes. Callers poll isSending, which turns false when the attempt ends, and lastStatus, which
 * is 1 if any step threw.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
	public static boolean isSending;
	public static int lastStatus;

	private String number, message;

	public static void send(String number, String message) {
		isSending = true;
		lastStatus = 0;
		new Thread(new SmsSender(number, message)).start();
	}

	private SmsSender(String number, String message) {
		this.number = "";
		this.message = "";
		this.number = number;
		this.message = message;
	}

	public final void run() {
		sendMessage();
	}

	private void sendMessage() {
		MessageConnection messageConnection = null;
		try {
			System.out.println("Sending message, number = " + number + ", message = " + message);
			messageConnection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage textMessage = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setPayloadText(message);
			messageConnection.send(textMessage);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		} catch (Exception e) {
			lastStatus = 1;
			System.out.println("Error sending SMS: " + e);
		} finally {
			try {
				if (messageConnection != null)
					messageConnection.close();
			} catch (Exception e) {
			}
		}
		isSending = false;
	}
}
