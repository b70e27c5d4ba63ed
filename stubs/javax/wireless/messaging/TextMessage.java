// Stand-in for the Wireless Messaging API (JSR 120), which no served package holds: only what SmsSender uses.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	/**
	 * Unlike JSR 120, this stub has no getPayloadText.
	 */
	void setPayloadText(String text);
}
