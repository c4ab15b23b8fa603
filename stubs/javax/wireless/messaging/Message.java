package javax.wireless.messaging;

/**
 * Stand-in for the JSR-120 wireless messaging API, which no registry serves: only the members that
 * GameCanvas.sendSms calls. No sms: connection is registered, so Connector.open fails first.
 */
public interface Message {
	void setAddress(String address);
}
