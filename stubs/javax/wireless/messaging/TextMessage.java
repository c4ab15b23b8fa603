package javax.wireless.messaging;

/**
 * Stand-in for the JSR-120 text message (see Message).
 */
public interface TextMessage extends Message {
	void setPayloadText(String data);
}
